/*
 * Edits a folder pair's name, source, destination and exclude flag, and hands them back to the
 * caller as a result intent. The form is prefilled from intent extras. Tapping the source opens
 * SelectFolder rooted at external storage (request 1). Tapping the destination first runs
 * PathLoaderTask to find storage roots, then opens SelectFolder (request 2). Saving through
 * saveFolderPair rejects empty fields and, while the check preference is on, top-level storage
 * folders. It asks whether to copy a non-empty, unmounted source through CopyService, then returns
 * RESULT_OK. PathLoaderTask can also fill the destination by placing the source's path relative to
 * storage under a chosen root.
 */
package com.melrofen.fmount.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.services.CopyService;
import com.melrofen.fmount.utils.BindMounter;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SdcardAccessChecker;
import com.melrofen.fmount.utils.SystemHelper;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Activity that lets the user edit/create a folder pair
 */
public class FolderPairSettings extends AppCompatActivity implements View.OnClickListener {

	EditText nameEdit;
	EditText sourceEdit;
	EditText destinationEdit;
	CheckBox excludeCheckBox;
	Toolbar toolbar;
	LinearLayout excludeMediaLayout;
	/**
	 * Kept so onResume can hide the pro item again after the menu has been created.
	 */
	Menu optionsMenu;
	/**
	 * Set from the dest_populator extra and cleared after its first use in onStart.
	 */
	boolean populateOnStart = false;

	/**
	 * Stays 0 unless an index extra is read, and is echoed back unchanged in the result.
	 */
	long pairIndex;

