/*
 * Shows an app's external data and obb folders with their sizes and lets the user start a folder
 * pair from either one. onCreate copies the package name, app name, sizes, existence flags and
 * current pair count from the launching intent, and onStart fills the views from them. A create
 * button opens FolderPairSettings with request code 1. When that returns OK, onActivityResult
 * stores the pair through PairDao, blanks the matching row and asks the shared FolderPairFragment
 * to reload. Back and up both finish with a refresh_parent flag so the caller knows whether
 * anything was added.
 */
package com.melrofen.fmount.activities;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.folderpairs.FolderPairFragment;
import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.custom.CustomHorizontalScrollView;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

import java.io.File;
import java.lang.reflect.Field;

public class AppAnalysisDetails extends AppCompatActivity {

	ImageView appIconView;
	TextView appNameView;
	TextView dataPathView;
	TextView dataSizeView;
	TextView obbPathView;
	TextView obbSizeView;
	Button dataButton;
	Button obbButton;
	CustomHorizontalScrollView dataScrollView;
	CustomHorizontalScrollView obbScrollView;

	String packageName;
	String appName;

	/**
	 * Sizes come from the intent and are shown through SystemHelper.formatSize; a size of 0
	 * disables its row in onStart, and onActivityResult sets it to 0 once the folder is paired.
	 */
	int obbSize;
	int dataSize;

	/**
	 * Starts from the caller's "number_pairs" extra and is compared against
	 * FolderPairFragment.pairLimit before a pair can be created here.
	 */
	int pairCount;

	/**
	 * When a flag is true, onStart shows that row as nonexistent and disables its button, whatever
	 * its size.
	 */
	boolean dataExists, obbExists;
	/**
	 * Becomes true only after a pair is inserted here, and is what finishWithResult reports to the
	 * caller.
	 */
	boolean refreshParent;

	/**
	 * Sets RESULT_OK whether or not a pair was added; the caller tells the two cases apart by
	 * refresh_parent alone.
	 */
	private void finishWithResult() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("refresh_parent", refreshParent);
		setResult(AppCompatActivity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Only request code 1, started by the create buttons, is handled; a canceled or discarded
	 * settings screen skips the insert entirely.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (resultCode == FolderPairSettings.RESULT_OK) {

			String pairName = intent.getStringExtra("com.melrofen.foldermount.name");
			String source = intent.getStringExtra("com.melrofen.foldermount.src");
			String destination = intent.getStringExtra("com.melrofen.foldermount.dst");
			boolean exclude = intent.getBooleanExtra("com.melrofen.fmount.exclude", false);

			PairDao pairDao = new PairDao(this);
			switch (requestCode) {
				case 1:
					refreshParent = true;
					pairDao.insertPair(pairName, source, destination, exclude);
					pairCount++;
					// A row counts as paired only if the returned source still equals the path
					// shown in it; if the user picked another source in the settings screen,
					// neither row changes.
					if (source.equals(dataPathView.getText().toString())) {
						dataButton.setEnabled(false);
						dataPathView.setText(R.string.empty_does_not_exist);
						dataSize = 0;
						dataSizeView.setText(SystemHelper.formatSize(dataSize));
					}
					if (source.equals(obbPathView.getText().toString())) {
						obbButton.setEnabled(false);
						obbPathView.setText(R.string.empty_does_not_exist);
						obbSize = 0;
						obbSizeView.setText(SystemHelper.formatSize(obbSize));
					}

					// The stored pairs changed, so a backup pass is requested through the platform
					// BackupManager.
					BackupManager backupManager = new BackupManager(this);
					backupManager.dataChanged();
					// The fragment instance is static and may be null when that screen is not
					// alive, so the refresh only runs when it exists.
					if (FolderPairFragment.getInstance() != null)
						FolderPairFragment.getInstance().refreshPairs();
					break;
			}

		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_analysis_details);

		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		toolbar.setTitleTextColor(0xFFFFFFFF);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Force the overflow menu button to show even on devices
		// with a hardware menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Any exception from this reflection is swallowed, which leaves the default menu-key
			// behaviour in place.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}

		appIconView = (ImageView) findViewById(R.id.app_icon);
		appNameView = (TextView) findViewById(R.id.app_name);
		dataPathView = (TextView) findViewById(R.id.full_path1);
		dataSizeView = (TextView) findViewById(R.id.size1);
		obbPathView = (TextView) findViewById(R.id.full_path2);
		obbSizeView = (TextView) findViewById(R.id.size2);
		dataButton = (Button) findViewById(R.id.create_button1);
		obbButton = (Button) findViewById(R.id.create_button2);
		dataScrollView = (CustomHorizontalScrollView) findViewById(R.id.scroll1);
		obbScrollView = (CustomHorizontalScrollView) findViewById(R.id.scroll2);

		// Extras are assumed present; a missing int key reads as 0, so a missing size disables its
		// row in onStart.
		Bundle extras = getIntent().getExtras();
		packageName = extras.getString("package_name");
		appName = extras.getString("app_name");
		obbSize = extras.getInt("obb_size");
		dataSize = extras.getInt("data_size");
		dataExists = extras.getBoolean("data_exists");
		obbExists = extras.getBoolean("obb_exists");
		pairCount = extras.getInt("number_pairs");
		refreshParent = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Add buttons to the actionbar / menu.
		getMenuInflater().inflate(R.menu.activity_main, menu);

		// Hide the pro menu item
		if (FolderpairActivity.showDebugMenu) {
			MountUtils.hideProMenuItem(menu);
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns to the caller, telling it whether to refresh
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
			return true;
		} else return super.onKeyDown(keyCode, event);
	}

