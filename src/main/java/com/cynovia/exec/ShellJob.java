/*
 * Bundles a Shell, stdout and stderr string lists and an inner com.b.a.d.e job behind the
 * com.b.a.d.e interface. When a is called with the three streams, everything is forwarded to
 * Shell.runJob, so this class holds no logic of its own.
 */
package com.cynovia.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

final class ShellJob implements com.b.a.d.e {

    public static com.b.a.d.e create(final Shell shell, final List<String> stdout,
            final List<String> stderr, final com.b.a.d.e job) {
        return new ShellJob(shell, stdout, stderr, job);
    }

    private final List<String> stderr;
    private final List<String> stdout;
    private final com.b.a.d.e job;
    private final Shell shell;

    private ShellJob(final Shell shell, final List<String> stdout, final List<String> stderr, final com.b.a.d.e job) {
        this.shell = shell;
        // Both lists are stored by reference, not copied.
        this.stdout = stdout;
        this.stderr = stderr;
        this.job = job;
    }

    @Override
    public void a(final OutputStream STDIN, final InputStream STDOUT, final InputStream STDERR) throws IOException, InterruptedException {
        Shell.runJob(shell, stdout, stderr, job, STDIN, STDOUT, STDERR);
    }

}
