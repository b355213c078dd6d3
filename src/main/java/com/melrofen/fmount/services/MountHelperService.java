/*
 * Mounts or unmounts all saved folder pairs in the background for the receivers. action_mount and
 * action_umount each start a foreground notification, take a partial wake lock, load every pair
 * from PairDao and read the current mount table once. Pairs whose source is not yet a mount point
 * are bind-mounted, and pairs whose source is one are unmounted, both through BindMounter. The
 * mount branch may then toast the outcome and clears bootMediaScheduledKey, which
 * MediaMountedReceiver sets and BootReceiver checks. Intents are handled one at a time on the
 * IntentService worker thread.
 */
package com.melrofen.fmount.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.custom.FolderPair;
import com.melrofen.fmount.receivers.BootReceiver;
import com.melrofen.fmount.utils.BindMounter;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Service to be used by boot receiver
 */
public class MountHelperService extends IntentService {
	
	PowerManager.WakeLock wakeLock;
	Handler uiHandler;

	
	public MountHelperService() {
		super("Mount Helper");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so this handler posts there; showMountResultToast
		// needs it because onHandleIntent runs on a worker thread.
		uiHandler = new Handler();
	}
	
	/**
	 * Checks each pair again after binding and builds two comma-separated name lists, using
	 * R.string.none for an empty list; with A mounted and B, C not, the toast shows A and B, C.
	 */
	private void showMountResultToast(ArrayList<FolderPair> pairs) {
		// built 2 arraylists, one of mounted ones, and one of unmounted ones.
		// check if pair is mounted or not. 
		ArrayList<String> unmountedNames = new ArrayList<String>();
		ArrayList<String> mountedNames = new ArrayList<String>();
		String mountedStatusString = "";
		String unmountedStatusString = "";
		for (int i = 0;i< pairs.size();i++) {
			boolean isMounted = BindMounter.isMounted(this.getApplicationContext(), pairs.get(i).getSrcPath());
			
			if (isMounted) {
				mountedNames.add(pairs.get(i).getName());
			} else {
				unmountedNames.add(pairs.get(i).getName());
			}			
			
			mountedStatusString = "";
			if (mountedNames.size()>0) {
				for (int j = 0; j<mountedNames.size();j++) {
					if (j == mountedNames.size()-1) {
						mountedStatusString+=mountedNames.get(j);
					} else {
						mountedStatusString+=mountedNames.get(j)+", ";
					}
				}
			} else {
				mountedStatusString = getString(R.string.none);
			}
			
			if (unmountedNames.size()>0) {
				unmountedStatusString = "";
				for (int j = 0; j<unmountedNames.size();j++) {
					if (j == unmountedNames.size()-1) {
						unmountedStatusString+=unmountedNames.get(j);
					} else {
						unmountedStatusString+=unmountedNames.get(j)+", ";
					}
				}
			} else {
				unmountedStatusString = getString(R.string.none);
			}		
			
		}
		final String finalMountedString = mountedStatusString;
		final String finalUnmountedString = unmountedStatusString;
		
		// Toasts must be shown from a thread with a Looper, hence the post instead of a direct
		// call.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(
						getApplicationContext(), 
						String.format(
								getString(R.string.mount_complete_toast), 
								finalMountedString, 
								finalUnmountedString
								), Toast.LENGTH_LONG
						).show();
			}});

	}
	
	
	/**
	 * Collects the mount-point column of every line: for output shaped like dev on /path type fs
	 * it takes the third field, otherwise the second as in dev /path fs opts 0 0; lines with a
	 * single field are skipped.
	 */
	private boolean isMounted(String inputPath, String[] fullMountArray) { 
		boolean isMounted=false; 
		ArrayList<String> mountedPaths =  new ArrayList<String>();
		for (String mountString : fullMountArray) {
			
			String[] columns = mountString.split("\\s+");
			if (columns.length>1) {
				if (columns[1].equals("on")) {
					mountedPaths.add(columns[2]);
				} else {
					mountedPaths.add(columns[1]);
				}
			}
			
			
		}
		// The mount table writes spaces in paths as \040, so the resolved source path is encoded
		// the same way before the exact string comparison.
		String inputToCheck = BindMounter.resolveInternalPath(getApplicationContext(), inputPath).replace(" ", "\\040");
		for (int i=0;i<mountedPaths.size();i++) {
			if (mountedPaths.get(i).equals(inputToCheck)) {
				isMounted=true;
				break;
			}
		}
		return isMounted;

	
	}
	
	@SuppressLint("Wakelock")
	@Override
	protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        
        
        if (action.equals("action_mount")) {
        	MountUtils.debugLog("Executing service for mount");
        	NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
        	.setAutoCancel(true)
        	.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, FolderpairActivity.class),0))
        	.setTicker(getString(R.string.mounting_notif))
        	.setContentTitle(getString(R.string.mounting_notif))
        	.setSmallIcon(R.drawable.ic_launcher);

        	
        	startForeground(4, builder.build());
        	
    		// Acquire wake lock
    		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FolderMount");
    		// Kept in a field and released at the end of this branch; because intents are handled
    		// one at a time, runs do not overlap on it.
    		wakeLock.acquire();
    		
        	
        	// Mount
			if (FolderpairActivity.filesPath == null) {
				// Filled from the files directory when no receiver or activity has set the static
				// path yet.
				FolderpairActivity.filesPath = getApplicationContext().getFilesDir().toString();
			}
			// Install busybox
			try {
				// An IOException is ignored, so mounting still goes ahead with whatever busybox is
				// already present.
				MountUtils.installBusybox(this);
			} catch (IOException e) {
			}
			// Get all pairs from database

			PairDao pairDao = new PairDao(this);
			pairDao.open();
			ArrayList<FolderPair> pairs = pairDao.getAllPairs();
			pairDao.close();
			
			if (pairs.size()!=0) {
				
				ArrayList<String> srcArrayList =  new ArrayList<String>();
				ArrayList<String> dstArrayList = new ArrayList<String>();
			
				// Execute 1st command to see mount info
				String mountCommand = MountUtils.getMountCommand();
				
				// Read once and reused for every pair's check below.
				String[] mountLines = SystemHelper.runCommands(false, new String[] { mountCommand });
				
				for (int i = 0; i < pairs.size(); i++) {

					// is already mounted? if is, continue. if is not, fill arrays.
					if (!isMounted(pairs.get(i).getSrcPath(), mountLines)) {
						srcArrayList.add(pairs.get(i).getSrcPath());
						dstArrayList.add(pairs.get(i).getDstPath());
					}
				}
				
				if (srcArrayList.size()>0) {
					String[] srcs = srcArrayList.toArray(
							new String[srcArrayList.size()]);
					String[] dsts = dstArrayList.toArray(
							new String[dstArrayList.size()]);
	

					BindMounter mounter = new BindMounter();
					mounter.runBind(srcs, dsts, getApplicationContext(), null, false);
					
		        	// The toast appears only when something was bound and the preference, default
		        	// true, allows it.
		        	if (PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("pref_show_status_toast", true)) {
			        	showMountResultToast(pairs);
		        	}		
				}
			
				
			}
			

			// clear the media-mounted scheduled flag
			PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
			.edit()
			.putBoolean(BootReceiver.bootMediaScheduledKey, false)
			.apply();
			
			
    		// By now bootMediaScheduledKey is cleared whether or not any pair was bound, which
    		// re-enables BootReceiver's retry path for later alarms.
    		wakeLock.release();
			this.stopForeground(true);
        	
        } else if (action.equals("action_umount")) {

        	NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
        	.setAutoCancel(true)
        	.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, FolderpairActivity.class),0))
        	.setTicker(getString(R.string.unmounting_notif))
        	.setContentTitle(getString(R.string.unmounting_notif))
        	.setSmallIcon(R.drawable.ic_launcher);

        	
        	startForeground(4, builder.build());
        	
    		// Acquire wake lock
    		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FolderMount");
    		wakeLock.acquire();
    		
			MountUtils.debugLog("unmounting all pairs");
			PairDao pairDao = new PairDao(this);
			pairDao.open();
			ArrayList<FolderPair> pairs = pairDao.getAllPairs();
			pairDao.close();			
			// Execute 1st command to see mount info
			String mountCommand = MountUtils.getMountCommand();
			
			// Unlike the mount branch, the table is read even when there are no pairs.
			String[] mountLines = SystemHelper.runCommands(false, new String[] { mountCommand });
			
			
			if (pairs.size()!=0) {
				
				ArrayList<String> srcsToUnmount =  new ArrayList<String>();

				
				for (int i = 0; i < pairs.size(); i++) {
					// queue every mounted pair for unmounting
					if(isMounted(pairs.get(i).getSrcPath(), mountLines)) {
						// Only sources that are currently mount points are queued; unmounting
						// needs no destination paths.
						srcsToUnmount.add(pairs.get(i).getSrcPath());
					
					}
				}
	
				if (srcsToUnmount.size()>0) {
					//run unmounts
					BindMounter unmounter = new BindMounter();
					unmounter.runUnmount(
							srcsToUnmount.toArray(new String[srcsToUnmount.size()]), 
							getApplicationContext(), null, false);
				}
	
				
			}
			
			this.stopForeground(true);
    		wakeLock.release();

		}
	}

}
