/*
 * Defines the pairs database schema and creates it through SQLiteOpenHelper. The single table
 * holds an auto-increment _id, a name, source and destination paths, and an integer
 * exclude-from-scan flag. PairDao uses the column constants, and the backup agent uses the file
 * name.
 */
package com.melrofen.fmount.c;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrofen.fmount.utils.MountUtils;

public class PairDbHelper extends SQLiteOpenHelper {
	  
	public static final String DATABASE_NAME = "pairs.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the file; raising it makes
	 * the next open call onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;

	// Pairs table name
	public static final String TABLE_NAME = "pairs";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SRC = "src";
	public static final String COLUMN_DST = "dst";
	public static final String COLUMN_EXC = "excScan";
     
	public PairDbHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	// Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_NAME + "("
	      + COLUMN_ID + " integer primary key autoincrement, "
	      + COLUMN_NAME + " text not null, "
	      + COLUMN_SRC + " text not null, "
	      + COLUMN_DST + " text not null, "
	      + COLUMN_EXC + " integer"
	      + ");";
	 
	  /**
	   * Called only when the database file does not exist yet, on the first getWritableDatabase or
	   * getReadableDatabase.
	   */
	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    MountUtils.debugLog("Upgrading database from version " + oldVersion + " to "
	        + newVersion );
	    // Rename the original table to a "backup" one
	    db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO +"+ TABLE_NAME+ "_Backup;" );
	    // Create the new table
	    onCreate(db); 
	    db.execSQL("INSERT INTO +"+TABLE_NAME+" ("+
	    			COLUMN_ID+COLUMN_SRC+COLUMN_DST+COLUMN_NAME+COLUMN_EXC +
	    			"SELECT "+COLUMN_ID+COLUMN_SRC+COLUMN_DST+COLUMN_NAME+COLUMN_EXC+"FROM "+TABLE_NAME+"_Backup;");
	    // Remove the backup table
	    db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME+"_Backup");
	  }

	
}
