/*
 * Stand-in for the outside shell library that the app calls under the obfuscated name com.b.a.d;
 * no registry serves it. Only the members that the app calls: the library flags, the Application
 * base, the command runner (handed on to the project's own com.cynovia.exec) and the task
 * interface that com.cynovia.exec implements.
 */
package com.b.a;

import android.app.Application;

import com.cynovia.exec.Shell;
import com.cynovia.exec.ShellFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class d {

    /** Flag bit 4 turns on debug logging (ShellLog.hasLogLevel(4)). */
    private static int flags;

    public static int a() {
        return flags;
    }

    public static void a(int newFlags) {
        flags = newFlags;
    }

    /** Verbose logging on or off: sets or clears flag bit 4. */
    public static void a(boolean verbose) {
        flags = verbose ? flags | 4 : flags & ~4;
    }

    /** The Application base of the app. */
    public static class b extends Application {
    }

    /** Runs commands in one shared shell session. */
    public static final class d_2 {

        private static Shell shell;

        /**
         * Runs the commands in the shell and returns their output lines; no output when a shell
         * cannot be opened.
         */
        public static synchronized List<String> a(String... commands) {
            try {
                if (shell == null)
                    shell = ShellFactory.open("sh");
                return shell.run(commands);
            } catch (IOException | InterruptedException e) {
                shell = null;
                return new ArrayList<>();
            }
        }
    }

    /** A task that runs against a shell's streams. */
    public interface e {
        void a(OutputStream STDIN, InputStream STDOUT, InputStream STDERR) throws IOException, InterruptedException;
    }
}
