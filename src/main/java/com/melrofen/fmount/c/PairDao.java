/*
 * Data-access layer for folder pairs stored in the pairs table that PairDbHelper defines; it
 * converts rows to FolderPair objects. Most methods call ensureOpen first, which opens the
 * writable database lazily and again after close(), so callers do not need open(). Query results
 * are read through cursorToPair or directly, and every cursor is closed before the method returns.
 */
package com.melrofen.fmount.c;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrofen.fmount.custom.FolderPair;

import java.util.ArrayList;

public class PairDao {

	// Database fields
	private SQLiteDatabase db;
	private PairDbHelper helper;
	/**
	 * Projection used by insertPair and count; getAllPairs selects * instead.
	 */
	private String[] columns = { PairDbHelper.COLUMN_ID,PairDbHelper.COLUMN_NAME,PairDbHelper.COLUMN_SRC,
			PairDbHelper.COLUMN_DST,PairDbHelper.COLUMN_EXC};

	public PairDao(Context context) {
		helper = new PairDbHelper(context);
	}


	/**
	 * Columns are looked up by name, so this works with both the explicit projection and SELECT *.
	 * Any non-zero excScan value maps to true.
	 */
	private FolderPair cursorToPair(Cursor cursor) {
		FolderPair pair = new FolderPair();
		pair.setId(cursor.getLong(cursor.getColumnIndex(PairDbHelper.COLUMN_ID)));
		pair.setName(cursor.getString(cursor.getColumnIndex(PairDbHelper.COLUMN_NAME)));
		pair.setSrcPath(cursor.getString(cursor.getColumnIndex(PairDbHelper.COLUMN_SRC)));
		pair.setDstPath(cursor.getString(cursor.getColumnIndex(PairDbHelper.COLUMN_DST)));
		pair.setExcludeScan(cursor.getInt(cursor.getColumnIndex(PairDbHelper.COLUMN_EXC))!=0);
		return pair;
	}
	
	/**
	 * Reopens when db was never set or was closed by close(), which closes the helper's database.
	 */
	private void ensureOpen(){
		if(db == null || !db.isOpen() ){
			db = helper.getWritableDatabase();
		}
	}

	public FolderPair insertPair(String name,String src,String dst,boolean isExcluded){
		ensureOpen();
		ContentValues values = new ContentValues();
		values.put(PairDbHelper.COLUMN_NAME, name);
		values.put(PairDbHelper.COLUMN_SRC, src);
		values.put(PairDbHelper.COLUMN_DST, dst);
		values.put(PairDbHelper.COLUMN_EXC, isExcluded?1:0);
		long insertId = db.insert(PairDbHelper.TABLE_NAME, null, values);
		// Reads the new row back by the id that insert returned, so the returned pair carries the
		// generated _id.
		Cursor cursor = db.query(PairDbHelper.TABLE_NAME,
				columns, PairDbHelper.COLUMN_ID + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		FolderPair newPair = cursorToPair(cursor);
		cursor.close();

		return newPair;
	}


	public void open(){
		db = helper.getWritableDatabase();
	}

	public void updatePair(long id,String name,String src,String dst,boolean isExcluded) {
		ensureOpen();
		ContentValues values = new ContentValues();
		values.put(PairDbHelper.COLUMN_ID, id);
		values.put(PairDbHelper.COLUMN_NAME, name);
		values.put(PairDbHelper.COLUMN_SRC, src);
		values.put(PairDbHelper.COLUMN_DST, dst);
		values.put(PairDbHelper.COLUMN_EXC, isExcluded?1:0);
		// Rows are matched by _id. The id is also written into values, which leaves it unchanged;
		// if no row has that id, nothing is updated.
		db.update(PairDbHelper.TABLE_NAME, values, PairDbHelper.COLUMN_ID + " = " + id, null);
	}

	public void deletePair(FolderPair pair) {
		ensureOpen();
		long id = pair.getId();
		System.out.println("Comment deleted with id: " + id);
		db.delete(PairDbHelper.TABLE_NAME, PairDbHelper.COLUMN_ID
				+ " = " + id, null);
	}

	public void close(){
		helper.close();
	}
	
	public ArrayList<FolderPair> getAllPairs() {
		ensureOpen();
		ArrayList<FolderPair> pairs = new ArrayList<FolderPair>();
		// NOCASE sorts without regard to case, giving "alpha", "Beta", "gamma" instead of putting
		// "Beta" first.
		String orderBy = PairDbHelper.COLUMN_NAME+" COLLATE NOCASE";
		String query = "SELECT * "+" FROM "+PairDbHelper.TABLE_NAME+" ORDER BY "+orderBy;
		Cursor cursor = db.rawQuery(query, null);

		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FolderPair pair = cursorToPair(cursor);
			pairs.add(pair);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return pairs;
	}
	
	public int count(){
		ensureOpen();
		Cursor cursor = db.query(PairDbHelper.TABLE_NAME, columns,null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Returns the dst of every pair with excScan = 1, or null rather than an empty array when
	 * there are none. It uses db without ensureOpen, so another call must have opened the database
	 * first.
	 */
	public String[] getExcludedDestinations(){
		String where = PairDbHelper.COLUMN_EXC+" = 1";
		Cursor cursor = db.query(PairDbHelper.TABLE_NAME, new String[]{PairDbHelper.COLUMN_DST,PairDbHelper.COLUMN_EXC},where, null, null, null, null);
		
		String[] destinations = null;
		if(cursor.getCount() != 0){
			destinations = new String[cursor.getCount()];
			int index =0;
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				destinations[index] = cursor.getString(cursor.getColumnIndexOrThrow(PairDbHelper.COLUMN_DST));
				index++;
				cursor.moveToNext();
			}
		}
		cursor.close();
			
		return destinations;
	}
}
