/*
 * Copies the app's default shared-preferences XML and its pairs.db database in either direction
 * between the app's private data directory and a FolderMount/backup folder on external storage.
 * backup() and restore() check the external storage state on the calling thread and then start a
 * BackupTask. The task shows a progress dialog, runs performBackup or performRestore in the
 * background, and posts result toasts through a Handler created on the calling thread. Both
 * directions get file locations from getBackupPath and do the byte copy in copyFile, copying
 * preferences before the database. A successful restore ends in a dialog that sets first_run to
 * false and kills the process.
 */
package com.melrofen.fmount.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.melrofen.fmount.R;
import com.melrofen.fmount.utils.MountUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class BackupManager2 {

	Context context;

	public BackupManager2(Context ctx){
		context = ctx;
	}

	/**
	 * Maps a file id to a path: 1 is the preferences XML and 2 is pairs.db. When internal is true
	 * it returns the app-data copy, otherwise the external backup copy; any other id returns null.
	 * Internal paths are built from the parent of getFilesDir(), so a files dir of
	 * /data/data/<pkg>/files gives /data/data/<pkg>/shared_prefs/<pkg>_preferences.xml.
	 */
	private String getBackupPath(int fileId,boolean internal){
	/*
		1 - shared preferences
		2 - db file

	 */
		String path = null;
		switch(fileId){
			case 1: 
				if(!internal)
					path = Environment.getExternalStorageDirectory()+"/FolderMount/backup/"+ context.getPackageName()+"_preferences.xml";
				else{
					File tmp = new File(context.getFilesDir().toString());
					tmp = tmp.getParentFile();
					path = tmp.toString()+ "/shared_prefs/"+context.getPackageName()+"_preferences.xml";
				}
				break;
			case 2: 
				if(!internal)
					path = Environment.getExternalStorageDirectory()+"/FolderMount/backup/"+"pairs.db";
				else{
					File tmp = new File(context.getFilesDir().toString());
					tmp = tmp.getParentFile();
					path = tmp.toString()+ "/databases/"+"pairs.db";
				}
				break;

		}	

		return path;
	}

	private void performBackup(Handler handler){

		// The backup folder is created first because copyFile fails when the destination's parent
		// directory is not writable, and a missing directory is not writable.
		File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/FolderMount/backup/");
		if(!dirs.exists()){dirs.mkdirs();}

		boolean success = true;

		success &= copyFile(getBackupPath(1,true),getBackupPath(1,false));
		// && short-circuits, so the database is copied only when the preferences copy succeeded; a
		// first failure gives one fail toast and leaves the database backup untouched.
		success = success && copyFile(getBackupPath(2,true),getBackupPath(2,false));

		if(success)
			showToast(handler,R.string.backup_success,context);
		else 
			showToast(handler,R.string.backup_fail,context);

	}

	/**
	 * Runs the toast on the handler's thread, because the background task cannot show a Toast
	 * itself; the handler must therefore come from the UI thread, as the one made in onPreExecute
	 * does.
	 */
	private void showToast(Handler handler,final int resid,final Context ctx){
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(ctx, resid, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns true only when dest's parent is writable, src exists and at least one byte is
	 * copied. A missing source, an empty source file, a path with no parent or any exception all
	 * give false. FileOutputStream creates or truncates dest before transferFrom writes src.size()
	 * bytes starting at position 0.
	 */
	private boolean copyFile(String src, String dest)
	{
		boolean failed = false;
		File srcFile;
		File destFile;
		try
		{
			// Only the side that is written to has to be writable: a restore reads from storage.
			if (new File(dest).getParentFile().canWrite())
			{
				srcFile = new File(src);
				destFile = new File(dest);
				MountUtils.debugLog("dir: "+ src );

				if(srcFile.exists()){
					FileChannel srcChannel = new FileInputStream(srcFile).getChannel();
					FileChannel destChannel = null;
					try {
						destChannel = new FileOutputStream(destFile).getChannel();
						long bytesCopied = destChannel.transferFrom(srcChannel, 0, srcChannel.size());
						failed = bytesCopied == 0;
						MountUtils.debugLog("copied "+bytesCopied+" bytes");
					} finally {
						srcChannel.close();
						if (destChannel != null) destChannel.close();
					}
				}else{ failed  = true; }


			}
			else
			{
				failed  = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			failed  = true;
		}
		return !failed;
	}

	/**
	 * Same order as performBackup in the reverse direction: preferences first, then the database
	 * only if that copy worked. The returned boolean becomes the task result 1 or 0.
	 */
	private boolean performRestore(Handler handler){

		boolean success = true;
		success &= copyFile(getBackupPath(1,false),getBackupPath(1,true));
		success = success && copyFile(getBackupPath(2,false),getBackupPath(2,true));

		if(success)
			showToast(handler,R.string.restore_success,context);
		else 
			showToast(handler,R.string.restore_fail,context);

		return success;
	}

	/**
	 * Both backup files must exist on external storage; a single file counts as no backup.
	 */
	public boolean hasBackup()
	{
		File pref = new File(getBackupPath(1,false));
		File db = new File(getBackupPath(2,false));
		boolean success = true;
		success &= pref.exists();
		success &= db.exists();

		return success;
	}

	public void backup()
	{
		String state = Environment.getExternalStorageState();

		// Backup writes to external storage, so it requires MEDIA_MOUNTED; a read-only mount shows
		// the fail toast at once and starts no task.
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			BackupTask task = new BackupTask();
			task.execute(BackupMode.BACKUP);			
		}else{
			Toast.makeText(context, R.string.backup_fail, Toast.LENGTH_LONG).show();
		}
	}

	public void restore()
	{
		String state = Environment.getExternalStorageState();

		// Restore only reads external storage, so a read-only mount is accepted too. hasBackup is
		// checked here, so a missing file fails before any progress dialog appears.
		if((Environment.MEDIA_MOUNTED.equals(state)|Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) && hasBackup()) {
			BackupTask task = new BackupTask();
			task.execute(BackupMode.RESTORE);	
		}else{
			Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_LONG).show();
		}
	}

	private enum BackupMode{
		BACKUP,RESTORE;
	}


	/**
	 * execute must be called on the UI thread so that onPreExecute shows the dialog and binds the
	 * Handler to that thread before doInBackground runs.
	 */
	private class BackupTask extends AsyncTask<BackupMode , Integer, Integer>{

		ProgressDialog progressDialog;
		Handler handler;
		
		@Override
		protected Integer doInBackground(BackupMode... params) {
			return runAction(params);
		}

		protected Integer runAction(BackupMode... modes){
			BackupMode mode = modes[0];
			// Result protocol: 0 for every backup and for a failed restore, 1 only for a
			// successful restore; showResult uses it to decide whether to ask for a relaunch.
			Integer result = null;
			if(mode == BackupMode.BACKUP){
				performBackup(handler);
				result = 0;
			}else if(mode == BackupMode.RESTORE){
				result = performRestore(handler)?1:0;
			}
			return result;
		}
		
		@Override
		public void onPostExecute(Integer ret){
			showResult(ret);
		}

		public void showResult(Integer result){
			// The dialog is dismissed for every result; the toast has already reported success or
			// failure.
			progressDialog.dismiss();

			AlertDialog.Builder alertBuilder;
			AlertDialog confirmationDialog;

			if(result != 0)
			{
				alertBuilder = new AlertDialog.Builder(context);

				alertBuilder.setMessage(R.string.restore_complete_please_relaunch).setCancelable(false).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// commit() writes synchronously, so first_run is on disk before the
						// process is killed on the next line.
						PreferenceManager.getDefaultSharedPreferences(context)
						.edit()
						.putBoolean("first_run",false)
						.commit();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});

				confirmationDialog = alertBuilder.create();

				confirmationDialog.show();

			}

		}

		@Override
		public void onPreExecute(){

			progressDialog = ProgressDialog.show(context, "",context.getString(R.string.please_wait));
			handler = new Handler();
		}

	}

}
