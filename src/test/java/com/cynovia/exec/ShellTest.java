/*
 * Runs Shell against a real sh process and checks LinuxStats' parsing of CPU times. The first test
 * makes two calls on one shell: stderr output must not appear in the returned list, and the
 * delimiter wait must leave nothing behind for the second call.
 */
package com.cynovia.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnora.systemglow.utils.LinuxStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void shellRunsCommandsInOrderKeepsStderrApartAndRunsAgain() throws Exception {
        Shell shell = ShellFactory.open("sh");
        assertEquals(Arrays.asList("one", "two"), shell.run("echo one", "echo oops >&2", "echo two"));
        assertEquals(Arrays.asList("three"), shell.run("echo three"));
    }

    @Test
    public void readProcStatReturnsTheAggregateCpuLine() {
        assertTrue(new LinuxStats().readProcStat().startsWith("cpu "));
    }

    @Test
    public void computeCpuUsageKeepsItsRules() {
        LinuxStats stats = new LinuxStats();
        // idle 100 to 160, active 300 to 340: 40 of 100
        assertEquals(40f, stats.computeCpuUsage("cpu  100 100 100 100 0", "cpu  120 110 110 160 0"), 0.001f);
        // A field that is not a number makes the whole computation return -1.
        assertEquals(-1f, stats.computeCpuUsage("cpu  100 100 100 100 x", "cpu  120 110 110 160 0"), 0f);
        // Equal snapshots have no elapsed time, so the result is -1 rather than a division by
        // zero.
        assertEquals(-1f, stats.computeCpuUsage("cpu  100 100 100 100 0", "cpu  100 100 100 100 0"), 0f);
    }
}
