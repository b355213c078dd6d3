/*
 * Moves a folder in the background. onHandleIntent reads the source, destination and name extras,
 * shows the progress notification, takes a partial wake lock and calls copyFolder, which sizes the
 * tree, copies it with FileCopier and, only after both succeed, deletes the source contents
 * through busybox as root. FileCopier reports copied byte counts to onProgress, which keeps the
 * running total and redraws the notification. The copy flag is reset and the wake lock released in
 * a finally block.
 */
package com.melrofen.fmount.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.utils.BindMounter;
import com.melrofen.fmount.utils.BusyboxHelper;
import com.melrofen.fmount.utils.FileCopier;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Random;

/**
 * Moves one folder: copies src to dst behind a progress notification, then deletes the source
 * contents. It holds a wake lock and keeps FolderpairActivity.copyInProgress true while busy.
 */
public class CopyService extends IntentService implements FileCopier.ProgressListener {

	NotificationManager notificationManager;
	Notification progressNotification;
	Handler handler;
	CopyService service;
	double totalBytes;
	double copiedBytes;
	int progressMax;
	long lastUpdateTime;
	String storageRoot;
	
	
	public CopyService () {
		super("Copy Service");
	}
	
	private void showForegroundProgress() {
		long when = System.currentTimeMillis();
		
		// Must run before copyFolder, since onProgress writes into this notification and into
		// notificationManager.
		progressNotification = new Notification();
		progressNotification.icon = R.drawable.directory_icon;
		progressNotification.tickerText = getString(R.string.moving_files);
		progressNotification.when = when;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// We have to set up a RemoteViews
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_custom_progress);
		contentView.setImageViewResource(R.id.image, R.drawable.directory_icon);
		contentView.setTextViewText(R.id.title, getString(R.string.moving_files));
		contentView.setTextViewText(R.id.text_percentage, "?/??");
		// Indeterminate until the first onProgress call switches it to a determinate bar.
		contentView.setProgressBar(R.id.progress, 100, 0, true);
		progressNotification.contentView = contentView;
		

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, FolderpairActivity.class), 0);

		progressNotification.contentIntent = contentIntent;
		progressNotification.flags |= Notification.FLAG_NO_CLEAR;

		// ID 1 is also the ID onProgress updates; FLAG_NO_CLEAR keeps the user from dismissing it
		// while the copy runs.
		startForeground(1, progressNotification);

	}

	// escapes the characters that keep a special meaning inside double quotes in a shell
	private static String escapeShellPath(String path) {
		if (path == null) {
			return null;
		}
		// Backslashes are doubled first so the escapes added for the quote, $ and backtick are not
		// doubled again; for example a"b$c becomes a\"b\$c.
		return path.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}
		
	private boolean clearDirectory(String folderPath) {
		String internalPath = escapeShellPath(BindMounter.resolveInternalPath(getApplicationContext(), folderPath));
		
		// Clear command with no tricks.
    	MountUtils.debugLog("sending command: " + BusyboxHelper.runBusybox(getApplicationContext(), "rm -rf \""+internalPath+"/\"* AND rm -rf \""+internalPath+"/\"\\.*"));
    	
    	// Each quoted path closes before the glob so the shell expands it; a plain * skips names
    	// starting with a dot, so the second command with \.* removes those. The method returns
    	// true whatever the commands did.
    	SystemHelper.runAsRoot(new String[] {
    			BusyboxHelper.runBusybox(getApplicationContext(), "rm -rf \""+internalPath+"/\"*"),
    			BusyboxHelper.runBusybox(getApplicationContext(), "rm -rf \""+internalPath+"/\"\\.*"),
        		"sleep 2",
        		});
		
		return true;
	}
	
	private boolean copyFolder(String srcPath, String dstPath) {
		boolean ret = true;
		boolean hasError = false;
		try {
			// Computed before copying because onProgress divides by it; an IOException here skips
			// both the copy and the deletion.
			totalBytes = SystemHelper.computeSize(new File(srcPath), new HashSet<String>());
		} catch (IOException ex) {
			hasError = true;
		}
		MountUtils.debugLog("TOTAL = "+totalBytes);
		if (!hasError) {
			
			// Handle progress update vars
			progressMax = 100;
			copiedBytes = 0;
			// lastUpdateTime starts at 0, so this first call always passes the throttle and shows
			// 0%.
			onProgress(0);
			
			// get storage roots
        	storageRoot = SystemHelper.getStorageRoots(this, false)[0];
        	
			try {
				new FileCopier(getApplicationContext()).copyFile(new File(srcPath), new File(dstPath), storageRoot, this);
			} catch (IOException ex) {
				hasError = true;
			}
		}
		// if no error clear source directory
		if (!hasError) {
			// delete old folders
			clearDirectory(srcPath);
		}
		// False on any IOException from sizing or copying; since deletion runs only after a clean
		// copy, a failed copy leaves the source untouched.
		if (hasError) {
			ret = false;
		}
		return ret;
	}
	
	@Override
	public void onProgress(long length) {
		// Update progress to the view in notifications
		int percentage;
		// -1 is the completion signal sent from onHandleIntent; otherwise lengths accumulate, e.g.
		// 500000 bytes copied of 2000000 total gives 25.
		if (length != -1) {
			copiedBytes += length;
			percentage = (int)((double)copiedBytes/(double)totalBytes * 100.0);
		} else {
			// work here is done
			percentage = 100;
		}
		// throttle notification updates
		if ((System.currentTimeMillis()-lastUpdateTime > 3000) || percentage == progressMax) {
			// Redraws at most once per 3 seconds, except that reaching progressMax (100) always
			// redraws so the final state is shown.
			progressNotification.contentView.setProgressBar(R.id.progress, progressMax, percentage, false);
			progressNotification.contentView.setTextViewText(R.id.text_percentage, percentage + "%");
			notificationManager.notify(1, progressNotification);
			MountUtils.debugLog("!updating foreground with progress: "+percentage);
			lastUpdateTime = System.currentTimeMillis();
		}
		
		
	}
	
	void setCopying(boolean isCopying) {
		synchronized(this) {
			FolderpairActivity.copyInProgress = isCopying;
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		handler = new Handler();
		service = this;
		setCopying(true);
		
		String srcPath = intent.getStringExtra("com.melrofen.fmount.src");
		String dstPath = intent.getStringExtra("com.melrofen.fmount.dst");
		String name = intent.getStringExtra("com.melrofen.fmount.name");
		
		// Copy src -> dst
		// update notifications with amount copied
		
		
		showForegroundProgress();

		// Acquire wake lock
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FolderMount");
		// Acquired before the try so the finally block always has a held lock to release.
		wakeLock.acquire();

        // Copy files, clear folder.
		try {
			boolean isSuccess = copyFolder(srcPath, dstPath);
			
			if (isSuccess) {
				onProgress(-1);
			}
					
			// Removes the ongoing ID 1 notification; the result is then posted under a random ID
			// as a separate notification that the user can dismiss.
			stopForeground(true);
	    		    		    		
			if (isSuccess) {
				progressNotification.contentView.setTextViewText(R.id.title, getString(R.string.finished_moving) + " " +  name);
			} else {
				progressNotification.contentView.setTextViewText(R.id.title, getString(R.string.unknown_error) + " " +  name);
				// A zero maximum leaves the bar empty to mark the failure.
				progressNotification.contentView.setProgressBar(R.id.progress, 0, 0, false);
			}
			progressNotification.flags &= ~Notification.FLAG_NO_CLEAR;
			notificationManager.notify(new Random().nextInt(), progressNotification);
		} finally {
			setCopying(false);
			wakeLock.release();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent,flags,startId);
    }

}
