/*
 * Static helpers for SDK version checks, for choosing mount and umount commands, for installing
 * busybox from the assets and hashing files, plus the start-up checks for devices that need a
 * system file patch. mountCommand and umountCommand are shared state that probeMountTools fills;
 * until it runs, the getters choose between busybox and the system tool on every call. The check
 * methods run root commands on their own threads and post any result to the given Handler.
 * FilePatchTask and its subclasses remount /system read-write, rewrite one file through an
 * app-writable copy and judge success by comparing md5 hashes.
 */
package com.melrofen.fmount.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.c.PairDao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version checks, the mount tools, busybox installation and the start-up checks for devices that
 * need a system patch before bind mounts are seen by apps.
 */
public class MountUtils {
    private static final String TAG = "FolderMount";
    // su versions from this one on run each root shell in its own mount namespace
    private static final double NAMESPACE_SU_VERSION = 1.93;
    // the line each device patch adds to its file, which also tells that the fix is in place
    static final String SDCARDFS_FIX = "persist.sys.sdcardfs=force_off";
    /**
     * RecoveryPatchTask inserts this after the script's first line, so the shell exits before it
     * reaches the rest of the script.
     */
    static final String RECOVERY_FIX = "exit 0";
    static final String ESDFS_FIX = "persist.esdfs_sdcard=false";
    static final String BUILD_PROP = "/system/build.prop";
    static final String INSTALL_RECOVERY = "/system/etc/install-recovery.sh";

    /**
     * Both stay null until probeMountTools has run in this process.
     */
    private static String mountCommand;
    private static String umountCommand;

