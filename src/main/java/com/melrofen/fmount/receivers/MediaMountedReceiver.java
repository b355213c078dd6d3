/*
 * Reacts to storage mount and unmount broadcasts for the external SD card. When the path just
 * mounted is the saved externalSd root, it marks bootMediaScheduledKey and schedules a 10-second
 * alarm back into BootReceiver with extraMediaMounted set; the mark makes BootReceiver's retry
 * path stand aside, and MountHelperService clears it after mounting. When that same path is
 * unmounted and no shutdown is under way, it starts the service's unmount action.
 */
package com.melrofen.fmount.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.services.MountHelperService;
import com.melrofen.fmount.utils.BusyboxHelper;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

import java.io.File;
import java.util.Calendar;

public class MediaMountedReceiver extends BroadcastReceiver {

	/**
	 * FLAG_NO_CREATE returns an existing matching PendingIntent or null without creating one, so
	 * this only probes; since extras are ignored in matching, an alarm scheduled earlier by this
	 * receiver also counts as pending.
	 */
	private boolean isBootAlarmPending(Context context) {
		Intent bootIntent = new Intent(context, BootReceiver.class);
    	bootIntent.setAction(BootReceiver.bootAction);
    	if (PendingIntent.getBroadcast(context, 0, bootIntent, PendingIntent.FLAG_NO_CREATE) != null) {
    		return true;
    	}
    	return false;
	}
	
    @Override
    public void onReceive (Context context, Intent intent) {
    	MountUtils.debugLog("MEDIA MOUNTED MEDIA MOUNTED");
    	MountUtils.debugLog("DATA SHIT: "+intent.getDataString());
    	
    	if (intent.getAction() == Intent.ACTION_MEDIA_MOUNTED) {
    		String justMountedPath = intent.getDataString().substring(7);
    		// internal memory is ignored
    		if (!justMountedPath.equals(Environment.getExternalStorageDirectory().toString())) {
    			// something is mounted. it can be External SD, if it is our mount point, mount all.
    			
    			FolderpairActivity.filesPath = context.getFilesDir().getAbsolutePath();
    			File busyboxExecutable = new File(BusyboxHelper.getBusyboxPath(context));
    			if (busyboxExecutable.exists()) {
    				String externalRoots[] =  SystemHelper.getStorageRoots(context, false);
		        	if (!externalRoots[0].equals("/") && !externalRoots[0].equals("")) {
		            	// Same checks as BootReceiver.isExternalSdMounted, plus the first storage
		            	// root must be the path that was just mounted, so other volumes are
		            	// ignored.
		            	if (externalRoots[0].equals(PreferenceManager.getDefaultSharedPreferences(context).getString("externalSd", "")) &&
		            			(justMountedPath.equals(externalRoots[0]))) 
		            		
		        		{
		        			// this is external sdcard. we should mount as soon as possible.

	        				// only schedule if there is no pending boot alarm, or if there is one and no user delay is set
		        			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_auto_boot", true) && 
		        					(((Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_delay_time", "0")) == 0 && isBootAlarmPending(context))) || (!isBootAlarmPending(context)))) {

			        			// Reached when auto-boot is on and either no boot alarm is
			        			// pending, or one is pending and no user delay is set; a pending
			        			// boot alarm with a user delay is left alone. Setting the flag
			        			// first makes a BootReceiver retry that fires before this alarm
			        			// skip its work.
			        			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(BootReceiver.bootMediaScheduledKey, true).apply();
			        			
			        			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			                	Intent mountIntent = new Intent(context, BootReceiver.class);
			        	    	mountIntent.setAction(BootReceiver.bootAction);
			        	    	mountIntent.putExtra(BootReceiver.extraMediaMounted, true);
			        	    	PendingIntent newPending = PendingIntent.getBroadcast(context, 0, mountIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			        	    	newPending.cancel();
			        	    	// Shares identity with BootReceiver's alarm, so the cancel stops a
			        	    	// pending boot retry from delivering, and the new token holds only
			        	    	// the media-mounted extra.
			        	    	newPending = PendingIntent.getBroadcast(context, 0, mountIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			                	// 10 second delay
			                	am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis()+(10000), newPending);
		        			}
		        		}
		        		
		        	}
    				
    			}	

    			
    		}
    		
    	} else {
    		// shutdownStarted keeps unmount broadcasts sent while the device powers down from
    		// triggering an unmount of every pair.
    		if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) && 
    				!BootReceiver.shutdownStarted) {
    			MountUtils.debugLog("MEDIA UNMOUNTED MEDIA UNMOUNTED");
    	    	MountUtils.debugLog("DATA SHIT: "+intent.getDataString());
    	    	// See if it's for external sd card. If it is, then just unmount everything.
    	    	String justUnmountedPath = intent.getDataString().substring(7);
        		// Compared directly against the stored externalSd preference after the same
        		// seven-character scheme strip used above.
        		if (justUnmountedPath.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("externalSd", ""))) {
        			// it's for external sd card, unmount everything
        			Intent unmountIntent = new Intent(context, MountHelperService.class);
        			unmountIntent.setAction("action_umount");
        			context.startService(unmountIntent);
        		}
    			
    		}
    	}
    	
    }
}
