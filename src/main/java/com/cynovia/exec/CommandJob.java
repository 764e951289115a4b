/*
 * Adapts a fixed array of commands to the com.b.a.d.e interface: create builds the instance, and a
 * hands the stored commands plus the three given streams to Shell.writeCommands.
 */
package com.cynovia.exec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class CommandJob implements com.b.a.d.e {

    public static com.b.a.d.e create(final String[] commands) {
        return new CommandJob(commands);
    }

    private final String[] commands;

    private CommandJob(final String[] commands) {
        this.commands = commands;
    }

    @Override
    public void a(final OutputStream STDIN, final InputStream STDOUT, final InputStream STDERR) throws IOException {
        Shell.writeCommands(commands, STDIN, STDOUT, STDERR);
    }

}