    public static void debugLog(String message) {
        Log.d(TAG, message);
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** The applet of the busybox in the files directory, or the system's tool when none is installed. */
    private static String busyboxApplet(String applet) {
        // filesPath is null until FolderpairActivity has been created. With busybox installed,
        // busyboxApplet("mount") returns filesPath followed by "/busybox mount".
        if (FolderpairActivity.filesPath != null && new File(FolderpairActivity.filesPath, "busybox").exists()) {
            return FolderpairActivity.filesPath + "/busybox " + applet;
        }
        return applet;
    }

    public static String getMountCommand() {
        // Before the probe the choice is made again on each call, so installing busybox changes
        // the result right away.
        return mountCommand != null ? mountCommand : busyboxApplet("mount");
    }

    public static String getUmountCommand() {
        return umountCommand != null ? umountCommand : busyboxApplet("umount");
    }

    /** Keeps busybox's mount tools when its mount lists the mount table here, else the system's. */
    public static void probeMountTools() {
        String busyboxMount = busyboxApplet("mount");
        // A bare "mount" means busyboxApplet found no busybox; otherwise busybox mount runs as the
        // app and counts as working if it prints any line. runCommands blocks until the shell
        // exits, so this should not run on the UI thread.
        boolean busyboxWorks = !busyboxMount.equals("mount")
                && SystemHelper.runCommands(false, busyboxMount).length > 0;
        mountCommand = busyboxWorks ? busyboxMount : "mount";
        umountCommand = busyboxWorks ? busyboxApplet("umount") : "umount";
    }

    public static String[] toStringArray(ArrayList<String> list) {
        return list.toArray(new String[list.size()]);
    }

    /** Copies the busybox asset to filesDir/busybox with mode 755, replacing the old one in one step. */
    public static void installBusybox(Context context) throws IOException {
        // The asset is written to busybox.partial first and then renamed, so a copy that fails
        // halfway never leaves a truncated executable at the busybox path.
        File target = new File(context.getFilesDir(), "busybox");
        File partial = new File(context.getFilesDir(), "busybox.partial");
        InputStream in = context.getAssets().open("busybox");
        OutputStream out = new FileOutputStream(partial);
        try {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        // ownerOnly false grants read and execute to every user, which together with the owner's
        // write access gives mode 755.
        partial.setReadable(true, false);
        partial.setExecutable(true, false);
        // On failure the partial file stays; the next install truncates it when FileOutputStream
        // reopens it.
        if (!partial.renameTo(target)) {
            throw new IOException("could not install " + target);
        }
    }

    /** SELinux is enforcing: the bind mounts need the relabel BindMounter does. */
    public static boolean isAffectedDevice(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/fs/selinux/enforce"));
            try {
                // "1" means enforcing. A missing enforce file, such as on a kernel without
                // SELinux, or a read error gives false.
                return "1".equals(reader.readLine());
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** The first line busybox md5sum prints for the file's content, read as root; "" when none. */
    public static String getFileHash(Context context, String path) {
        // Because the file arrives on stdin, md5sum prints "-" in place of a path, so two files
        // with the same content give the same line, which lets FilePatchTask compare a copy with
        // the original. If su fails or prints nothing, the result is "".
        String[] lines = SystemHelper.runCommands(true,
                BusyboxHelper.runBusybox(context, "md5sum < " + SystemHelper.shellQuote(path)));
        return lines.length > 0 ? lines[0] : "";
    }

    public static void hideProMenuItem(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_premium);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    public static void showMessageDialog(String message, Context context) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public static void showPermissionErrorNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.permission_error))
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, FolderpairActivity.class), 0));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(5, builder.build());
    }

    /**
     * Moves the pairs an earlier version kept in the preferences (pair_count, pair_name_N,
     * pair_src_N, pair_dst_N) into the database, then removes them from the preferences.
     */
    public static void restoreFolderPairs(Context context, SharedPreferences preferences, PairDao pairDao) {
        // With no pair_count the loop does nothing and only that key's removal is applied; a
        // missing name, source or destination is inserted as "".
        int count = preferences.getInt("pair_count", 0);
        SharedPreferences.Editor editor = preferences.edit().remove("pair_count");
        for (int i = 0; i < count; i++) {
            pairDao.insertPair(preferences.getString("pair_name_" + i, ""), preferences.getString("pair_src_" + i, ""),
                    preferences.getString("pair_dst_" + i, ""), false);
            editor.remove("pair_name_" + i).remove("pair_src_" + i).remove("pair_dst_" + i);
        }
        // All removals are applied in one step, after every pair has been inserted.
        editor.apply();
    }

    /**
     * Off the UI thread: when the condition command prints something as root and the file lacks
     * the fix line, calls the callback on the handler.
     */
    private void checkPatch(final Context context, final Handler handler, final BindMounter.MountCallback callback,
                            final String conditionCommand, final String file, final String fixLine) {
        // Both commands block on a root shell, so they run on a new thread and the caller returns
        // at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasCondition = SystemHelper.runCommands(true, conditionCommand).length > 0;
                // grep -xF matches the fix line only as a whole literal line, so a commented-out
                // copy such as "#" followed by the fix line does not count as applied.
                boolean hasFix = SystemHelper.runCommands(true, BusyboxHelper.runBusybox(context,
                        "grep -xF " + SystemHelper.shellQuote(fixLine) + " " + SystemHelper.shellQuote(file))).length > 0;
                // The callback fires only for an affected, unpatched device; a patched or
                // unaffected device produces no call at all.
                if (hasCondition && !hasFix) {
                    // Posted to the handler so the callback runs on the handler's thread and not
                    // on this worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinished();
                        }
                    });
                }
            }
        }).start();
    }

    /** Samsung: vold mounts the storage through sdcardfs, and build.prop does not turn it off. */
    public void checkSdcardfsPatch(Context context, Handler handler, BindMounter.MountCallback callback) {
        checkPatch(context, handler, callback, BusyboxHelper.runBusybox(context, "grep sdcardfs /proc/mounts"),
                BUILD_PROP, SDCARDFS_FIX);
    }

    /** Huawei: the install-recovery script restores the system at boot and is not disabled. */
    public void checkHuaweiRecovery(Context context, Handler handler, BindMounter.MountCallback callback) {
        // ls prints the path only when the script exists; when it is missing, the error goes to
        // stderr, which runCommands does not return, so the condition is false.
        checkPatch(context, handler, callback, BusyboxHelper.runBusybox(context, "ls " + INSTALL_RECOVERY),
                INSTALL_RECOVERY, RECOVERY_FIX);
    }

    /** Motorola: the storage is mounted through esdfs, and build.prop does not turn it off. */
    public void checkMotoEsdfs(Context context, Handler handler, BindMounter.MountCallback callback) {
        checkPatch(context, handler, callback, BusyboxHelper.runBusybox(context, "grep esdfs /proc/mounts"),
                BUILD_PROP, ESDFS_FIX);
    }

    /** Warns, on the handler, when su runs each root shell in its own mount namespace. */
    public void checkSuperSuVersion(final Context context, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] version = SystemHelper.runCommands(false, "su -v");
                // For output such as "2.46:SUPERSU" the group is "2.46", which is at least 1.93,
                // so the warning is shown. Output without SUPERSU, or no output, does not match
                // and nothing is shown.
                Matcher matcher = Pattern.compile("^(\\d+\\.\\d+).*SUPERSU", Pattern.CASE_INSENSITIVE)
                        .matcher(version.length > 0 ? version[0] : "");
                if (matcher.find() && Double.parseDouble(matcher.group(1)) >= NAMESPACE_SU_VERSION) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMessageDialog(context.getString(R.string.supersu_namespace_warning), context);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Adds the fix line to a system file, in the steps of PermissionFixer.PatchTask: remount
     * /system read-write, back the file up, patch a copy, write it back, verify the fingerprints,
     * then ask for a reboot.
     */
    static class FilePatchTask extends AsyncTask<Void, PermissionFixer.PatchStep, Boolean> {
        final Context context;
        final String file;
        final String fixLine;
        final boolean afterFirstLine;
        /**
         * Created in onPreExecute and cancelled in onPostExecute, which is reached even when
         * doInBackground returns false.
         */
        ProgressDialog progressDialog;

        FilePatchTask(Context context, Handler handler, String file, String fixLine, boolean afterFirstLine) {
            this.context = context;
            this.file = file;
            this.fixLine = fixLine;
            this.afterFirstLine = afterFirstLine;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait),
                    context.getString(R.string.please_wait), true, false);
        }

        @Override
        protected void onProgressUpdate(PermissionFixer.PatchStep... steps) {
            // Only these three steps change the message; any other step leaves the dialog as it
            // is.
            switch (steps[0]) {
                case REMOUNTING:
                    progressDialog.setMessage(context.getString(R.string.remounting));
                    break;
                case APPLYING:
                    progressDialog.setMessage(context.getString(R.string.applying_patch));
                    break;
                case VERIFYING:
                    progressDialog.setMessage(context.getString(R.string.verifying));
                    break;
                default:
                    break;
            }
        }

        private String busybox(String command) {
            return BusyboxHelper.runBusybox(context, command);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            publishProgress(PermissionFixer.PatchStep.REMOUNTING);
            // The remount's output is not checked; the hash comparison at the end decides whether
            // the patch took.
            SystemHelper.runAsRoot(getMountCommand() + " -o rw,remount /system");

            publishProgress(PermissionFixer.PatchStep.APPLYING);
            String copy = BusyboxHelper.getBusyboxPath(context) + ".patch";
            // The backup at the file's path plus ".backup" is made before any change and is
            // overwritten by each run. chmod 666 on the copy lets the app's own FileReader and
            // FileWriter, which run without root, read and rewrite it.
            SystemHelper.runAsRoot(busybox("cat " + SystemHelper.shellQuote(file) + " > " + SystemHelper.shellQuote(file + ".backup")),
                    busybox("cat " + SystemHelper.shellQuote(file) + " > " + SystemHelper.shellQuote(copy)),
                    busybox("chmod 666 " + SystemHelper.shellQuote(copy)));
            // Hash of the unpatched content, used at the end to prove that the file changed.
            String oldHash = getFileHash(context, copy);
            try {
                List<String> lines = new ArrayList<>();
                BufferedReader reader = new BufferedReader(new FileReader(copy));
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
                reader.close();
                // For a file with lines [a, b], afterFirstLine gives [a, fix, b] and otherwise [a,
                // b, fix]; an empty file gets the line at index 0 either way.
                lines.add(afterFirstLine && !lines.isEmpty() ? 1 : lines.size(), fixLine);
                FileWriter writer = new FileWriter(copy);
                for (String line : lines) {
                    // readLine drops each line ending, so every line is written back ending in
                    // "\n", including the last.
                    writer.write(line + "\n");
                }
                writer.close();
            } catch (IOException e) {
                // Returning here skips the write-back, so the system file keeps its content;
                // onPostExecute then shows the contact message.
                return false;
            }
            // The redirect rewrites the existing file in place, so its owner and mode stay as they
            // were.
            SystemHelper.runAsRoot(busybox("cat " + SystemHelper.shellQuote(copy) + " > " + SystemHelper.shellQuote(file)));

            publishProgress(PermissionFixer.PatchStep.VERIFYING);
            String newHash = getFileHash(context, copy);
            String testHash = getFileHash(context, file);
            SystemHelper.runAsRoot(busybox("rm " + SystemHelper.shellQuote(copy)));
            // Success needs the file to match the patched copy and to differ from the unpatched
            // one. If every hash call printed nothing, all three are "", and oldHash equal to
            // testHash makes the result false.
            return testHash.equals(newHash) && !oldHash.equals(testHash);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.cancel();
            // true asks for a reboot and false shows the contact message; the dialog cannot be
            // cancelled, so it must be closed with OK.
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(result ? R.string.please_reboot : R.string.contact_developer))
                    .setNeutralButton(R.string.ok, null).setCancelable(false)
                    .create().show();
        }
    }

    /**
     * Appends SDCARDFS_FIX to the end of build.prop, the fix that checkSdcardfsPatch looks for.
     */
    public static class VoldPatchTask extends FilePatchTask {
        public VoldPatchTask(Context context, Handler handler) {
            super(context, handler, BUILD_PROP, SDCARDFS_FIX, false);
        }
    }

    /**
     * Puts RECOVERY_FIX after the first line of the install-recovery script, the fix that
     * checkHuaweiRecovery looks for.
     */
    public static class RecoveryPatchTask extends FilePatchTask {
        public RecoveryPatchTask(Context context, Handler handler) {
            super(context, handler, INSTALL_RECOVERY, RECOVERY_FIX, true);
        }
    }

    /**
     * Appends ESDFS_FIX to the end of build.prop, the fix that checkMotoEsdfs looks for.
     */
    public static class BuildPropPatchTask extends FilePatchTask {
        public BuildPropPatchTask(Context context, Handler handler) {
            super(context, handler, BUILD_PROP, ESDFS_FIX, false);
        }
    }
}
