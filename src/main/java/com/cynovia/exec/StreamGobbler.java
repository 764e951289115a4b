package com.cynovia.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

class StreamGobbler extends Thread {

    private final InputStream stream;
    private String delimiter;
    private List<String> lines;
    private int state = 0;

    public StreamGobbler(final InputStream stream, final String deli) {
        this.stream = stream;
        this.delimiter = deli;
    }

    private void addLine(final String line) {
        if (lines != null)
            lines.add(line);
        ShellLog.logDebug("SHELLOUT", line);
    }

    synchronized void waitForIdle() throws InterruptedException {
        while (state == 1) {
            this.wait();
        }
    }

    synchronized void execute(final List<String> outputList) {
        if (!this.isAlive())
            this.start();
        state = 1;
        lines = (outputList == null) ? null : Collections.synchronizedList(outputList);
        this.notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            try {
                while (true) {
                    synchronized(this) {
                        while (state != 1) {
                            if (state == 2) {
                                notifyAll();
                                return;
                            }
                            wait();
                        }
                    }
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final int pos = line.lastIndexOf(delimiter);
                        if (pos < 0) {
                            addLine(line);
                            continue;
                        }
                        if (pos > 0) {
                            int pos2 = pos;
                            while (line.charAt(pos2 - 1) == '\u0000') {
                                pos2--;
                            }
                            addLine(line.substring(0, pos2));
                        }
                        break;
                    }

                    synchronized(this) {
                        state = 0;
                        notifyAll();
                    }
                }
            } catch (final InterruptedException | IOException e) {
                // stop on the next pass through the wait loop
                state = 2;
            }
        }
    }

}