	/**
	 * Makes sanity checks and saves the folder pair
	 */
	private void saveFolderPair() {

		// Do we disable destination checks ?
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Despite the preference's name, true means the top-level source checks below are enforced,
		// and that is the default.
		boolean sourceChecksOn = prefs.getBoolean("pref_disable_dest_checks", true);

		// Special handling when saving a folder pair
		if (nameEdit.getText().length() == 0 || sourceEdit.getText().length() == 0 || destinationEdit.getText().length() == 0)
			Toast.makeText(this, R.string.results_empty, Toast.LENGTH_SHORT).show();

			// If the checks are enabled and the source is a top-level storage folder we alert the user
		else if (sourceEdit.getText().toString().equals(Environment.getExternalStorageDirectory() + "/Android/obb") && sourceChecksOn)
			Toast.makeText(this, String.format(getString(R.string.results_wrong_format), getString(R.string.obb), getString(R.string.obb)), Toast.LENGTH_SHORT).show();

		else if (sourceEdit.getText().toString().equals(Environment.getExternalStorageDirectory() + "/Android/data") && sourceChecksOn)
			Toast.makeText(this, String.format(getString(R.string.results_wrong_format), getString(R.string.data), getString(R.string.data)), Toast.LENGTH_SHORT).show();

		else if (sourceEdit.getText().toString().equals(Environment.getExternalStorageDirectory() + "/Android") && sourceChecksOn)
			Toast.makeText(this, String.format(getString(R.string.results_wrong_format), getString(R.string.android), getString(R.string.android)), Toast.LENGTH_SHORT).show();

		else if (sourceEdit.getText().toString().equals(Environment.getExternalStorageDirectory().toString()) && sourceChecksOn)
			Toast.makeText(this, String.format(getString(R.string.results_wrong_format), getString(R.string.sdcard), getString(R.string.sdcard)), Toast.LENGTH_SHORT).show();

		// If everything passed our checks than we check whether the source is empty or not, and ask the user what he wants to do
		else if (!SystemHelper.isEmptyDir(this, BindMounter.resolveInternalPath(this, sourceEdit.getText().toString())) && !BindMounter.isMounted(this, sourceEdit.getText().toString())) {
			// The positive button, and through the shared default any other id, starts CopyService
			// and returns at once without waiting for the copy. The negative button returns
			// without copying. Both paths set RESULT_OK, so the caller saves the pair either way.
			DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
						default:
						case DialogInterface.BUTTON_POSITIVE:
							/**
							 * Call copyservice and copy data there
							 */
							Intent copyService = new Intent(FolderPairSettings.this, CopyService.class);
							copyService.putExtra("com.melrofen.fmount.src", sourceEdit.getText().toString());
							copyService.putExtra("com.melrofen.fmount.dst", destinationEdit.getText().toString());
							copyService.putExtra("com.melrofen.fmount.name", nameEdit.getText().toString());
							startService(copyService);
							returnResult();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							returnResult();
					}
				}
			};

			// Reached only when the resolved source has content and is not already mounted; an
			// empty source goes straight to returnResult.
			new AlertDialog.Builder(this).setMessage(R.string.dir_not_empty)
					.setPositiveButton(R.string.yes, lis)
					.setNegativeButton(R.string.no, lis)
					.create()
					.show();
		} else returnResult();
	}

	/**
	 * The exclude flag uses the fmount key prefix while the other fields use foldermount, and the
	 * reader in AppAnalysisDetails uses those exact keys. The index goes out as a long.
	 */
	private void returnResult() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("com.melrofen.foldermount.name", nameEdit.getText().toString());
		returnIntent.putExtra("com.melrofen.foldermount.src", sourceEdit.getText().toString());
		returnIntent.putExtra("com.melrofen.foldermount.dst", destinationEdit.getText().toString());
		returnIntent.putExtra("com.melrofen.foldermount.index", pairIndex);
		returnIntent.putExtra("com.melrofen.fmount.exclude", excludeCheckBox.isChecked());
		setResult(FolderpairActivity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * RESULT_CANCELED makes callers that test for RESULT_OK skip storing anything.
	 */
	private void discardAndFinish() {
		setResult(AppCompatActivity.RESULT_CANCELED);
		finish();
	}

	/**
	 * The suffix is the source text with the storage path removed. For example, storage plus
	 * "/Android/obb/pkg" yields "/Android/obb/pkg", which PathLoaderTask later appends to the
	 * chosen root. A source outside storage only shows an error toast.
	 */
	private void populateDestination() {
		String suffix = null;
		String sdcardPath = Environment.getExternalStorageDirectory().toString();

		if (sourceEdit.getText().toString().contains(sdcardPath))
			suffix = sourceEdit.getText().toString().replace(sdcardPath, "");

		if (suffix != null)
			new PathLoaderTask(this, PathLoaderTask.MODE_SHOW_RESULTS, suffix).execute();
		else if (suffix == null)
			Toast.makeText(this, R.string.error_source_sdcard, Toast.LENGTH_LONG).show();
	}

	/**
	 * Yes runs populateDestination; no only dismisses, leaving the destination empty.
	 */
	private void showPopulateDialog() {
		new AlertDialog.Builder(this).setMessage(getString(R.string.populate_dst_automatically))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						populateDestination();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// We do nothing when the user doesn't select a new path
		if (resultCode == FolderpairActivity.RESULT_OK) {
			// Request 1 always sets the source; any other code, in practice 2 from PathLoaderTask,
			// sets the destination.
			String result = data.getStringExtra("com.melrofen.foldermount.path");
			if (requestCode == 1) {
				sourceEdit.setText(result);

				// Only if the destination is empty do we show the option of populating the destination automatically
				if (destinationEdit.getText().length() == 0)
					showPopulateDialog();
			}
			else
				destinationEdit.setText(result);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Tapping the name only logs; it is edited as a normal text field.
		if (v == nameEdit) {
			MountUtils.debugLog("Name is clicked !");
		} else if (v == sourceEdit) {
			// The folder picker starts at the current source text and is limited to external
			// storage; its answer returns under request 1.
			Intent selectFolder = new Intent(this, SelectFolder.class);
			selectFolder.putExtra("com.melrofen.foldermount.path", sourceEdit.getText().toString());
			selectFolder.putExtra("com.melrofen.foldermount.rootpath", Environment.getExternalStorageDirectory().toString());
			startActivityForResult(selectFolder, 1);
		} else if (v == destinationEdit) {
			/**
			 * Load folder pair save directory path and pass it to Select Folder intent
			 */
			new PathLoaderTask(this, PathLoaderTask.MODE_SELECTFOLDER, null).execute();
		} else if (v == excludeMediaLayout) {
			// Lets a tap anywhere on the row toggle the checkbox.
			excludeCheckBox.setChecked(!excludeCheckBox.isChecked());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_pair_settings);

		toolbar = (Toolbar) findViewById(R.id.main_toolbar);

		toolbar.setTitleTextColor(0xFFFFFFFF);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		nameEdit = (EditText) findViewById(R.id.textview_name);
		sourceEdit = (EditText) findViewById(R.id.textview_source);
		destinationEdit = (EditText) findViewById(R.id.textview_destination);
		excludeCheckBox = (CheckBox) findViewById(R.id.checkbox);
		excludeMediaLayout = (LinearLayout) findViewById(R.id.exclude_media_layout);

		// Force the overflow menu button to show even on devices
		// with a hardware menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}

		// With no extras the form stays blank and pairIndex stays 0.
		Bundle extras = getIntent().getExtras();

		// When extras are given, fill the form with them
		if (extras != null) {
			if (extras.getString("com.melrofen.foldermount.name") != null)
				nameEdit.setText(extras.getString("com.melrofen.foldermount.name"));
			if (extras.getString("com.melrofen.foldermount.src") != null)
				sourceEdit.setText(extras.getString("com.melrofen.foldermount.src"));
			if (extras.getString("com.melrofen.foldermount.dst") != null)
				destinationEdit.setText(extras.getString("com.melrofen.foldermount.dst"));
			// When the index key is missing, getInt yields 0, which is not -1, so getLong runs and
			// also yields 0.
			if (extras.getInt("com.melrofen.foldermount.index") != -1)
				pairIndex = extras.getLong("com.melrofen.foldermount.index");
			if (extras.getBoolean("com.melrofen.fmount.exclude"))
				excludeCheckBox.setChecked(true);
			if (extras.getBoolean("com.melrofen.fmount.dest_populator", false))
				populateOnStart = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_folder_pair_settings, menu);

		// Hide the pro menu item
		if (FolderpairActivity.showDebugMenu) {
			MountUtils.hideProMenuItem(menu);
		}

		optionsMenu = menu;
		return true;
	}

	/**
	 * Save calls saveFolderPair, which may toast a rejection and leave the screen open; discard
	 * finishes with RESULT_CANCELED. Other keys return false without reaching the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On back, ask whether to save or discard the folder pair
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
						default:
						case DialogInterface.BUTTON_POSITIVE:
							saveFolderPair();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							discardAndFinish();
					}
				}
			};

			new AlertDialog.Builder(this).setMessage(R.string.dialog_save_discard)
					.setPositiveButton(R.string.save, lis)
					.setNegativeButton(R.string.discard, lis)
					.create()
					.show();
			return true;
		} else return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_accept:
				saveFolderPair();
				break;
			case android.R.id.home:
				// Up relaunches FolderpairActivity with CLEAR_TOP and sets no result here, unlike
				// back.
				Intent upIntent = new Intent(this, FolderpairActivity.class);
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
				return ret;
			default:
				handled = SystemHelper.handleMenuItem(item.getItemId(), this, this.getSupportFragmentManager(), this);
		}
		// Only the default branch can leave handled false, but accept also reaches this test, so
		// the accept item goes on to the superclass as well.
		if (!handled)
			ret = super.onOptionsItemSelected(item);
		return ret;
	}

	/**
	 * Repeats the pro-item hiding on every resume once the menu exists.
	 */
	@Override
	protected void onResume() {

		// Hide the pro menu item
		if (optionsMenu != null && FolderpairActivity.showDebugMenu) {
			MountUtils.hideProMenuItem(optionsMenu);
		}

		super.onResume();
	}

	/**
	 * onStart also runs after each return from SelectFolder, so the flag is cleared to keep the
	 * populate dialog from showing more than once.
	 */
	@Override
	protected void onStart() {

		nameEdit.setOnClickListener(this);
		sourceEdit.setOnClickListener(this);
		destinationEdit.setOnClickListener(this);
		excludeMediaLayout.setOnClickListener(this);

		if (populateOnStart) {
			showPopulateDialog();
			populateOnStart = false;
		}

		super.onStart();
	}


	/**
	 * AsyncTask that loads the save directories for the destination of the folder pair
	 */
	private class PathLoaderTask extends AsyncTask<Void, Void, String[]> {

		/**
		 * MODE_SELECTFOLDER opens the destination picker; MODE_SHOW_RESULTS builds a destination
		 * from the suffix.
		 */
		public final static short MODE_SELECTFOLDER = 0;
		public final static short MODE_SHOW_RESULTS = 1;

		/**
		 * Used only in MODE_SHOW_RESULTS; null there skips any result handling.
		 */
		String suffix = null;

		private FolderPairSettings hostActivity;
		private ProgressDialog progressDialog;
		private short mode;

		public PathLoaderTask(FolderPairSettings hostActivity, short mode, String suffix) {
			this.hostActivity = hostActivity;
			this.mode = mode;
			this.suffix = suffix;
		}

		/**
		 * Asks getStorageRoots with false first and keeps that answer only when it is exactly one
		 * root that is neither "/" nor empty. Otherwise it asks again with true; for example, an
		 * answer of ["/"] falls through to the second call.
		 */
		protected String[] findPaths(Void... params) {

			String[] pathNames = SystemHelper.getStorageRoots(hostActivity, false);
			if (pathNames.length == 1 && pathNames != null && !pathNames[0].equals("/") && !pathNames[0].equals(""))
				return pathNames;
			else
				return SystemHelper.getStorageRoots(hostActivity, true);
		}

		/**
		 * Runs on the UI thread from onPostExecute and dismisses the progress dialog before any
		 * branch.
		 */
		protected void showResults(String[] result) {
			progressDialog.dismiss();

			// With several roots the user picks one as rootpath from a list; with a single root
			// result[0] is used directly. Either way the answer returns under request 2, which
			// fills the destination.
			if (mode == MODE_SELECTFOLDER) {
				// Prepare the Select Folder intent
				final Intent selectFolder = new Intent(hostActivity, SelectFolder.class);
				selectFolder.putExtra("com.melrofen.foldermount.path", destinationEdit.getText().toString());

				// If multiple paths are present show alert dialog for selection
				if (result.length > 1) {

					// setItems takes a CharSequence array, so the roots are copied into one.
					final CharSequence[] items = new CharSequence[result.length];
					for (int i = 0; i < result.length; i++)
						items[i] = result[i];

					AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectFolder.putExtra("com.melrofen.foldermount.rootpath", items[which]);
							startActivityForResult(selectFolder, 2);
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					selectFolder.putExtra("com.melrofen.foldermount.rootpath", result[0]);
					startActivityForResult(selectFolder, 2);
				}
			} else if (mode == MODE_SHOW_RESULTS && suffix != null) {
				if (result.length > 1) {

					final CharSequence[] items = new CharSequence[result.length];
					for (int i = 0; i < result.length; i++)
						items[i] = result[i];

					AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String fullPath = items[which] + suffix;
							File f = new File(fullPath);
							// The roots are fetched again with false here, regardless of which
							// list the user chose from.
							String[] rootPaths = SystemHelper.getStorageRoots(hostActivity, false);
							// On Lollipop, with a first root other than "/", the folder is reached
							// through SdcardAccessChecker.getDocumentFile and accepted only on a
							// non-null result. Otherwise it is made with mkdirs and accepted only
							// if it exists afterwards.
							if (MountUtils.hasLollipop() && rootPaths.length > 0 && !rootPaths[0].equals("/")) {
								SdcardAccessChecker accessChecker = new SdcardAccessChecker(hostActivity, null);
								if (accessChecker.getDocumentFile(f, true, true) != null)
									destinationEdit.setText(fullPath);
							} else {
								f.mkdirs();
								if (f.exists())
									destinationEdit.setText(fullPath);
							}
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					String fullPath = result[0] + suffix;
					File f = new File(fullPath);
					String[] rootPaths = SystemHelper.getStorageRoots(hostActivity, false);
					// Device is Lollipop and the first storage root isn't "/"
					if (MountUtils.hasLollipop() && rootPaths.length > 0 && !rootPaths[0].equals("/")) {
						SdcardAccessChecker accessChecker = new SdcardAccessChecker(hostActivity, null);
						if (accessChecker.getDocumentFile(f, true, true) != null)
							destinationEdit.setText(fullPath);
					} else {
						f.mkdirs();
						if (f.exists())
							destinationEdit.setText(fullPath);
					}
				}
			}
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// Storage lookup runs off the UI thread; its array goes to showResults.
			return findPaths();
		}

		@Override
		protected void onPostExecute(String[] result) {
			showResults(result);
		}

		/**
		 * The dialog is indeterminate and not cancelable, so the user waits until showResults
		 * dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			/**
			 * Show a progress dialog while the paths are being determined
			 */

			progressDialog = ProgressDialog.show(hostActivity,
					getString(R.string.please_wait),
					getString(R.string.please_wait), true,
					false);
		}
	}
}
