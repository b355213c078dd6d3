/*
 * Hides media again after each media scan. A scan start sets isMediaScannerRunning and cancels any
 * pending disable alarm; a scan finish clears the flag and, when the pair database returns
 * excluded destinations, schedules a broadcast back to this receiver 20 seconds later, which
 * starts RemoveMediaService. A new scan starting within those 20 seconds cancels that alarm, and
 * its own finish schedules a fresh one.
 */
package com.melrofen.fmount.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.services.RemoveMediaService;
import com.melrofen.fmount.utils.MountUtils;

import java.util.Calendar;

public class MediaScannerBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			MountUtils.debugLog("Media scanner running");
			// set in shared prefs that media scanner is running
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isMediaScannerRunning", true).apply();
			// cancel pending disabler alarm
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	// Built exactly like the intent in the finish branch so that am.cancel matches the
	    	// scheduled alarm.
	    	Intent disableIntent = new Intent(context, MediaScannerBroadcastReceiver.class);
	    	disableIntent.setAction("com.melrofen.fmount.mediadisabler");
	    	PendingIntent newPending = PendingIntent.getBroadcast(context, 0, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	am.cancel(newPending);
		}
		if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			MountUtils.debugLog("Media scanner stopped");
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isMediaScannerRunning", false).apply();
			PairDao pairDao = new PairDao(context);
			pairDao.open();
			// A null result means there is nothing to hide, so no alarm is set; the database is
			// closed on both paths.
			if (pairDao.getExcludedDestinations() != null) {
				// set up an alarm for 20 seconds from now, to invoke the service
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent disableIntent = new Intent(context, MediaScannerBroadcastReceiver.class);
				disableIntent.setAction("com.melrofen.fmount.mediadisabler");
				PendingIntent newPending = PendingIntent.getBroadcast(context, 0, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// The PendingIntent is reused rather than recreated, so setting it again moves an
				// already pending alarm instead of adding a second one.
				am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis()+(20000), newPending);
			}
			
			pairDao.close();
		}
		if (intent.getAction().equals("com.melrofen.fmount.mediadisabler")) {
			// This is called 20 seconds after the media scanner has finished.
			Intent removeMediaIntent = new Intent(context, RemoveMediaService.class);
			context.startService(removeMediaIntent);
		}
	}
}
