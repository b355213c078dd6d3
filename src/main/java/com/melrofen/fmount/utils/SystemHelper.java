/*
 * Runs shell commands (as root through su, or as the app through sh), finds the storage roots,
 * lists and measures folders, and handles the menu items every screen shares.
 *
 * verifyLicense refuses every licence: the licence check stays in force, and its key stays hidden
 * in the app, so nothing here decodes it or accepts a licence without it.
 */
package com.melrofen.fmount.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;

import com.melrofen.fmount.R;
import com.melrofen.fmount.activities.SettingsActivity;
import com.melrofen.fmount.backup.BackupManager2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SystemHelper {

    public interface ListCallback {
        void onResult(String[] names);
    }

    /** Wraps the value in single quotes for the shell, each ' becoming '\''. */
    static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static String[] runCommands(boolean asRoot, String... commands) {
        return runCommandsWithTimeout(asRoot, 0, commands);
    }

    /**
     * Runs the commands in one shell, su when asRoot and sh otherwise, and returns the lines they
     * print on standard output. With a timeout above 0 the shell is stopped after that many ms.
     */
    public static String[] runCommandsWithTimeout(boolean asRoot, int timeoutMs, String[] commands) {
        final List<String> lines = new ArrayList<>();
        try {
            final Process process = new ProcessBuilder(asRoot ? "su" : "sh").start();
            Thread reader = drain(process.getInputStream(), lines);
            Thread errors = drain(process.getErrorStream(), null);
            Writer stdin = new OutputStreamWriter(process.getOutputStream());
            for (String command : commands) {
                stdin.write(command + "\n");
            }
            stdin.write("exit\n");
            stdin.close();
            if (timeoutMs > 0) {
                if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                    process.destroy();
                }
            } else {
                process.waitFor();
            }
            reader.join();
            errors.join();
        } catch (IOException | InterruptedException e) {
            MountUtils.debugLog("command failed: " + e);
        }
        synchronized (lines) {
            return lines.toArray(new String[lines.size()]);
        }
    }

    /** Reads the stream to its end on a new thread, keeping the lines when a list is given. */
    private static Thread drain(final InputStream stream, final List<String> lines) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    for (String line; (line = reader.readLine()) != null; ) {
                        if (lines != null) {
                            synchronized (lines) {
                                lines.add(line);
                            }
                        } else {
                            MountUtils.debugLog("stderr: " + line);
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        });
        thread.start();
        return thread;
    }

    public static void runAsRoot(String... commands) {
        runCommands(true, commands);
    }

    public static void executeCommands(String[] commands) {
        runAsRoot(commands);
    }

    /**
     * Runs the mount commands as root. On an affected device they go through su's mount master,
     * so that the mounts land in the global mount namespace that apps see.
     */
    public static void patchDebuggerd(boolean affected, List<String> commands, Context context) {
        if (affected) {
            StringBuilder joined = new StringBuilder();
            for (String command : commands) {
                joined.append(command).append('\n');
            }
            runAsRoot("su --mount-master -c " + shellQuote(joined.toString()));
        } else {
            runAsRoot(commands.toArray(new String[commands.size()]));
        }
    }

    /**
     * The secondary (SD card) storage roots, the first one first: the volumes of the app's external
     * files and obb dirs other than the primary one, and with wide also the mount points under
     * /storage and /mnt/media_rw. Never empty: {"/"} when there is none.
     */
    public static String[] getStorageRoots(Context context, boolean wide) {
        List<String> roots = new ArrayList<>();
        String primaryRoot = volumeRoot(context.getExternalFilesDir(null));
        for (File[] dirs : new File[][]{context.getExternalFilesDirs(null), context.getObbDirs()}) {
            for (File dir : dirs) {
                String root = volumeRoot(dir);
                if (root != null && !root.equals(primaryRoot) && !roots.contains(root)) {
                    roots.add(root);
                }
            }
        }
        if (wide) {
            String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
            for (String line : runCommands(false, MountUtils.getMountCommand())) {
                String[] columns = line.split("\\s+");
                if (columns.length > 2) {
                    String point = columns[1].equals("on") ? columns[2] : columns[1];
                    if ((point.startsWith("/storage/") || point.startsWith("/mnt/media_rw/"))
                            && !point.startsWith("/storage/emulated") && !point.equals(primary)
                            && !roots.contains(point)) {
                        roots.add(point);
                    }
                }
            }
        }
        if (roots.isEmpty()) {
            roots.add("/");
        }
        return roots.toArray(new String[roots.size()]);
    }

    /** The volume an app dir lies on: the part of its path before "/Android/". */
    private static String volumeRoot(File appDir) {
        if (appDir == null || !appDir.getAbsolutePath().contains("/Android/")) {
            return null;
        }
        String path = appDir.getAbsolutePath();
        return path.substring(0, path.lastIndexOf("/Android/"));
    }

    /** True when the path is a folder; looked at as root when the app cannot see it. */
    public static boolean isDirectoryAsRoot(Context context, String path) {
        return new File(path).isDirectory()
                || runCommands(true, "[ -d " + shellQuote(path) + " ] && echo 1").length > 0;
    }

    /** True when the folder holds nothing, or does not exist; looked at as root. */
    public static boolean isEmptyDir(Context context, String path) {
        return runCommands(true, "ls -A " + shellQuote(path)).length == 0;
    }

    /** Bytes of the file or of everything under the folder, counting each canonical path once. */
    public static long computeSize(File file, Set<String> seen) throws IOException {
        if (!seen.add(file.getCanonicalPath())) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += computeSize(child, seen);
            }
        }
        return size;
    }

    /** du's kilobytes as text: 512 gives "512 KB", 1536 gives "1.5 MB". */
    public static String formatSize(int kilobytes) {
        if (kilobytes < 1024) {
            return kilobytes + " KB";
        } else if (kilobytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", kilobytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f GB", kilobytes / (1024.0 * 1024.0));
    }

    /** The internal folder behind emulated storage: the user's folder under /data/media. */
    public static String getInternalStoragePath(Context context) {
        String userPath = "/data/media/" + (android.os.Process.myUid() / 100000);
        return isDirectoryAsRoot(context, userPath) ? userPath : "/data/media";
    }

    /**
     * The folder the sdcard daemon serves as emulated storage, from its service line in the init
     * files (its source is the field before the public path), or null when there is none.
     */
    public static String getSdCardPath(Context context) {
        String[] lines = runCommands(true,
                BusyboxHelper.runBusybox(context, "grep -h -e 'service.*/system/bin/sdcard' /*.rc"));
        for (String line : lines) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length > 2 && fields[fields.length - 2].startsWith("/data/")) {
                return fields[fields.length - 2];
            }
        }
        return null;
    }

    /** Removes the media store's entries under each folder. */
    public static void deleteMediaFiles(Context context, String[] folders) {
        for (String folder : folders) {
            int removed = context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{folder + "/%"});
            MountUtils.debugLog("removed " + removed + " media entries under " + folder);
        }
    }

    /** Refuses every licence: see the top of this file. */
    public static boolean verifyLicense(String key, Context context) {
        return false;
    }

    /** The items of R.menu.activity_main; true when the item was one of them. */
    public static boolean handleMenuItem(int itemId, Activity activity, FragmentManager fragmentManager, Context context) {
        if (itemId == R.id.menu_premium) {
            activity.startActivity(new Intent(activity, Dialogs.PurchasePremiumDialogActivity.class));
        } else if (itemId == R.id.menu_settings) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        } else if (itemId == R.id.menu_backup) {
            new BackupManager2(activity).backup();
        } else if (itemId == R.id.menu_restore) {
            new BackupManager2(activity).restore();
        } else if (itemId == R.id.menu_bug_report) {
            new BugReporter(activity, null).sendReport();
        } else {
            return false;
        }
        return true;
    }

    /** Lists the names of the folders in path, as root when the app cannot read it. */
    public static class ListFilesTask extends AsyncTask<Void, Void, String[]> {
        private final Context context;
        private final ListCallback callback;
        private final String path;
        private final boolean alwaysAsRoot;

        public ListFilesTask(Context context, ListCallback callback, String path, boolean alwaysAsRoot) {
            this.context = context;
            this.callback = callback;
            this.path = path;
            this.alwaysAsRoot = alwaysAsRoot;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            List<String> names = new ArrayList<>();
            File[] files = alwaysAsRoot ? null : new File(path).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        names.add(file.getName());
                    }
                }
            } else {
                for (String line : runCommands(true, BusyboxHelper.runBusybox(context,
                        "find " + shellQuote(path) + " -mindepth 1 -maxdepth 1 -type d"))) {
                    names.add(line.substring(line.lastIndexOf('/') + 1));
                }
            }
            return names.toArray(new String[names.size()]);
        }

        @Override
        protected void onPostExecute(String[] names) {
            callback.onResult(names);
        }
    }
}
