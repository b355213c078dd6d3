/*
 * Runs as a queued background service that removes media scanner entries for every folder-pair
 * destination marked as excluded. Each intent is handled on the service's worker thread. The
 * service goes foreground with a notification that opens FolderpairActivity and holds a partial
 * wake lock. It then reads the paths from PairDao, hands them to SystemHelper.deleteMediaFiles,
 * and finally drops foreground state and the lock.
 */
package com.melrofen.fmount.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat.Builder;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

public class RemoveMediaService extends IntentService {

	private WakeLock wakeLock;

	public RemoveMediaService() {
		super("media paths remover");
	}

	@Override
	public void onDestroy() {
		// Releases the lock only if it is still held, which covers a run that threw before
		// onHandleIntent reached its own release; after a normal run isHeld is false and nothing
		// happens here.
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		super.onDestroy();
	}

	@Override
	@SuppressLint("Wakelock")
	protected void onHandleIntent(Intent intent) {

		// Id 102 ties the notification to this service, and stopForeground(true) at the end
		// removes it.
		startForeground(102, new Builder(getApplicationContext())
				.setAutoCancel(true)
				.setContentIntent(
						PendingIntent.getActivity(this, 0, new Intent(this,
								FolderpairActivity.class), 0))
				.setTicker(getString(R.string.removing_content_media_scanner))
				.setContentTitle(
						getString(R.string.removing_content_media_scanner))
				.setSmallIcon(R.drawable.ic_launcher).build());

		PowerManager powMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powMan
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FolderMount");
		wakeLock.acquire();

		MountUtils.debugLog("removing images from media scanner entries");

		PairDao pairDao = new PairDao(this);
		pairDao.open();
		String[] paths = pairDao.getExcludedDestinations();
		// A null result skips deletion, but the DAO is still closed below.
		if (paths != null) SystemHelper.deleteMediaFiles(this, paths);
		MountUtils.debugLog("DONE");
		pairDao.close();

		stopForeground(true);
		wakeLock.release();
	}
}
