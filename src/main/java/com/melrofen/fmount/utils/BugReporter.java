/*
 * Collects device and app diagnostics and hands them to an email chooser as an HTML-formatted bug
 * report. sendReport starts ReportTask, which shows a modal progress dialog on the UI thread.
 * doInBackground runs the mount and busybox df commands, reads all folder pairs and storage
 * details into a ReportInfo, and publishes GATHER then FINISHED to update the dialog text.
 * onPostExecute closes the dialog, renders the collected data as HTML, launches the send intent
 * and then notifies the optional callback.
 */
package com.melrofen.fmount.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;

import com.melrofen.fmount.R;
import com.melrofen.fmount.custom.FolderPair;
import com.melrofen.fmount.c.PairDao;

import java.util.ArrayList;

public class BugReporter {

	Context context;
	/**
	 * Optional; it stays null when none is passed, and onPostExecute then skips the callback.
	 */
	BindMounter.MountCallback listener;

	public BugReporter(Context context, BindMounter.MountCallback listener) {
		this.context = context;
		if (listener != null)
			this.listener = listener;
	}

	public void sendReport() {
		new ReportTask(context).execute();
	}

	public class ReportTask extends AsyncTask<Void, Step, ReportInfo> {

		ProgressDialog progressDialog;
		/**
		 * Shadows the outer field; every call inside the task uses this one.
		 */
		Context context;

		public ReportTask(Context context) {
			this.context = context;
		}

		@Override
		public void onPreExecute() {
			progressDialog = ProgressDialog.show(context,
					context.getString(R.string.please_wait),
					context.getString(R.string.please_wait), true, false);
		}

		@Override
		protected ReportInfo doInBackground(Void... params) {
			ReportInfo result = new ReportInfo();
			// Opened only around getAllPairs below and closed right after it, so the shell
			// commands run with no database open.
			PairDao pairDao = new PairDao(context);

			publishProgress(Step.GATHER);

			// Each command's output is kept as an array of lines, which onPostExecute prints one
			// per HTML line.
			result.mountPoints = SystemHelper
					.runCommands(true, new String[] { MountUtils.getMountCommand() });
			result.dfPoints = SystemHelper.runCommands(true,
					new String[] { BusyboxHelper.runBusybox(context, "df") });
			pairDao.open();
			result.folderPairs = pairDao.getAllPairs();
			pairDao.close();
			// Only the first storage root goes into the report.
			result.externalStorage = SystemHelper.getStorageRoots(context, false)[0];
			// An unset variable becomes an empty string, so the report shows a blank value;
			// concatenating null would print the word null.
			result.secondaryEnv = System.getenv("SECONDARY_STORAGE");
			if (result.secondaryEnv == null)
				result.secondaryEnv = "";

			try {
				// These pauses keep the gathering message and then the finished message on screen
				// for about one second and half a second; an interrupt just ends the wait early.
				Thread.sleep(1000);
			} catch (Exception ignore) {
			}

			publishProgress(Step.FINISHED);

			try {
				Thread.sleep(500);
			} catch (Exception ignore) {
			}

			return result;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(ReportInfo result) {

			progressDialog.cancel();

			PackageManager manager = context.getPackageManager();
			PackageInfo packageInfo = null;
			try {
				packageInfo = manager
						.getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException ignore) {
			}

			// The report is assembled as HTML by concatenation and later converted with
			// Html.fromHtml, so the mail body carries styled text rather than raw tags.
			String content = "";
			content += "<b><font face=arial>Model: </b> " + Build.MODEL
					+ "<br></font>";
			content += "<b><font face=arial>Manufacturer: </b> "
					+ Build.MANUFACTURER + "<br></font>";
			content += "<b><font face=arial>Device: </b> " + Build.DEVICE
					+ "<br></font>";
			content += "<b><font face=arial>CPU ABI: </b> " + Build.CPU_ABI
					+ "<br></font>";
			content += "<b><font face=arial>Android ver: </b> "
					+ Build.VERSION.SDK_INT + "<br></font>";
			content += "<b><font face=arial>ID: </b> " + Build.DISPLAY
					+ "<br></font>";
			// The version is left blank when the package lookup above failed.
			content += "<b><font face=arial>FM version: </b> "
					+ ((packageInfo != null) ? packageInfo.versionName : "")
					+ "<br></font>";
			content += "<b><font face=arial>Secondary storage: </b> "
					+ result.externalStorage + "<br></font>";
			content += "<b><font face=arial>Secondary storage env: </b> "
					+ result.secondaryEnv + "<br></font>";
			// isExternalStorageEmulated exists only from API 11, so older devices omit this line.
			if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
				content += "<b><font face=arial>Emualted: </b> "
						+ (Environment.isExternalStorageEmulated() ? "YES"
								: "NO") + "<br></font>";
			content += "<br><br>";

			content += "<b><font face=Arial>Mount points:</font></b><br>";
			content += "<font face=\"Courier New\" size=4>";
			for (int i = 0; i < result.mountPoints.length; i++) {
				content += result.mountPoints[i] + "<br>";
			}
			content += "</font>";

			content += "<br><br>";

			content += "<b><font face=arial>DF:</font></b><br>";
			content += "<font face=\"Courier New\" size=4>";
			for (int i = 0; i < result.dfPoints.length; i++) {
				content += result.dfPoints[i] + "<br>";
			}
			content += "</font>";

			content += "<br><br>";

			content += "<b><font face=Arial>Folder pairs:</font></b><br>";
			content += "<font face=\"Courier New\" size=4>";
			// Each pair adds one source line and one destination line, in the order the DAO
			// returned them.
			for (int i = 0; i < result.folderPairs.size(); i++) {
				content += "<b>Source</b>: "
						+ result.folderPairs.get(i).getSrcPath() + "<br>";
				content += "<b>Destin</b>: "
						+ result.folderPairs.get(i).getDstPath() + "<br>";
			}
			content += "</font>";

			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug report (FolderMount)");
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
			emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[] { "support@appmaker.example" });

			// startActivity returns as soon as the chooser is launched, so the callback below
			// fires before any mail is actually sent.
			context.startActivity(Intent.createChooser(emailIntent, "Email:"));

			if (listener != null) {
				listener.onFinished();
			}
		}

		@Override
		protected void onProgressUpdate(Step... values) {
			// Only the first value is read; each publishProgress call in doInBackground passes a
			// single step.
			Step step = values[0];
			switch (step) {
			case GATHER:
				progressDialog.setMessage(context
						.getString(R.string.gathering_info));
				break;

			case FINISHED:
				progressDialog.setMessage(context.getString(R.string.finished));
				break;
			}
		}

	}

	/**
	 * Plain holder that doInBackground fills and onPostExecute reads.
	 */
	class ReportInfo {
		String[] mountPoints;
		String[] dfPoints;
		ArrayList<FolderPair> folderPairs;
		String externalStorage;
		String secondaryEnv;
	}

	enum Step {
		/**
		 * GATHER is published before collection starts and FINISHED after it ends.
		 */
		GATHER, FINISHED;
	}
}
