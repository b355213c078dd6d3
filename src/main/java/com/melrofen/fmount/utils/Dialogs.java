/*
 * Hosts an activity that offers the premium upgrade either through in-app billing or through a
 * license file on external storage. onCreate builds the billing helper, starts its setup, and
 * looks for a license file in two fixed locations, showing the license section only when one
 * exists. The payment choice either starts the purchase flow or gathers the device's email
 * accounts to open a web purchase page. The license button reads and verifies the file in the
 * background. On Marshmallow and later, both the account reading and the license check pass
 * through the GET_ACCOUNTS runtime permission, and onRequestPermissionsResult routes each request
 * code back to its own flow.
 */
package com.melrofen.fmount.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.error.BillingHelper;
import com.melrofen.fmount.error.BillingResult;
import com.melrofen.fmount.error.PurchaseResultListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class Dialogs {

	/**
	 * Implements PurchaseListener so the purchase flow can call onPurchaseFinished, the same
	 * method the license path calls after a successful check.
	 */
	public static class PurchasePremiumDialogActivity extends FragmentActivity
			implements PurchaseResultListener.PurchaseListener {
		BillingHelper billingHelper;
		Button okButton;
		LinearLayout licenseLayout;
		String licensePath;

		/**
		 * Set true at creation and cleared only if billing setup reports failure; until the setup
		 * callback runs, the purchase option is treated as available.
		 */
		boolean billingReady;

		/**
		 * Shown before a permission request; the request itself is made only when the user taps
		 * OK, because the dialog is not cancelable.
		 */
		private void showPermissionRationale(
				DialogInterface.OnClickListener listener) {
			new AlertDialog.Builder(this).setCancelable(false)
					.setMessage(R.string.get_accounts_perm_message)
					.setTitle(R.string.extsdcard_perm_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.ok, listener).show();
		}

		/**
		 * Keeps only account names that match the email pattern, lowercased with English rules and
		 * without duplicates. It then picks the page by count: no address opens the plain page,
		 * one address is appended as the email parameter, and several let the user choose. For
		 * example, two accounts whose names differ only in letter case plus one non-email account
		 * yield a single address and open the page directly.
		 */
		private void handleAccounts(Account[] accounts) {

			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			ArrayList<CharSequence> emailAddresses = new ArrayList<CharSequence>();
			for (int i = 0; i < accounts.length; i++) {
				if (emailPattern.matcher(accounts[i].name).matches()) {
					String possibleEmail = accounts[i].name.toLowerCase(Locale.ENGLISH);

					boolean alreadyExists = false;
						for (int j = 0; j < emailAddresses.size(); j++) {
							if (emailAddresses.get(j).equals(possibleEmail)) {
								alreadyExists = true; break;
							}
						}

					if (!alreadyExists) emailAddresses.add(possibleEmail);
				}

			}

			if (emailAddresses.isEmpty()) {
				startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(
						Uri.parse("http://www.appmaker.example/foldermount/gopro.php")));
			} else if (emailAddresses.size() == 1) {
				startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(
						Uri.parse("http://www.appmaker.example/foldermount/gopro.php?email="
								+ emailAddresses.get(0))));
			} else {
                // Final so the click listener can index it with the chosen position.
                final CharSequence[] items = emailAddresses.toArray(new CharSequence[emailAddresses.size()]);
				new AlertDialog.Builder(this).setTitle(R.string.select_email)
						.setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
                                Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                                        .setData(Uri.parse("http://www.appmaker.example/foldermount/gopro.php?email="
                                                        + items[which]));
								startActivity(intent);
							}
						}).create().show();
			}

		}

		/**
		 * Reads the first line of the file at licensePath off the UI thread and verifies it. On
		 * success the file is deleted, onPurchaseFinished shows its dialog, and the line is saved
		 * under pref_key.
		 */
		private void validateLicense() {
			new AsyncTask<String, Void, Boolean>() {
				ProgressDialog progressDialog;
				String license;

				@Override
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(
							PurchasePremiumDialogActivity.this,
							getString(R.string.please_wait),
							getString(R.string.please_wait), true, false);
				}

				@Override
				protected Boolean doInBackground(String... params) {
					boolean result = false;
					BufferedReader reader = null;
					File file = new File(params[0]);
					// A missing or unreadable file skips the read and reports failure.
					if (file.canRead() && file.exists()) {
						try {
							FileInputStream inputStream = new FileInputStream(params[0]);
							reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
							license = reader.readLine();
							// An empty file yields a null line, which counts as a failed check.
							if (license != null) {
								result = SystemHelper.verifyLicense(license,
										getApplicationContext());
								// The file is removed only after a passing check, so a rejected
								// file stays in place for another try.
								if (result) file.delete();
							}
						} catch (IOException e) {
							if (reader != null)
								try { reader.close(); } catch (IOException e1) { }
						} finally {
							if (reader != null) try { reader.close(); } catch (IOException ignore) { }
						}
					}
					return result;
				}

				protected void onPostExecute(Boolean result) {
					handleResult(result);
				};

				protected void handleResult(Boolean result) {
					// The progress dialog is closed before either result dialog appears.
					progressDialog.dismiss();
					if (result) {
						onPurchaseFinished();
						// The license text is stored only on success; the field stays null
						// otherwise.
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.edit()
								.putString("pref_key", license)
								.apply();

					} else {
						showValidationFailed();
					}
				};
			}.execute(licensePath);
		}

		private void showValidationFailed() {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.license_validation_failed))
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create().show();
		}
		
		@TargetApi(23)
		private void checkAccountPermission() {
			if (MountUtils.hasMarshmallow()) {
				if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
					MountUtils.debugLog("Get accounts granted");
					handleAccounts(AccountManager.get(PurchasePremiumDialogActivity.this).getAccounts());
				} else {
					MountUtils.debugLog("Not granted");
					if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
						MountUtils.debugLog("show request?");
						showPermissionRationale(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissions(
										new String[] { Manifest.permission.GET_ACCOUNTS },
										1233);
							}
						});
					} else {
						//user clicked "never ask again"
						MountUtils.debugLog("user clicked 'never ask again'");
						handleAccounts(AccountManager.get(PurchasePremiumDialogActivity.this).getAccounts());
					}
				}
			} else {
				handleAccounts(AccountManager.get(PurchasePremiumDialogActivity.this).getAccounts());
			}
		}
		
		@Override
		public void onPurchaseFinished() {
			FolderpairActivity.showDebugMenu = true;
			new AlertDialog.Builder(PurchasePremiumDialogActivity.this)
					.setTitle(getString(R.string.after_purchase_dialog_title))
					.setMessage(
							getString(R.string.after_purchase_dialog_content))
					.setCancelable(false)
					.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create().show();
		}

		@TargetApi(23)
		public void licenseValidationClicked(View v) {
			if (MountUtils.hasMarshmallow()) {
				if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
					MountUtils.debugLog("granted?");
					validateLicense();
				} else if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
					MountUtils.debugLog("Not granted, and interested in dialog");
					showPermissionRationale(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermissions(
									new String[] { Manifest.permission.GET_ACCOUNTS },
									12334);
						}
					});
				} else {
					//user clicked "never ask again"
					MountUtils.debugLog("Not granted and not interested in dialog");
					new AlertDialog.Builder(this)
							.setCancelable(false)
							.setMessage(R.string.validate_not_possible)
							.setTitle(R.string.extsdcard_perm_title)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				}
			} else
				validateLicense();
		}

		public void noButtonClicked(View view) {
			finish();
		}

		/**
		 * Option 0 starts the billing flow for the premium item with request code 10101, and its
		 * result arrives in onActivityResult; an error dialog takes its place if billing setup
		 * failed. Option 1 goes to the account-based web purchase.
		 */
		public void okButtonClicked(View view) {
			try {
				new AlertDialog.Builder(this)
						.setItems(
								getResources().getStringArray(
										R.array.payment_options),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 0:
											if (billingReady) {
												billingHelper
														.launchPurchaseFlow(
																PurchasePremiumDialogActivity.this,
																"premium",
																10101,
																new PurchaseResultListener(
																		PurchasePremiumDialogActivity.this,
																		PurchasePremiumDialogActivity.this),
																"");
											} else {
												new AlertDialog.Builder(
														PurchasePremiumDialogActivity.this)
														.setMessage(
																getString(R.string.error_play_store))
														.setNeutralButton(
																R.string.ok,
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dialog.cancel();
																	}
																}).create()
														.show();
											}
											break;
										case 1:
											dialog.dismiss();
											checkAccountPermission();
											break;
										}

									}
								}).create().show();

			} catch(IllegalStateException e) {
				MountUtils.showMessageDialog(getString(R.string.ongoing_purchase_error), this);
				e.printStackTrace();
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			MountUtils.debugLog("this is onactivityresult");
			MountUtils.debugLog("request code = " + requestCode + " resltcode = "
					+ resultCode + " data=" + data);
			// The billing helper sees every result first; only results it does not consume reach
			// the superclass.
			if (!billingHelper.handleActivityResult(requestCode, resultCode,
					data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Optimistic default; the setup callback below may clear it.
			billingReady = true;

			setContentView(R.layout.dialog_playstore_purchase);
			okButton = (Button) findViewById(R.id.ok_button);

			licenseLayout = (LinearLayout) findViewById(R.id.license_layout);

			// The billing key is the stored payload XORed with a string resource
			String licenseKey = getString(R.string.apache_license);
			byte[] payload = new byte[BusyboxHelper.encodedPayload.length];

			// Each payload byte is paired with the character at the same index of the resource
			// string, so that string must be at least as long as the payload or charAt throws.
			for (int i = 0; i < BusyboxHelper.encodedPayload.length;++i) 
				payload[i] = (byte) (BusyboxHelper.encodedPayload[i] ^ licenseKey
						.charAt(i));

			billingHelper = new BillingHelper(this, new String(payload));
			billingHelper.setDebugLogging(false);

			billingHelper.startSetup(new BillingHelper.SetupListener() {

				@Override
				public void onSetupFinished(BillingResult result) {
					MountUtils.debugLog("Setup finished.");
					if (!result.isSuccess()) {
						billingReady = false;
					}
				}
			});

			// The Download location is checked second, so it wins when both files exist.
			File foundFile1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FolderMount_license.txt");
			if (foundFile1.exists()) {
				licensePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FolderMount_license.txt";
			}
			File foundFile2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/FolderMount_license.txt");
			if (foundFile2.exists()) {
				licensePath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/FolderMount_license.txt";
			}

			// With no file found, licensePath stays null and the license section keeps the
			// visibility the layout gives it.
			if (licensePath != null)
				licenseLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onDestroy() {
			billingHelper.dispose();
			super.onDestroy();
		}
		
		@SuppressWarnings("NewApi")
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Code 1233 comes from checkAccountPermission and code 12334 from
			// licenseValidationClicked. A denial reruns the matching entry method, which shows the
			// rationale again or takes its no-rationale branch.
			if (requestCode == 1233) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					handleAccounts(AccountManager.get(this).getAccounts());
				} else {
					checkAccountPermission();
				}
			} else if (requestCode == 12334) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					validateLicense();
				} else {
					licenseValidationClicked(null);
				}
			}
		}
	}
}