	/**
	 * Up finishes with the same result as back; other items go to SystemHelper.handleMenuItem, and
	 * only unhandled ones reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finishWithResult();
				break;
			default:
				boolean handled = SystemHelper.handleMenuItem(item.getItemId(), this, getSupportFragmentManager(), this);
				if (!handled)
					ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	/**
	 * Runs on every start, including the return from FolderPairSettings. It only ever disables
	 * buttons and never re-enables them, so a row zeroed by onActivityResult stays disabled on
	 * later starts.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		final PackageManager pm = getPackageManager();
		try {
			// setBackground exists only from Jelly Bean on, hence the version check and the NewApi
			// suppression; an unknown package just leaves the icon empty.
			if (!MountUtils.hasJellyBean())
				appIconView.setBackgroundDrawable(pm.getApplicationIcon(packageName));
			else
				appIconView.setBackground(pm.getApplicationIcon(packageName));
		} catch (PackageManager.NameNotFoundException e) {
		}

		appNameView.setText(appName);
		dataScrollView.scheduleFullScroll(View.FOCUS_RIGHT);
		obbScrollView.scheduleFullScroll(View.FOCUS_RIGHT);

		final View.OnClickListener buttonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // At or above the pair limit only the premium message is shown, unless the debug
                // menu is on. pairCount comes from the launching intent and counts each pair added
                // here.
                if (pairCount >= FolderPairFragment.pairLimit && !FolderpairActivity.showDebugMenu)
                    MountUtils.showMessageDialog(getString(R.string.purchase_premium_pairs), AppAnalysisDetails.this);
                else {
                    // The clicked button's id picks the row. The source is read from that row's
                    // path view, which holds a real path only while the row is enabled; the name
                    // is built as the app name plus a space plus the data or obb label.
                    String name = "", source = "";
                    if (v.getId() == R.id.create_button1) {
                        name = appName + " " + getString(R.string.data);
                        source = dataPathView.getText().toString();
                    } else if (v.getId() == R.id.create_button2) {
                        name = appName + " " + getString(R.string.obb);
                        source = obbPathView.getText().toString();
                    }
                    Intent intent = new Intent(AppAnalysisDetails.this, FolderPairSettings.class);
                    intent.putExtra("com.melrofen.foldermount.name", name);
                    intent.putExtra("com.melrofen.foldermount.src", source);
                    // Asks FolderPairSettings to offer filling in the destination as soon as it
                    // starts.
                    intent.putExtra("com.melrofen.fmount.dest_populator", true);
                    // Request code 1 must match the case handled in onActivityResult.
                    startActivityForResult(intent, 1);
                }
			}
		};

		// The path is built as the external storage directory, then /Android/data/, then the
		// package name. It is disabled when the size is 0, the folder is missing, or dataExists is
		// set.
		File dataPath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + packageName);
		if (dataSize == 0 || !dataPath.exists() || dataExists) {
			dataPathView.setText(R.string.empty_does_not_exist);
			dataButton.setEnabled(false);
		} else dataPathView.setText(dataPath.getAbsolutePath());

		File obbPath = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + packageName);
		if (obbSize == 0 || !obbPath.exists() || obbExists) {
			obbPathView.setText(R.string.empty_does_not_exist);
			obbButton.setEnabled(false);
		} else obbPathView.setText(obbPath.getAbsolutePath());

		dataButton.setOnClickListener(buttonClickListener);
		obbButton.setOnClickListener(buttonClickListener);
		dataSizeView.setText(SystemHelper.formatSize(dataSize));
		obbSizeView.setText(SystemHelper.formatSize(obbSize));
	}
}
