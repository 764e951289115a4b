/*
 * Creates a Shell from the given command strings, passing the array on unchanged.
 */
package com.cynovia.exec;

import java.io.IOException;

/**
 * Creates new shell sessions.
 */
public final class ShellFactory {
    /**
     * Opens a new shell session with the default shell.
     *
     * @param shell the commands that will comprise this shell.
     * @return the new shell session.
     * @throws java.io.IOException if a new shell session couldn't be opened.
     */
    public static Shell open(String... shell) throws IOException {
        // Calling open with no arguments passes a zero-length array.
        return new Shell(shell);
    }
}
