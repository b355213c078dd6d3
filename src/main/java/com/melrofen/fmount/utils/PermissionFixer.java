/*
 * Checks whether the first storage root can be written. If it cannot, and platform.xml gives
 * WRITE_EXTERNAL no media_rw group, a dialog posted through the Handler offers to patch it.
 * PatchTask then remounts /system read-write and copies platform.xml to a backup and to a working
 * copy in FolderpairActivity.filesPath. It inserts a media_rw group line into the WRITE_EXTERNAL
 * block of the copy and writes it back over the system file. File hashes then decide success. On
 * success the working copy is removed and the device rebooted; progress and outcome are shown in
 * dialogs.
 */
package com.melrofen.fmount.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * run does shell and file-system work and touches the UI only through handler.post, so handler
 * decides the thread the dialog is built on.
 */
public class PermissionFixer implements Runnable {

Handler handler;
Context context;

public PermissionFixer(Handler handler, Context context) {
    this.handler = handler;
    this.context = context;
}

/**
 * Greps platform.xml for the WRITE_EXTERNAL entry plus the four lines after it (grep -A 4).
 * Returns true at the first line mentioning media_rw; empty output gives false.
 */
private boolean hasMediaRwGroup() {
    boolean hasMediaRw = false;

    String[] writeExtLines = SystemHelper
            .runCommands(
                    false,
                    BusyboxHelper
                            .passThrough(
                                    context,
                                    "cat /system/etc/permissions/platform.xml | "
                                            + BusyboxHelper.getBusyboxPath(context)
                                            + " grep WRITE_EXTERNAL -A 4"));

    if (writeExtLines.length > 0) {
        for (int i = 0; i < writeExtLines.length; i++) {
            if (writeExtLines[i].contains("media_rw")) {
                hasMediaRw = true;
                return hasMediaRw;
            }
        }
    }

    return hasMediaRw;
}

/**
 * Probes writability with a test folder. If the folder already exists, the result is whether
 * deleting it succeeds. Otherwise it is whether mkdir succeeds, and the cleanup delete's result is
 * ignored.
 */
private boolean isWritableDir(String dir) {

    boolean success = false;
    MountUtils.debugLog("external storage? : " + dir);

    File createdFolder = new File(dir + "/FolderMount_testFolder");

    if (createdFolder.exists()) {
        success = createdFolder.delete();
    } else {
        if (createdFolder.mkdir()) {
            createdFolder.delete();
            success = true;
        }
    }
    return success;
}

/**
 * Copies platform.xml line by line into platform.xml.patched. Inside the WRITE_EXTERNAL block,
 * groupToReplace tracks the latest line. When the closing permission line arrives, a media_rw
 * group line is written just before it, indented like that latest line. Example: a WRITE_EXTERNAL
 * line, then     <group gid="sdcard_rw" />, then </permission> gets     <group gid="media_rw" />
 * inserted before the closing line.
 */
private void patchPlatformXml() {
    String line;
    String groupToReplace = "";
    // Read platform.xml
    String platform = FolderpairActivity.filesPath + "/platform.xml";
    String patchedPlatform = FolderpairActivity.filesPath
            + "/platform.xml.patched";

    BufferedReader br = null;
    BufferedWriter bw = null;
    boolean getNext = false;
    boolean rewritten = false;
    try {
        br = new BufferedReader(new FileReader(platform));
        bw = new BufferedWriter(new FileWriter(patchedPlatform));
        while ((line = br.readLine()) != null) {
            if (line.contains("WRITE_EXTERNAL") || getNext) {
                if (!line.contains("/permission")) {
                    getNext = true;
                    groupToReplace = line;
                } else {
                    getNext = false;
                    bw.write(groupToReplace.substring(0,
                            groupToReplace.indexOf('<')) + "<group gid=\"media_rw\" />\n");
                }
                bw.write(line + "\n");
            } else {
                bw.write(line + "\n");
            }
        }
        bw.flush();
        // Set only after the whole copy was written and flushed; any exception while reading or
        // writing leaves it false.
        rewritten = true;
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        try {
            br.close();
            bw.close();
        } catch (Exception e) {
        }
    }

    // Copy the newly created file over the old one, only when it was written whole; otherwise the
    // working copy stays unpatched and the check in PatchTask fails.
    if (rewritten) {
        // The working copy is overwritten by cat redirection and the .patched file removed, both
        // through busybox.
        SystemHelper.runCommands(
                false,
                BusyboxHelper.runBusybox(context, "cat " + patchedPlatform +
                        " > " + platform),
                BusyboxHelper.runBusybox(context, "rm " + patchedPlatform));
    } else {
        new File(patchedPlatform).delete();
    }
}

/**
 * Checks only when the first root is neither / nor a media_rw path. Because of short-circuiting,
 * platform.xml is grepped only when the write probe fails. Choosing OK starts a PatchTask.
 */
@Override
public void run() {
    // test if we can write to external storage, if not give the user a popup to fix this.
    final String roots[] = SystemHelper.getStorageRoots(context, false);

    // check for /system/etc/permissions/platform.xml if group media_rw exists for WRITE_EXTERNAL
    if (!roots[0].equals("/")
        && !roots[0].contains("media_rw")) {
        // test if working
        if (!isWritableDir(roots[0])
                    && !hasMediaRwGroup()) {

            MountUtils.debugLog("I CANNOT WRITE ! and platform is not correct !!!");
                // Posting through handler builds and shows the dialog on that handler's thread,
                // and the OK button then starts PatchTask from there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                AlertDialog alert = new AlertDialog.Builder(context)
                        .setMessage(
                                String.format(
                                        context.getString(R.string.unable_to_write),
                                        roots[0]))
                        .setTitle(R.string.unable_to_write_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new PatchTask(context, handler).execute();
                            }
                        }).setNegativeButton(R.string.no, null).create();
                alert.show();
                    }
                });
        }
    }
}

