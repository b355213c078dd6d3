/*
 * Registers the default shared preferences and the pairs database with Android's key-value backup
 * framework, each under its own key.
 */
package com.melrofen.fmount.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import com.melrofen.fmount.c.PairDbHelper;
import com.melrofen.fmount.utils.MountUtils;

public class MyBackupAgent extends BackupAgentHelper{


	/**
	 * Registers the backup helpers under their keys
	 * 
	 */
	@Override
	public void onCreate(){
		addHelper("sharedprefs", new SharedPreferencesBackupHelper(this, getPackageName()+"_preferences"));
		addHelper("dbkey", new DbBackupHelper(this, PairDbHelper.DATABASE_NAME));
	}


	public class DbBackupHelper extends FileBackupHelper{

		public DbBackupHelper(Context context,String dbName){
			// FileBackupHelper resolves names against the files directory, so this relative path
			// reaches the databases folder next to it; dbName is only used to build the logged
			// path.
			super(context, "../databases/pairs.db");
			String path = context.getDatabasePath(dbName).getAbsolutePath();
			MountUtils.debugLog("DB PATH: "+path);
		}
	}

	
}
