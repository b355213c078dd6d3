/*
 * Stand-in for the renamed root-shell library the app was built with (not served by any
 * registry): a long-running shell process (su, sh, ...) that runs queued commands in turn on its
 * own thread and streams each output line to the command.
 */
package com.b.a.b;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class c {
    private static final List<c> open = new ArrayList<>();

    private final Process process;
    private final Writer stdin;
    private final BufferedReader stdout;
    private final LinkedBlockingQueue<a> queue = new LinkedBlockingQueue<>();
    private final String marker = "--done-" + UUID.randomUUID() + "--";
    private final Thread worker;
    private volatile boolean closed;

    public c(String shell) throws IOException {
        process = new ProcessBuilder(shell).redirectErrorStream(true).start();
        stdin = new OutputStreamWriter(process.getOutputStream());
        stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "shell-" + shell);
        worker.setDaemon(true);
        worker.start();
        synchronized (open) {
            open.add(this);
        }
    }

    private void work() {
        try {
            while (!closed) {
                a command = queue.take();
                try {
                    for (String line : command.commands) {
                        stdin.write(line + "\n");
                    }
                    stdin.write("echo " + marker + "\n");
                    stdin.flush();
                    String line;
                    while ((line = stdout.readLine()) != null && !line.equals(marker)) {
                        command.a(command.id, line);
                    }
                    if (line == null) {
                        closed = true;
                    }
                } catch (IOException e) {
                    closed = true;
                } finally {
                    command.finish();
                }
            }
        } catch (InterruptedException ignored) {
        }
        while (!queue.isEmpty()) {
            queue.poll().finish();
        }
    }

    /** Queues the command; its lines arrive on this shell's thread. */
    public a a(a command) throws IOException {
        if (closed) {
            throw new IOException("shell is closed");
        }
        queue.add(command);
        return command;
    }

    public boolean isOpen() {
        return !closed && process.isAlive();
    }

    public void close() {
        closed = true;
        worker.interrupt();
        process.destroy();
        synchronized (open) {
            open.remove(this);
        }
    }

    /** Closes every open shell. */
    public static void b() throws IOException {
        List<c> shells;
        synchronized (open) {
            shells = new ArrayList<>(open);
        }
        for (c shell : shells) {
            shell.close();
        }
    }
}