/**
 * Stages sent through publishProgress, each mapped to a message in the progress dialog.
 */
enum PatchStep {
     REMOUNTING, APPLYING, VERIFYING, FINISHEDSUC, FINISHEDFAIL, REBOOT
}

class PatchTask extends AsyncTask<Void, PatchStep, Boolean> {

    ProgressDialog progressDialog;
    Handler handler;
    Context context;

    public PatchTask(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void onPreExecute() {
        // The progress dialog is indeterminate and cannot be cancelled by the user; onPostExecute
        // closes it.
        progressDialog = ProgressDialog.show(context,
                context.getString(R.string.please_wait),
                context.getString(R.string.please_wait), true, false);
    }

    @Override
    protected void onProgressUpdate(PatchStep... steps) {
        PatchStep step = steps[0];
        switch (step) {
            case REMOUNTING:
                progressDialog.setMessage(context.getString(R.string.remounting));
                break;
            case APPLYING:
                progressDialog.setMessage(context.getString(R.string.applying_patch));
                break;
            case VERIFYING:
                progressDialog.setMessage(context.getString(R.string.verifying));
                break;
            case FINISHEDSUC:
                progressDialog.setMessage(context.getString(R.string.patch_done));
                break;
            case REBOOT:
                progressDialog.setMessage(context.getString(R.string.rebooting));
                break;
            default:
                break;
        }
    }

    /**
     * result is true only when the hash check passed and the reboot command was issued; false
     * shows the contact message instead.
     */
    protected void onPostExecute(Boolean result) {
        progressDialog.cancel();
        if (result) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.please_reboot))
                    .setNeutralButton(R.string.ok, null).setCancelable(false)
                    .create();
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.contact_developer))
                    .setNeutralButton(R.string.ok, null).setCancelable(false)
                    .create();
            dialog.show();
        }
    }

    /**
     * Pauses the worker thread; an interruption just ends the pause early.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        publishProgress(PatchStep.REMOUNTING);

        sleep(1000);

        // Remount /system as rw
        SystemHelper.runAsRoot(MountUtils.getMountCommand() +
                " -o rw,remount /system");

        publishProgress(PatchStep.APPLYING);

        // Runs three lines as root. They write a backup beside the original in /system, write the
        // working copy into filesPath, and set mode 777 on it so patchPlatformXml can read and
        // rewrite it.
        SystemHelper.runAsRoot(
                BusyboxHelper.runBusybox(context, "cat /system/etc/permissions/platform.xml" +
                        " > /system/etc/permissions/platform.xml.backup"),
                BusyboxHelper.runBusybox(context, "cat /system/etc/permissions/platform.xml" +
                        " > " + FolderpairActivity.filesPath + "/platform.xml"),
                BusyboxHelper.runBusybox(context, "chmod 777 "
                        + FolderpairActivity.filesPath + "/platform.xml"));

        // Hash of the unpatched working copy, the baseline for the check that the system file
        // changed.
        String oldHash = MountUtils.getFileHash(context,
                FolderpairActivity.filesPath + "/platform.xml");

        // Apply the patch
        patchPlatformXml();

        // remove read-only attr
       if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            // On Huawei devices the first field of lsattr output is the attribute string. If it
            // holds i, the immutable flag is cleared with chattr -i before the file is
            // overwritten.
            String[] attrs = SystemHelper.runCommands(
                    true,
                    BusyboxHelper.runBusybox(context, "lsattr /system/etc/permissions/" +
                            "platform.xml"));
            if (attrs.length > 0 && attrs[0].split("\\s+")[0].contains("i")) {
                SystemHelper.runCommands(true, BusyboxHelper.runBusybox(context,
                        "chattr -i /system/etc/permissions/platform" +
                                ".xml"));
            }
        }

       // Copy the modified platform.xml to /system
       SystemHelper
                .runCommands(true,
                        BusyboxHelper
                                .runBusybox(context, "cat " + FolderpairActivity.filesPath + "/platform.xml"
                                + " > /system/etc/permissions/platform.xml"));

        sleep(1000);

        publishProgress(PatchStep.VERIFYING);

        sleep(1000);

        // newHash is the patched working copy, while testHash is the file now in /system.
        String newHash = MountUtils.getFileHash(context,
                FolderpairActivity.filesPath + "/platform.xml");
        String testHash = MountUtils.getFileHash(context,
                "/system/etc/permissions/platform.xml");

        boolean result = false;

        // The patch is in place if the system copy now matches the patched file
        // and differs from the original one.
        if (testHash.equals(newHash) && !oldHash.equals(testHash)) {
            // Clean
            SystemHelper.runCommands(
                    false,
                    BusyboxHelper.runBusybox(context,
                    "rm " + FolderpairActivity.filesPath + "/platform.xml"));

            publishProgress(PatchStep.FINISHEDSUC);

            sleep(2000);

            publishProgress(PatchStep.REBOOT);

            sleep(1000);

            // Reboot
            SystemHelper.runAsRoot("reboot");

            sleep(10000);
            // Reached only after the reboot command and a ten-second wait; a failed check skips
            // cleanup and reboot and returns false.
            result = true;
        }

        return result;
    }
}
}
