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

	private String getBackupPath(int fid,boolean internal){
	/*
		1 - shared preferences
		2 - db file

	 */
		String path = null;
		switch(fid){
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

		File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/FolderMount/backup/");
		if(!dirs.exists()){dirs.mkdirs();}

		boolean mSuccess = true;

		mSuccess &= copyFile(getBackupPath(1,true),getBackupPath(1,false));
		mSuccess = mSuccess && copyFile(getBackupPath(2,true),getBackupPath(2,false));

		if(mSuccess)
			showToast(handler,R.string.backup_success,context);
		else 
			showToast(handler,R.string.backup_fail,context);

	}

	private void showToast(Handler handler,final int resid,final Context ctx){
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(ctx, resid, Toast.LENGTH_LONG).show();
			}
		});
	}

	private boolean copyFile(String src, String dest)
	{
		boolean mError = false;
		File mFile;
		File mFile2;
		try
		{
			// Only the side that is written to has to be writable: a restore reads from storage.
			if (new File(dest).getParentFile().canWrite())
			{
				mFile = new File(src);
				mFile2 = new File(dest);
				MountUtils.debugLog("dir: "+ src );

				if(mFile.exists()){
					FileChannel src2 = new FileInputStream(mFile).getChannel();
					FileChannel dst2 = null;
					try {
						dst2 = new FileOutputStream(mFile2).getChannel();
						long bytesCopied = dst2.transferFrom(src2, 0, src2.size());
						mError = (bytesCopied==0)?true:false;
						MountUtils.debugLog("copied "+bytesCopied+" bytes");
					} finally {
						src2.close();
						if (dst2 != null) dst2.close();
					}
				}else{ mError  = true; }


			}
			else
			{
				mError  = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mError  = true;
		}
		return !mError;
	}

	private boolean performRestore(Handler handler){

		boolean mSuccess = true;
		mSuccess &= copyFile(getBackupPath(1,false),getBackupPath(1,true));
		mSuccess = mSuccess && copyFile(getBackupPath(2,false),getBackupPath(2,true));

		if(mSuccess)
			showToast(handler,R.string.restore_success,context);
		else 
			showToast(handler,R.string.restore_fail,context);

		return mSuccess;
	}

	public boolean hasBackup()
	{
		File pref = new File(getBackupPath(1,false));
		File db = new File(getBackupPath(2,false));
		boolean mSuccess = true;
		mSuccess &= pref.exists();
		mSuccess &= db.exists();

		return mSuccess;
	}

	public void backup()
	{
		String state = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(state)) {
			BackupTask bTask = new BackupTask();
			bTask.execute(BackupMode.BACKUP);			
		}else{
			Toast.makeText(context, R.string.backup_fail, Toast.LENGTH_LONG).show();
		}
	}

	public void restore()
	{
		String state = Environment.getExternalStorageState();

		if((Environment.MEDIA_MOUNTED.equals(state)|Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) && hasBackup()) {
			BackupTask bTask = new BackupTask();
			bTask.execute(BackupMode.RESTORE);	
		}else{
			Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_LONG).show();
		}
	}

	private enum BackupMode{
		BACKUP,RESTORE;
	}


	private class BackupTask extends AsyncTask<BackupMode , Integer, Integer>{

		ProgressDialog progressDialog;
		Handler handler;
		
		@Override
		protected Integer doInBackground(BackupMode... params) {
			return runAction(params);
		}

		protected Integer runAction(BackupMode... modes){
			BackupMode mode = modes[0];
			Integer mRet = null;
			if(mode == BackupMode.BACKUP){
				performBackup(handler);
				mRet = 0;
			}else if(mode == BackupMode.RESTORE){
				mRet = performRestore(handler)?1:0;
			}
			return mRet;
		}
		
		@Override
		public void onPostExecute(Integer ret){
			showResult(ret);
		}

		public void showResult(Integer result){
			progressDialog.dismiss();

			AlertDialog.Builder alertBuilder;
			AlertDialog confirmationDialog;

			if(result != 0)
			{
				alertBuilder = new AlertDialog.Builder(context);

				alertBuilder.setMessage(R.string.restore_complete_please_relaunch).setCancelable(false).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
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
