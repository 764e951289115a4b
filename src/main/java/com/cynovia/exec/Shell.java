/*
 * Keeps one shell process open and runs batches of commands in it, giving each call its own
 * output. Each run hands fresh lists to the stdout and stderr gobblers and writes the commands to
 * the shell's stdin through a job. It then echoes the delimiter to both streams and blocks on each
 * gobbler's waitForIdle, so output from one call cannot spill into the next. The gobblers and the
 * stdin pipe are shared by every caller, which is why run is synchronized.
 */
package com.cynovia.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An open shell session: a shell process whose stdout and stderr are each read by a gobbler.
 */
public final class Shell {

    private final Process process;
    /**
     * The random suffix stops the marker from matching any line that a command prints itself.
     */
    private final String delimiter = "SHELL_DONE_" + UUID.randomUUID();
    private final StreamGobbler stdoutGobbler;
    private final StreamGobbler stderrGobbler;

    Shell(final String... shell) throws IOException {
        process = new ProcessBuilder(shell).start();
        stdoutGobbler = new StreamGobbler(process.getInputStream(), delimiter);
        stderrGobbler = new StreamGobbler(process.getErrorStream(), delimiter);
    }

    /**
     * Runs the commands in this shell and returns their stdout lines; stderr lines are kept apart.
     */
    public synchronized List<String> run(final String... commands) throws IOException, InterruptedException {
        final List<String> stdout = new ArrayList<>();
        // The stderr list is discarded when run returns, so stderr lines never reach the caller.
        ShellJob.create(this, stdout, new ArrayList<String>(), CommandJob.create(commands))
                .a(process.getOutputStream(), process.getInputStream(), process.getErrorStream());
        return stdout;
    }

    /**
     * Hands the two lists to the gobblers, runs the job, has the shell echo the delimiter on both
     * streams and waits until both gobblers have reached it.
     */
    static void runJob(final Shell shell, final List<String> stdout, final List<String> stderr,
            final com.b.a.d.e job, final OutputStream STDIN, final InputStream STDOUT,
            final InputStream STDERR) throws IOException, InterruptedException {
        // Both lists are handed over before the job writes any command, so every line the commands
        // print has a list to go into.
        shell.stdoutGobbler.execute(stdout);
        shell.stderrGobbler.execute(stderr);
        job.a(STDIN, STDOUT, STDERR);
        // The marker is echoed once to stdout and once, redirected, to stderr, because each
        // gobbler watches only its own stream.
        writeCommands(new String[]{"echo " + shell.delimiter, "echo " + shell.delimiter + " >&2"}, STDIN, STDOUT, STDERR);
        shell.stdoutGobbler.waitForIdle();
        shell.stderrGobbler.waitForIdle();
    }

    /**
     * Writes each command and a newline to the shell's STDIN.
     */
    static void writeCommands(final String[] commands, final OutputStream STDIN, final InputStream STDOUT,
            final InputStream STDERR) throws IOException {
        for (final String command : commands)
            STDIN.write((command + "\n").getBytes("UTF-8"));
        STDIN.flush();
    }
}
