/*
 * Runs the delayed, retried auto-mount after boot. When auto-boot is enabled, a boot-completed
 * broadcast schedules an alarm that comes back to this same receiver with bootAction and a retry
 * count. Each time the alarm fires, the mount service starts at once if the saved external SD root
 * is present; otherwise the alarm is rescheduled until the count reaches 2, and then the service
 * is started anyway. MediaMountedReceiver sends bootAction with extraMediaMounted set, and while
 * the preference under bootMediaScheduledKey is true this receiver's retry path does nothing. A
 * shutdown broadcast sets shutdownStarted, which MediaMountedReceiver reads.
 */
package com.melrofen.fmount.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.services.MountHelperService;
import com.melrofen.fmount.utils.BusyboxHelper;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

import java.io.File;
import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Used when pref_delay_time is 0, which is also that preference's default, so an unset
	 * preference waits 20 seconds.
	 */
	public static int defaultDelaySeconds = 20;
	public static String bootAction = "com.melrofen.foldermount.boot_action";
	public static String extraNumRetries = "numRetries";
	public static String extraMediaMounted = "isMediaMounted";	
	public static String bootMediaScheduledKey = "onBootMediaScheduled";
	// set once the device starts shutting down
	public static boolean shutdownStarted=false;

    /**
     * Schedules a boot alarm to delay the execution of mount
     * @param am Alarm Manager
     * @param context Context to start mount service with
     * @param nRetries Number of retries to remount
     */
	private void scheduleBootAlarm(AlarmManager am, Context context, int nRetries) {
    	// Request code 0, this component and this action match the alarm built in
    	// MediaMountedReceiver, and extras do not count in that match, so both receivers draw on
    	// one PendingIntent identity.
    	Intent mountIntent = new Intent(context, BootReceiver.class);
    	mountIntent.setAction(BootReceiver.bootAction);
    	mountIntent.putExtra(extraNumRetries, nRetries);
    	PendingIntent newPending = PendingIntent.getBroadcast(context, 0, mountIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	// Cancelling the current token means an alarm already set with it, from either receiver,
    	// can no longer deliver; the second call then makes a new token carrying only the extras
    	// set above, including the new retry count.
    	newPending.cancel();
    	newPending = PendingIntent.getBroadcast(context, 0, mountIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    	
    	// The delay is stored as a string preference and parsed on every schedule, so a changed
    	// setting applies to the next retry.
    	int userDelayTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_delay_time", "0"));
    	// fall back to the default delay
    	if (userDelayTime==0) userDelayTime = BootReceiver.defaultDelaySeconds;
    	// Wakes the device at now plus the delay; with the default 20 seconds, attempts at retry
    	// counts 0, 1 and 2 fire about 20 seconds apart, the last one mounting regardless.
    	am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis()+(userDelayTime*1000), newPending);
    	// reset media scanner flag.
    	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isMediaScannerRunning", false).apply();
    	
    }

    
    /**
     * True only if the busybox binary exists and the first external storage root is a real path
     * equal to the externalSd preference; the empty default of that preference never matches
     * because an empty root is rejected first.
     */
    private boolean isExternalSdMounted(Context context) {
    	File busyboxExecutable = new File(BusyboxHelper.getBusyboxPath(context));
		if (busyboxExecutable.exists()) {
    		String externalRoots[] =  SystemHelper.getStorageRoots(context, false);
        	if (!externalRoots[0].equals("/") && !externalRoots[0].equals("")) {
            	if (externalRoots[0].equals(PreferenceManager.getDefaultSharedPreferences(context).getString("externalSd", ""))) {
            		return true;
            	}
            	
        	}
    		
		}
    	return false;
    }
	
	
    @Override
    public void onReceive (Context context, Intent intent) {

        if (intent.getAction() != null) {
        	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	
        	
        	if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && 
            		PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_auto_boot", true)) {
        		MountUtils.debugLog("I'm ALIVE ON BOOT!!");
        		// Clears a media-mounted flag left over from before the reboot so the bootAction
        		// branch below is not skipped.
        		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(BootReceiver.bootMediaScheduledKey, false).apply();
	        	int numRetries = 0;
	        	// with a user delay, skip the retries
	        	int userDelayTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_delay_time", "0"));
	        	// Starting at 2 makes the first firing the final attempt, so a user-set delay
	        	// gives exactly one try instead of the 0, 1, 2 retry chain.
	        	if (userDelayTime !=0) numRetries = 2;
	        	scheduleBootAlarm(alarmManager, context, numRetries);
	        }
        	if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
    			BootReceiver.shutdownStarted = true;
    		}
	        if (intent.getAction().equals(BootReceiver.bootAction)) {
	        	
	        	
	        	// A missing extra gives -1, which adds one more round (-1, 0, 1, 2) before the
	        	// forced mount.
	        	int numRetries = intent.getIntExtra(extraNumRetries, -1);
	        	MountUtils.debugLog("number of retries is: "+numRetries);
	        	
	        	// Only MediaMountedReceiver's alarm sets this extra, and it has already matched
	        	// the SD card path, so the service starts without checking storage again.
	        	if (intent.getBooleanExtra(BootReceiver.extraMediaMounted, false)) {
	        		MountUtils.debugLog("This is called from MEDIA MOUNT");

	        		Intent mountIntent = new Intent(context, MountHelperService.class);
					mountIntent.setAction("action_mount");
					context.startService(mountIntent);
	        		
	        	} else {
	        		// skip when a media-mounted alarm is already scheduled
					if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(BootReceiver.bootMediaScheduledKey, false)==false) {
						
			        	FolderpairActivity.filesPath = context.getFilesDir().getAbsolutePath();
			        			        	
				        // Make sure we have an external Sd path
				        if (!isExternalSdMounted(context)) {
				        	// If we get here, Sd was probably not mounted yet, or something went wrong.
				        	
				        	if (numRetries != 2) {
								numRetries += 1;
								// The incremented count travels in the new alarm's extras; once it
								// reaches 2 the else branch below starts the mount even without
								// the SD card.
								scheduleBootAlarm(alarmManager, context, numRetries);
				        	} else {
				        		//this is the final retry, with no external sd.
								Intent mountIntent = new Intent(context, MountHelperService.class);
								mountIntent.setAction("action_mount");

								context.startService(mountIntent);
				        	}
				        } else {
				                // mount immediately with no delay
				        	Intent mountIntent = new Intent(context, MountHelperService.class);
							mountIntent.setAction("action_mount");
							context.startService(mountIntent);
				        	
				        }
						
					}
										
	        	}
	        	
	        	
	        }
            
        }
        
        
    }
}
