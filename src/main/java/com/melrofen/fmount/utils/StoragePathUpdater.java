/*
 * Detects that the internal or external storage root has moved since it was last recorded, and
 * offers to rewrite every folder pair to the new roots. checkStorageChange compares the live roots
 * with the internalSd and externalSd preferences and records them on the first run. On a mismatch
 * it asks the user before calling replacePaths. replacePaths rewrites each pair on a background
 * thread, then posts back through the handler to save the new roots and call finishListener, which
 * closes the progress dialog.
 */
package com.melrofen.fmount.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.melrofen.fmount.R;
import com.melrofen.fmount.custom.FolderPair;
import com.melrofen.fmount.c.PairDao;

import java.util.ArrayList;

public class StoragePathUpdater {

	PairDao pairDao;
	SharedPreferences prefs;
	ProgressDialog progressDialog;
	Handler handler;
	Context context;

	/**
	 * Dismisses the dialog that replacePaths stores in progressDialog; it runs only through the
	 * handler post made after that dialog is shown.
	 */
	BindMounter.MountCallback finishListener = new BindMounter.MountCallback() {

		@Override
		public void onFinished() {
			progressDialog.dismiss();
			Toast.makeText(context, R.string.finished, Toast.LENGTH_LONG)
					.show();
		}
	};

	public StoragePathUpdater(Context context, Handler handler,
			PairDao pairDao) {
		this.handler = handler;
		this.context = context;
		this.pairDao = pairDao;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private void replacePaths(final BindMounter.MountCallback listener, final String oldInternal,
			final String newInternal, final String oldExternal,
			final String newExternal) {
		// Shown on the calling thread before the worker starts, so the dialog already exists when
		// the finish callback runs.
		progressDialog = ProgressDialog.show(context,
				context.getString(R.string.please_wait),
				context.getString(R.string.please_reboot));
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The DAO is used as passed in; nothing here opens or closes it.
				ArrayList<FolderPair> pairs = pairDao.getAllPairs();
				for (int i = 0; i < pairs.size(); i++) {
					FolderPair pair = pairs.get(i);
					// Only the leading root changes; the source paths use the internal root and the
					// destination paths use the external root.
					pair.setSrcPath(replaceRoot(pair.getSrcPath(), oldInternal,
							newInternal));
					pair.setDstPath(replaceRoot(pair.getDstPath(), oldExternal,
							newExternal));
					pairDao.updatePair(pair.getId(), pair.getName(),
							pair.getSrcPath(), pair.getDstPath(),
							pair.isExcludeScan());
				}

				// The preferences are saved only after every pair has been rewritten. A run that
				// stops partway therefore leaves the old roots stored and the prompt returns,
				// while replaceRoot's guard keeps pairs that were already moved from moving twice.
				handler.post(new Runnable() {

					@Override
					public void run() {
						SharedPreferences.Editor editor = PreferenceManager
								.getDefaultSharedPreferences(context).edit();
						editor.putString("internalSd", newInternal);
						editor.putString("externalSd", newExternal).apply();
						listener.onFinished();
					}
				});
			}
		}).start();
	}

	/**
	 * Swaps the path's leading root. A path outside the old root stays, and so does one that a
	 * stopped run already moved under a new root lying inside the old one.
	 */
	private static String replaceRoot(String path, String oldRoot, String newRoot) {
		// A slash is appended on both sides so a root matches only whole path segments: /mnt/sd1
		// does not match /mnt/sd10/a, but it does match /mnt/sd1/a and /mnt/sd1 itself.
		if (!(path + "/").startsWith(oldRoot + "/")
				|| ((newRoot + "/").startsWith(oldRoot + "/") && (path + "/").startsWith(newRoot + "/")))
			return path;
		// Example: path /mnt/old/Music with old root /mnt/old and new root /mnt/new gives
		// /mnt/new/Music. With new root /mnt/old/0, the path /mnt/old/0/Music is left alone by the
		// check above instead of becoming /mnt/old/0/0/Music.
		return newRoot + path.substring(oldRoot.length());
	}

	public void checkStorageChange() {
		String[] roots = SystemHelper.getStorageRoots(context, false);
		// A first root of / ends the check without storing or comparing anything.
		if (roots[0].equals("/"))
			return;
		// Last state is empty, which means live state should be stored.
		if (prefs.getString("internalSd", "").equals("")) {
			prefs.edit()
					.putString("internalSd",
							Environment.getExternalStorageDirectory()
									.getAbsolutePath()).apply();
			prefs.edit().putString("externalSd", roots[0]).apply();
		} else if (!(Environment.getExternalStorageDirectory()
				.getAbsolutePath().equals(prefs.getString("internalSd", "")) && roots[0].equals(prefs
				.getString("externalSd", "")))) {
			// A mismatch is acted on only when exactly one root is reported; otherwise nothing is
			// prompted or stored.
			if (roots.length != 1)
				return;

			final String oldInternal = prefs.getString("internalSd", "");
			final String newInternal = Environment
					.getExternalStorageDirectory().getAbsolutePath();
			final String oldExternal = prefs.getString("externalSd", "");
			final String newExternal = roots[0];

			String message = String.format(
					context.getString(R.string.changes_os_message), oldInternal,
					newInternal, oldExternal, newExternal);

			// Choosing No leaves the stored roots unchanged, so the same prompt appears on the
			// next check.
			new AlertDialog.Builder(context)
					.setMessage(message)
					.setTitle(R.string.change_os_title)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									replacePaths(finishListener, oldInternal,
											newInternal, oldExternal,
											newExternal);
								}
							}).setNegativeButton(R.string.no, null).create().show();
		}
	}
}
