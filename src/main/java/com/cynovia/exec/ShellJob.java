package com.cynovia.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

final class ShellJob implements com.b.a.d.e {

    public static com.b.a.d.e create(final Shell shell, final List<String> oldSTDOUT,
            final List<String> oldSTDERR, final com.b.a.d.e source) {
        return new ShellJob(shell, oldSTDOUT, oldSTDERR, source);
    }

    private final List<String> outputs;
    private final List<String> commands;
    private final com.b.a.d.e job;
    private final Shell shell;

    private ShellJob(final Shell shell, final List<String> oldSTDOUT, final List<String> oldSTDERR, final com.b.a.d.e job) {
        this.shell = shell;
        this.commands = oldSTDOUT;
        this.outputs = oldSTDERR;
        this.job = job;
    }

    @Override
    public void a(final OutputStream STDIN, final InputStream STDOUT, final InputStream STDERR) throws IOException, InterruptedException {
        Shell.access$000(shell, commands, outputs, job, STDIN, STDOUT, STDERR);
    }

}
