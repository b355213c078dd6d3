/*
 * Stand-in for the renamed root-shell library the app was built with (not served by any
 * registry): one command for a shell. Each line the shell prints for it goes to a(id, line).
 */
package com.b.a.b;

public class a {
    final int id;
    final String[] commands;
    private boolean finished;

    public a(int id, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    /** Receives each output line (stdout and stderr) of the command; override it. */
    public void a(int id, String line) {
    }

    synchronized void finish() {
        finished = true;
        notifyAll();
    }

    public synchronized void waitFinished(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!finished && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
    }
}
