/*
 * Stand-in for the renamed root-shell library the app was built with (not served by any
 * registry): shared shells by name, the root check and a root file test. Everything runs real
 * processes (su, sh) on this machine.
 */
package com.b.a;

import com.b.a.b.c;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class a_2 {
    private static final long TIMEOUT_MS = 20000;
    private static final Map<String, c> customShells = new HashMap<>();
    private static c rootShell;

    /** The shared shell with the given name; a "su" shell must really run as uid 0. */
    public static synchronized c b(String shell) throws IOException, TimeoutException, com.b.a.a.a {
        c existing = customShells.get(shell);
        if (existing != null && existing.isOpen()) {
            return existing;
        }
        c opened = open(shell);
        customShells.put(shell, opened);
        return opened;
    }

    private static c open(String shell) throws IOException, TimeoutException, com.b.a.a.a {
        c opened = new c(shell);
        if (shell.equals("su")) {
            String uid = firstLine(opened, "id -u");
            if (uid == null) {
                opened.close();
                throw new TimeoutException("su did not answer");
            }
            if (!uid.trim().equals("0")) {
                opened.close();
                throw new com.b.a.a.a("root denied");
            }
        }
        return opened;
    }

    private static synchronized c rootShell() throws IOException, TimeoutException, com.b.a.a.a {
        if (rootShell == null || !rootShell.isOpen()) {
            rootShell = open("su");
        }
        return rootShell;
    }

    private static String firstLine(c shell, String command) throws IOException {
        final String[] first = new String[1];
        com.b.a.b.a cmd = new com.b.a.b.a(0, command) {
            @Override
            public void a(int id, String line) {
                if (first[0] == null) {
                    first[0] = line;
                }
            }
        };
        shell.a(cmd);
        try {
            cmd.waitFinished(TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return first[0];
    }

    /** Whether root is granted: a su shell that answers uid 0. */
    public static boolean c() {
        try {
            rootShell();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the file exists, tested as root. */
    public static boolean a(String path) {
        try {
            String quoted = "'" + path.replace("'", "'\\''") + "'";
            return "1".equals(firstLine(rootShell(), "[ -e " + quoted + " ] && echo 1 || echo 0"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Closes the root shell. */
    public static synchronized void a() throws IOException {
        if (rootShell != null) {
            rootShell.close();
            rootShell = null;
        }
    }

    /** Closes the shells opened by name. */
    public static synchronized void b() throws IOException {
        for (c shell : customShells.values()) {
            shell.close();
        }
        customShells.clear();
    }
}
