/*
 * Bind-mounts pairs of folders and unmounts them by building mount and umount shell lines and
 * running them as root. The work runs either on the calling thread or on an AsyncTask that tells a
 * MountCallback when it is done. runBind and runUnmount pack their arguments into a MountRequest,
 * and dispatchRequest picks bindPaths or unmountPaths by its isBind flag. When
 * MountUtils.hasJellyBeanMr1 is false the commands run directly. Otherwise paths are rewritten
 * through resolveInternalPath and toMediaRwPath, the command lines go to
 * SystemHelper.patchDebuggerd, and devices flagged by isAffectedDevice get their mount points
 * relabelled with chcon.
 */
package com.melrofen.fmount.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class BindMounter {

/**
 * Carries one call's arguments to dispatchRequest; targets stays null for an unmount, which reads
 * only sources.
 */
private class MountRequest {
    String[] sources;
    String[] targets;
    boolean isBind;
}

public interface MountCallback {
    public void onFinished();
}

/**
 * Handles only the first request passed to execute; the callback runs in onPostExecute, on the
 * main thread, after the commands have been issued.
 */
private class MountTask extends AsyncTask<MountRequest, Void, Void> {
    MountCallback callback;
    Context context;

    public MountTask(Context ctx, MountCallback callback) {
        this.callback = callback;
        this.context = ctx;
    }

    @Override
    protected Void doInBackground(MountRequest... requests) {
        MountRequest request = requests[0];
        dispatchRequest(request, context);
        return null;
    }

    /**
     * Exceptions thrown by the callback are printed and swallowed, so a faulty callback does not
     * escape the post-execute step.
     */
    protected void onPostExecute(Void v) {
        try {
            if (callback != null) {
                callback.onFinished();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/**
 * Wraps the value in single quotes so the shell reads it as one word, turning each embedded quote
 * into a close, an escaped quote and a reopen; for example it's becomes 'it'\''s'. String.valueOf
 * turns null into the text null.
 */
private static String shellQuote(String value) {
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
}

/**
 * Returns the fourth whitespace-separated field of the first output line, which the callers treat
 * as the SELinux label; empty command output gives null.
 */
private String extractSelinuxLabel(String[] busyboxLines) {
    String label = null;
    if (busyboxLines.length > 0) {
        label = busyboxLines[0].split("\\s+")[3];
    }
    return label;
}

private void dispatchRequest(MountRequest request, Context context) {
    if (request.isBind) {
        bindPaths(request.sources, request.targets, context);
    } else {
        unmountPaths(request.sources, context);
    }
}

/**
 * Old platforms get one command per path, with an empty line for any folder that is not mounted.
 * Newer ones collect commands only for paths that findMountedPath reports as mounted.
 */
private void unmountPaths(String[] sourcePaths, final Context context) {
    if (!MountUtils.hasJellyBeanMr1()) {
        String[] cmds = new String[sourcePaths.length];
        for (int i = 0; i < sourcePaths.length; i++) {
            String mountedPath = findMountedPath(context, sourcePaths[i]);
            // A folder that is not mounted gets an empty command line.
            cmds[i] = mountedPath == null ? "" : MountUtils.getUmountCommand()
                    + " " + shellQuote(mountedPath);
        }

        SystemHelper.runAsRoot(cmds);
    } else {
        ArrayList<String> unmountCmds = new ArrayList<String>();

        // Paths being unmounted, kept so they can be relabelled once the umount lines have been
        // handed on.
        ArrayList<String> unmountedPaths = new ArrayList<String>();
        for (int i = 0; i < sourcePaths.length; i++) {
            String mountedPath = findMountedPath(context, sourcePaths[i]);
            if (mountedPath == null) {
                continue;
            }
            unmountedPaths.add(mountedPath);
            unmountCmds.add(MountUtils.getUmountCommand() + " " + shellQuote(mountedPath));
        }

        boolean isAffectedDevice = MountUtils.isAffectedDevice(context);
        // The umount lines are passed only to SystemHelper.patchDebuggerd together with the device
        // flag; this branch does not run them itself.
        SystemHelper.patchDebuggerd(isAffectedDevice, unmountCmds, context);

        // The new label is taken from the /data/media entry whose listing line ends in 0, found by
        // piping ls -Z through busybox grep.
        if (isAffectedDevice) {
            // read inode label of /data/media
            String[] busyboxLines = SystemHelper
                    .runCommands(
                            true,
                            BusyboxHelper
                                    .passThrough(
                                            context,
                                            "toolbox ls -Z /data/media | "
                                                    + BusyboxHelper
                                                    .getBusyboxPath(context)
                                                    + " grep -e \".*0$\""));

            String label = extractSelinuxLabel(busyboxLines);

            if (label != null) {
                ArrayList<String> permissionCmds = new ArrayList<String>();
                for (int i = 0; i < unmountedPaths.size(); i++) {
                    permissionCmds.add("toolbox chcon " + label + " "
                            + shellQuote(unmountedPaths.get(i)));
                }

                SystemHelper.runCommands(true,
                        MountUtils.toStringArray(permissionCmds));
            }
        }

    }
}

/**
 * Pairs sources and targets by index, so both arrays should have the same length. Missing folders
 * are created at both ends, then each target is bind-mounted onto its source path, so the target's
 * content appears at the source.
 */
private void bindPaths(String[] sources, String[] targets, final Context context) {
    // Make sure both folders exists
    for (int i = 0; i < targets.length; i++) {
        File targetFile = new File(targets[i]);
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }
        File sourceFile = new File(sources[i]);
        if (!sourceFile.exists()) {
            sourceFile.mkdirs();
        }
    }

    if (!MountUtils.hasJellyBeanMr1()) {
        String[] cmds = new String[sources.length];

        for (int i = 0; i < sources.length; i++) {
            // For example, target /storage/x/Music and source /sdcard/Music give the mount command
            // followed by -o bind '/storage/x/Music' '/sdcard/Music'.
            cmds[i] = MountUtils.getMountCommand() + " " + "-o bind "
                    + shellQuote(targets[i]) + " " + shellQuote(sources[i]);
        }
        SystemHelper.runAsRoot(cmds);
    } else {
        ArrayList<String> mountCmds = new ArrayList<String>();
        for (int i = 0; i < sources.length; i++) {
            // The target is rewritten by toMediaRwPath and the source by resolveInternalPath.
            // findMountedPath later resolves sources the same way, so unmounting finds these mount
            // points.
            mountCmds.add(MountUtils.getMountCommand() + " "
                    + "-o bind "
                    + shellQuote(toMediaRwPath(context, targets[i]))
                    + " " + shellQuote(resolveInternalPath(context, sources[i])));
        }
        // Fix permissions
        MountFixer.fixSdcardPermissions(context);

        // On affected devices the relabelling below runs before the mount lines are handed to
        // patchDebuggerd at the end.
        boolean isAffectedDevice = MountUtils.isAffectedDevice(context);
        // Relabel the mount points with the label of /data
        if (isAffectedDevice) {
            // Reads the label of the data entry in the root listing; chcon then applies it as root
            // to every resolved source path.
            String[] busyboxLines = SystemHelper
                    .runCommands(
                            false,
                            BusyboxHelper
                                    .passThrough(
                                            context,
                                            "toolbox ls -Z / | "
                                                    + BusyboxHelper.getBusyboxPath(context)
                                                    + " grep -e .*data$"));

            String label = extractSelinuxLabel(busyboxLines);

            if (label != null) {
                ArrayList<String> permissionCmds = new ArrayList<String>();
                for (int i = 0; i < sources.length; i++) {
                    permissionCmds.add("toolbox chcon " + label
                            + " " + shellQuote(resolveInternalPath(context, sources[i])));
                }

                SystemHelper.runCommands(true,
                        MountUtils.toStringArray(permissionCmds));
            }
        }
        // in case of debuggerd issues, patch this
        SystemHelper.patchDebuggerd(isAffectedDevice, mountCmds, context);
    }
}


/**
 * With async the request runs on a MountTask and callback is called afterwards. Otherwise it runs
 * on the calling thread and callback is never called.
 */
public void runUnmount(String[] paths, final Context context, MountCallback callback, boolean async) {
    MountRequest request = new MountRequest();
    request.sources = paths;
    request.isBind = false;

    if (async) {
        MountTask task = new MountTask(context, callback);
        task.execute(request);
    } else {
        dispatchRequest(request, context);
    }
}

/**
 * Same dispatch as runUnmount; the callback is used only on the async path.
 */
public void runBind(String[] sources, String[] targets, final Context context, MountCallback
        callback, boolean async) {
    MountRequest request = new MountRequest();
    request.sources = sources;
    request.targets = targets;
    request.isBind = true;

    if (async) {
        MountTask task = new MountTask(context, callback);
        task.execute(request);
    } else {
        dispatchRequest(request, context);
    }
}

/**
 * On Huawei devices where hasJellyBeanMr1 holds, the platform flag is not consulted. Storage
 * counts as emulated when either Android/data folder is a directory as root sees it. Below
 * Honeycomb the result is always false.
 */
@SuppressLint("NewApi")
public static boolean isEmulatedStorage(Context context) {
    final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
    boolean isEmulatedStorage;
    if (MountUtils.hasJellyBeanMr1()) {
        if (!manufacturer.equals("huawei")) {
            // Use Android function if not Huawei device
            isEmulatedStorage = Environment.isExternalStorageEmulated();
        } else {
            // We have to check if a specific directory can be listed
            isEmulatedStorage = SystemHelper.isDirectoryAsRoot(context, "/data/share/0/Android/data") ||
                    SystemHelper.isDirectoryAsRoot(context, "/data/media/0/Android/data");
        }
    } else if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
        isEmulatedStorage = Environment.isExternalStorageEmulated();
    } else
        isEmulatedStorage = false;
    return isEmulatedStorage;
}

/**
 * Runs the mount command on every call, through findMountedPath.
 */
public static boolean isMounted(Context context, String path) {
    return (findMountedPath(context, path) != null);
}

/**
 * Accepts both mount output formats: "dev on dir type ..." and "dev dir fstype ...". Spaces are
 * written as \040 in the mount table, so the path is encoded the same way before comparing; the
 * path is returned as it is on disk.
 */
public static String findMountedPath(Context context, String path) {
    ArrayList<String> mountedDirectories = new ArrayList<String>();
    String[] mountLines = SystemHelper.runCommands(false, MountUtils.getMountCommand());
    for (String mount : mountLines) {
        // Example: "tmpfs on /mnt/x type tmpfs" yields /mnt/x from column 2, while "/dev/block/x
        // /data ext4 rw" yields /data from column 1; lines with a single column are skipped.
        String[] columns = mount.split("\\s+");
        if (columns.length > 1) {
            if (columns[1].equals("on"))
                mountedDirectories.add(columns[2]);
            else
                mountedDirectories.add(columns[1]);
        }
    }
    // The result is the resolved path, not the caller's original, and unmountPaths hands that
    // resolved form to umount.
    path = resolveInternalPath(context, path);
    String encoded = path.replace(" ", "\\040");
    for (String mountedDir : mountedDirectories) {
        if (mountedDir.equals(encoded)) {
            return path;
        }
    }
    return null;
}

@SuppressLint("NewApi")
public static String resolveInternalPath(Context context, String path) {
    if (MountUtils.hasJellyBeanMr1()) {
        if (isEmulatedStorage(context)) {
            // Emulated storage: map the external storage directory onto the sd card or internal path
            String internalPath = SystemHelper.getInternalStoragePath(context);
            String sdCardPath = SystemHelper.getSdCardPath(context);
            if (sdCardPath == null) // No sd card path, fall back to the internal path
                sdCardPath = internalPath;
            String internalRoot = Environment.getExternalStorageDirectory().toString();

            path = path.replace(internalRoot, sdCardPath);
            if (path.startsWith(sdCardPath + "/Android/obb") && sdCardPath.equals(internalPath)) {
                String sdCardObbPath = internalPath.substring(0, internalPath.lastIndexOf("/") + 1) + "obb";
                path = path.replace(sdCardPath + "/Android/obb", sdCardObbPath);
            }
        } else if (MountUtils.hasKitKat()) {
            path = toMediaRwPath(context, path);
        }
    }
    return path;
}

@SuppressLint("NewApi")
public static String toMediaRwPath(Context context, String path) {
    /* KitKat workaround; use /mnt/media_rw instead of /storage */
    if (MountUtils.hasJellyBeanMr1()) {
        // Emulated paths go through resolveInternalPath. That method in turn calls this one only
        // on non-emulated KitKat, by the same isEmulatedStorage check, so the two cannot recurse
        // into each other. The path test comes first, since on Huawei that check probes as root.
        if (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                && isEmulatedStorage(context))
            path = resolveInternalPath(context, path);
        else if (MountUtils.hasMarshmallow()) {
            // Example: /storage/ABCD-1234/Music becomes /mnt/media_rw/ABCD-1234/Music; every
            // occurrence of /storage in the string is replaced.
            path = path.replace("/storage", "/mnt/media_rw");
        } else if (MountUtils.hasKitKat()) {
            // Greps the .rc files in the root for sdcard service lines. On a line that mentions
            // /mnt/media_rw, the last field is the path to match and the one before it is its
            // replacement. For example, a line ending /mnt/media_rw/sdcard1 /storage/sdcard1 turns
            // /storage/sdcard1/Music into /mnt/media_rw/sdcard1/Music.
            String[] sdcardServices = SystemHelper.runCommands(
                    true,
                    BusyboxHelper.runBusybox(context, "grep -r -e"
                            + " 'service.*/system/bin/sdcard.*' /*.rc"));

            if (sdcardServices.length > 0) {
                for (int i = 0; i < sdcardServices.length; i++) {
                    if (sdcardServices[i].contains("/mnt/media_rw")) {
                        String fields[] = sdcardServices[i]
                                .split("\\s+");
                        if (path.contains(fields[fields.length - 1])) {
                            String mediaSdPath = fields[fields.length - 2];
                            path = path.replace(
                                    fields[fields.length - 1],
                                    mediaSdPath);
                            // Stops at the first matching service line, so a path is rewritten at
                            // most once.
                            break;
                        }
                    }
                }
            }
        }
    }
    return path;
}

}
