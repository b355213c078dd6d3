/*
 * Lists the stored folder pairs and lets the user attach or detach them through BindMounter, and
 * add, edit or delete them. On resume it rebuilds the adapter from PairDao and, while a static
 * flag allows, shows RootCheckDialog. That dialog's background check leads to
 * continueAfterRootCheck, which starts billing setup and then either the storage-permission
 * request or the device setup steps directly. Mount results come back through a callback that
 * refreshes the list, and add or edit results return from FolderPairSettings in onActivityResult
 * with codes 1 and 2. The static fields instance, billingHelper, pairLimit and rootCheckPending
 * are shared by every instance, and the bottom bar and attach/detach-all menu items are swapped by
 * orientation and drawer state.
 */
package com.melrofen.fmount.folderpairs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.b.a.a_2;
import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.activities.FolderPairSettings;
import com.melrofen.fmount.backup.BackupManager2;
import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.custom.FolderPair;
import com.melrofen.fmount.custom.FolderPairAdapter;
import com.melrofen.fmount.error.BillingHelper;
import com.melrofen.fmount.error.BillingResult;
import com.melrofen.fmount.error.Inventory;
import com.melrofen.fmount.error.Purchase;
import com.melrofen.fmount.services.CopyService;
import com.melrofen.fmount.utils.BindMounter;
import com.melrofen.fmount.utils.BusyboxHelper;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.PermissionFixer;
import com.melrofen.fmount.utils.SdcardAccessChecker;
import com.melrofen.fmount.utils.StoragePathUpdater;
import com.melrofen.fmount.utils.SystemHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FolderPairFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FolderpairActivity.DrawerAware, SdcardAccessChecker.WriteCheckCallback {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static FolderPairFragment instance;
    RelativeLayout bottomBar;
    /**
     * True while the drawer overlay is shown; applyOrientation does nothing then, so the bottom
     * bar and menu items stay hidden until the drawer closes.
     */
    boolean overlayVisible = false;
    ImageView attachButton, detachButton;
    Handler mainHandler;
    ProgressDialog progressDialog;
    /**
     * Counts denied storage-permission requests for this fragment; the second denial shows an
     * explanation whose OK ends the process.
     */
    int permissionDenials;
    /**
     * Shared across instances. continueAfterRootCheck creates it only when showDebugMenu is false,
     * onActivityResult offers results to it first, and onDestroy disposes it and sets it to null.
     */
    public static BillingHelper billingHelper;
    ListView listView;
    List<FolderPair> pairs;
    FolderPairAdapter pairAdapter;
    PairDao pairStore;
    SharedPreferences preferences;
    /**
     * Number of pairs that may be added while showDebugMenu is false. It starts at 0, and onResume
     * ORs in 3, so it becomes 3 and stays 3 on every later resume because 3 | 3 = 3.
     */
    public static int pairLimit = 0;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the storage request from the
     * accounts request.
     */
    public static int writeStorageRequestCode = 33133;
    public static int getAccountsRequestCode = 33211;
    /**
     * Static, so the root check dialog appears at most once per process while checks succeed;
     * onResume clears it after showing the dialog, and a failed check sets it back to true so the
     * next resume shows the dialog again.
     */
    private static boolean rootCheckPending = true;
    /**
     * Receives the result of the inventory query that the billing setup listener in
     * continueAfterRootCheck starts.
     */
    BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            MountUtils.debugLog("Query inventory finished.");
            // If the query failed or the helper was already disposed, the last stored "pref_p"
            // value decides the flag instead.
            boolean b = result.isFailure() || billingHelper == null;
            if (b) {
                FolderpairActivity.showDebugMenu = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_p", false);
                if (FolderpairActivity.showDebugMenu) {
                    MountUtils.hideProMenuItem(optionsMenu);
                }
            } else {
                // "premium" is the same SKU that continueAfterRootCheck adds to the query.
                Purchase premiumPurchase = inventory.getPurchase("premium");
                if (premiumPurchase != null) {
                    // Only purchase state 0 sets the flag and stores true. Any other state stores
                    // false but leaves the in-memory flag unchanged.
                    if (premiumPurchase.getPurchaseState() == 0) {
                        FolderpairActivity.showDebugMenu = true;
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_p", true).apply();
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_p", false).apply();
                    }
                } else {
                    FolderpairActivity.showDebugMenu = false;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_p", false).apply();
                }
                // Once the flag is true, the options menu is handed to MountUtils.hideProMenuItem.
                if (FolderpairActivity.showDebugMenu) {
                    MountUtils.hideProMenuItem(optionsMenu);
                }
                MountUtils.debugLog("Initial inventory query finished; enabling main UI.");
            }
        }
    };
    RootCheckDialog rootCheckDialog;
    /**
     * Picks between runBind and runUnmount in attachOrDetach.
     */
    enum MountAction {ATTACH, DETACH}

    View.OnClickListener attachDetachClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Both bottom-bar buttons share this listener, and the view id chooses the action.
            if (v.getId() == R.id.attach_button || v.getId() == R.id.detach_button) {
                // While FolderpairActivity.copyInProgress is set, mounting is refused with a toast
                // rather than run.
                if (!FolderpairActivity.copyInProgress) {
                    attachOrDetach(v.getId() == R.id.attach_button ? MountAction.ATTACH : MountAction.DETACH);
                } else {
                    Toast.makeText(getActivity(), R.string.copy_in_progress, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * BindMounter calls this when a batch ends. It dismisses the progress dialog, which exists
     * only on API 17 and above, and then reloads the list so the new mount state is drawn.
     */
    BindMounter.MountCallback mountFinishedListener = new BindMounter.MountCallback() {
        @Override
        public void onFinished() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            refreshPairs();
        }
    };

    Menu optionsMenu;
    /**
     * In portrait the bottom bar is shown, but only when pairs exist, and the attach/detach-all
     * menu items are hidden; in landscape it is the reverse. optionsMenu or bottomBar may still be
     * null when this runs, and the catch turns that case into no change.
     */
    private void applyOrientation(int orientation) {
        try {
            if (!overlayVisible) {
                MountUtils.debugLog("orientation is changed");
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // With zero pairs the bar is left as it is; refreshPairs hides it in that
                    // case.
                    if (pairStore.count() > 0) {
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                    this.optionsMenu.findItem(R.id.menu_attach_all).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_detach_all).setVisible(false);
                } else {
                    this.bottomBar.setVisibility(View.GONE);
                    if (pairStore.count() > 0) {
                        this.optionsMenu.findItem(R.id.menu_attach_all).setVisible(true);
                        this.optionsMenu.findItem(R.id.menu_detach_all).setVisible(true);
                    }
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * A long press only names the button's action, with a toast and a vibration. Returning true
     * consumes the press, so no attach or detach follows it.
     */
    View.OnLongClickListener attachDetachLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.detach_button:
                    showToastAndVibrate(R.string.menu_detach_all, Toast.LENGTH_SHORT);
                    break;
                case R.id.attach_button:
                    showToastAndVibrate(R.string.menu_attach_all, Toast.LENGTH_SHORT);
                    break;
            }
            return true;
        }
    };

    /**
     * The dialog cannot be cancelled, so the user must tap OK, which runs the caller's listener:
     * either a new permission request or ending the process.
     */
    private void showExtSdPermissionDialog(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(R.string.extsdcard_perm_message)
                .setTitle(R.string.extsdcard_perm_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Gathers paths from the adapter's current items. For ATTACH, only pairs whose source is not
     * mounted are sent, together with their destinations; for DETACH, every source is sent.
     * Example: with three pairs, one already mounted, ATTACH sends two sources and two
     * destinations, while DETACH sends all three sources.
     */
    private void attachOrDetach(MountAction action) {
        List<String> srcArray = null;
        List<String> dstArray = null;
        List<FolderPair> pairs = pairAdapter.getItems();
        // With no pairs both lists stay null, and the null check after the loop skips all mount
        // work.
        if(pairs.size() != 0){
            srcArray = new ArrayList<>();
            dstArray = new ArrayList<>();
        }
        for (int i = 0; i < pairs.size(); i++) {
            if (!BindMounter.isMounted(getActivity(), pairs.get(i).getSrcPath()) && action == MountAction.ATTACH) {
                srcArray.add(pairs.get(i).getSrcPath());
                dstArray.add(pairs.get(i).getDstPath());
            } else if (action == MountAction.DETACH) {
                srcArray.add(pairs.get(i).getSrcPath());
            }
        }
        if (srcArray != null && srcArray.size() > 0) {
            switch (action) {
                case ATTACH:
                    // The progress dialog is shown only on API 17 and above; mountFinishedListener
                    // dismisses it when the batch finishes.
                    if (MountUtils.hasJellyBeanMr1()) {
                        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
                        progressDialog.setCancelable(false);
                    }
                    // The two arrays are parallel: index i of the sources belongs with index i of
                    // the destinations.
                    new BindMounter().runBind(srcArray.toArray(new String[srcArray.size()]), dstArray.toArray(new String[dstArray.size()]), getActivity(), mountFinishedListener, true);
                    break;
                case DETACH:
                    if (MountUtils.hasJellyBeanMr1()) {
                        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
                        progressDialog.setCancelable(false);
                    }
                    new BindMounter().runUnmount(srcArray.toArray(new String[srcArray.size()]), getActivity(), mountFinishedListener, true);
            }
        }
    }

    /**
     * Sets showDebugMenu from SystemHelper.verifyLicense applied to the stored "pref_key", which
     * defaults to an empty string when unset. It is static so that RootCheckDialog can call it
     * too.
     */
    private static void checkLicenseKey(Context context) {
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key", "");
        if (SystemHelper.verifyLicense(key, context)) {
            FolderpairActivity.showDebugMenu = true;
        } else {
            FolderpairActivity.showDebugMenu = false;
        }
    }

    public static FolderPairFragment getInstance() {
        return instance;
    }

    /**
     * Used only on API 23 and above; the setup steps then wait until the storage permission is
     * granted.
     */
    private void startSetup(){
        requestStoragePermission();
    }

    /**
     * The steps are called in this order, but several of them post delayed work or start threads,
     * so they can finish in a different order. Each step checks its own API level and device
     * conditions.
     */
    private void runSetupSteps(){
        checkFirstRunBackup();
        applySamsungWorkaround();
        runDelayedCheck();
        startWriteAccessCheck();
        applyHuaweiWorkaround();
        applyDeviceFix();
        applyMotorolaWorkaround();
    }


    /**
     * If the permission is already granted, setup runs at once. Otherwise it is requested, after
     * an explanation dialog when the system says a rationale should be shown, and the answer
     * arrives in onRequestPermissionsResult under writeStorageRequestCode.
     */
    @TargetApi(23)
    private void requestStoragePermission() {
        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            MountUtils.debugLog("External write granted");
            runSetupSteps();
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showExtSdPermissionDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, writeStorageRequestCode);
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, writeStorageRequestCode);
            }
        }
    }

    /**
     * "first_run" defaults to true and is set false on both paths, so this logic acts only once. A
     * backup restore is offered only on that first run and only when no pairs are stored yet; if
     * pairs already exist, the flag is just cleared.
     */
    private void checkFirstRunBackup(){
        if (pairStore.count() > 0 && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("first_run", true)) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("first_run", false).apply();
        } else {
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("first_run", true)) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("first_run", false).apply();
                final BackupManager2 backupManager = new BackupManager2(getActivity());
                if (backupManager.hasBackup()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.backup_found)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    backupManager.restore();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            }
        }
    }

    /**
     * Acts only on API 16 to 23 when Build.MANUFACTURER contains the checked name. On armeabi-v7a,
     * or on x86 with API 17 to 19, it runs checkSdcardfsPatch and starts VoldPatchTask when that
     * check calls back. Every other ABI falls into the empty branch; for example, x86 on API 21
     * does nothing.
     */
    private void applySamsungWorkaround(){
        boolean isSamsung = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung");
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (isSamsung) {
                if (!Build.CPU_ABI.equals("armeabi-v7a")) {
                    if (!Build.CPU_ABI.equals("x86") || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    } else {
                        // This handler is made on the calling thread and is kept for the task that
                        // runs later from the callback.
                        final Handler handler = new Handler();
                        new MountUtils().checkSdcardfsPatch(getActivity(), new Handler(), new BindMounter.MountCallback() {
                            @Override
                            public void onFinished() {
                                new MountUtils.VoldPatchTask(getActivity(), handler).execute();
                            }
                        });
                    }
                } else {
                    final Handler handler = new Handler();
                    new MountUtils().checkSdcardfsPatch(getActivity(), new Handler(), new BindMounter.MountCallback() {
                        @Override
                        public void onFinished() {
                            new MountUtils.VoldPatchTask(getActivity(), handler).execute();
                        }
                    });
                }
            }
        }
    }

    /**
     * Waits 1000 ms before StoragePathUpdater compares storage against the stored pairs.
     */
    private void runDelayedCheck(){
        final StoragePathUpdater updater = new StoragePathUpdater(getActivity(), new Handler(), pairStore);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updater.checkStorageChange();
            }
        }, 1000);
    }

    /**
     * On API 23 and above, SdcardAccessChecker runs on its own thread and reports to this fragment
     * through WriteCheckCallback. On API 19 to 22, a PermissionFixer thread starts after one
     * second. Older versions do nothing here.
     */
    private void startWriteAccessCheck(){
        if (MountUtils.hasMarshmallow()) {
            Thread monitoringThread = new Thread(new SdcardAccessChecker(getActivity(), this));
            monitoringThread.start();
        } else if (MountUtils.hasKitKat()) {
            final PermissionFixer fixer = new PermissionFixer(new Handler(), getActivity());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(fixer).start();
                }
            }, 1000);
        }
    }

    /**
     * Acts only on API 19 and above for a matching manufacturer: it runs a recovery check and
     * starts RecoveryPatchTask when that check calls back.
     */
    private void applyHuaweiWorkaround(){
        boolean isHuawei = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("huawei");
        if (MountUtils.hasKitKat() && isHuawei) {
            final Handler handler = new Handler();
            new MountUtils().checkHuaweiRecovery(getActivity(), new Handler(), new BindMounter.MountCallback() {
                @Override
                public void onFinished() {
                    new MountUtils.RecoveryPatchTask(getActivity(), handler).execute();
                }
            });
        }
    }

    /**
     * Acts only on API 21, 22 or 23 for a matching manufacturer: it runs a storage check and
     * starts BuildPropPatchTask once that check calls back.
     */
    private void applyMotorolaWorkaround(){
        boolean isMotorola = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("motorola");
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) && isMotorola) {
            final Handler handler = new Handler();
            new MountUtils().checkMotoEsdfs(getActivity(), new Handler(), new BindMounter.MountCallback() {
                @Override
                public void onFinished() {
                    new MountUtils.BuildPropPatchTask(getActivity(), handler).execute();
                }
            });
        }
    }

    /**
     * On API 21 and above, hands a new handler to a MountUtils version check.
     */
    private void applyDeviceFix(){
        if (MountUtils.hasLollipop()) {
            Handler handler = new Handler();
            new MountUtils().checkSuperSuVersion(getActivity(), handler);
        }
    }

    /**
     * Choosing a drawer item means the overlay is gone, so the flag is cleared and the orientation
     * layout is applied again.
     */
    @Override
    public void onDrawerItemSelected() {
        overlayVisible = false;
        applyOrientation(getResources().getConfiguration().orientation);
    }


    /**
     * Shows the toast and vibrates for 300 ms.
     */
    public void showToastAndVibrate(int resourceId, int length) {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        Toast.makeText(getActivity(), resourceId, length).show();
        v.vibrate(300);
    }
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; the list click handlers
     * use it to tell whether selection mode is active.
     */
    private ActionMode actionMode;
    @Override
    public void setDrawerState(DrawerState drawerState) {
        switch (drawerState) {
            case HIDE:
                overlayVisible = false;
                optionsMenu.findItem(R.id.menu_add).setVisible(true);
                applyOrientation(getResources().getConfiguration().orientation);
                break;
            case SHOW:
                overlayVisible = true;
                optionsMenu.findItem(R.id.menu_add).setVisible(false);
                optionsMenu.findItem(R.id.menu_attach_all).setVisible(false);
                optionsMenu.findItem(R.id.menu_detach_all).setVisible(false);
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                }
                if (actionMode != null) {
                    actionMode.finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request code 1909 is handled in onActivityResult, and only on API 23 and above.
     */
    public void openDocumentTree() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 1909);
    }

    @Override
    public void onAccessDenied() {
        // Posted to mainHandler so the dialog is built on the main thread, whichever thread
        // reports the denial.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new android.app.AlertDialog.Builder(getContext())
                        .setCancelable(false)
                        .setMessage(R.string.ext_sd_grant_message)
                        .setTitle(R.string.ext_sd_grant_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openDocumentTree();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Called by RootCheckDialog after a successful check. Billing is set up only while
     * showDebugMenu is false, and that setup is asynchronous, so the permission and setup steps
     * below start without waiting for it.
     */
    public void continueAfterRootCheck() {
        MountUtils.debugLog("After root check");
        if (optionsMenu != null) {
            if (FolderpairActivity.showDebugMenu) {
                MountUtils.hideProMenuItem(optionsMenu);
            }
        }
        if (!FolderpairActivity.showDebugMenu) {
            // the billing key is stored masked with the characters of a string resource
            String decoded = getString(R.string.apache_license);
            // Each payload byte is XORed with the character at the same index of the resource
            // string, so the string must be at least as long as the payload or charAt throws. The
            // cast keeps the low 8 bits of each result.
            byte[] encoded = new byte[BusyboxHelper.encodedPayload.length];
            for (int i = 0; i < BusyboxHelper.encodedPayload.length; i++) {
               encoded[i] = (byte) (BusyboxHelper.encodedPayload[i] ^ decoded.charAt(i));
            }
            // The String(byte[]) constructor decodes with the platform default charset.
            String corrected = new String(encoded);
            billingHelper = new BillingHelper(getActivity(), corrected);
            billingHelper.enableDebugLogging(false);
            // The listener either falls back to the stored "pref_p" value or, on success, queries
            // the inventory for "premium", whose result reaches inventoryListener.
            billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    MountUtils.debugLog("Setup finished.");
                    boolean b = !result.isSuccess() || billingHelper == null;
                    if (b) {
                        FolderpairActivity.showDebugMenu = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_p", false);
                        if (FolderpairActivity.showDebugMenu) {
                            MountUtils.hideProMenuItem(optionsMenu);
                        }
                    } else {
                        MountUtils.debugLog("Setup successful. Querying inventory.");
                        List<String> additionalSkuList = new ArrayList<>();
                        additionalSkuList.add("premium");
                        billingHelper.queryInventoryAsync(false, additionalSkuList,
                                inventoryListener);
                    }
                }
            });
        }
        // API 23 and above goes through the runtime storage permission first; older versions run
        // the setup steps directly.
        if(MountUtils.hasMarshmallow()){
            startSetup();
        }else{
            runSetupSteps();
        }
    }

    /**
     * Reloads every pair from pairStore each time and does nothing before onResume has created the
     * adapter. Each pair receives the current activity as its context. An empty store leaves the
     * adapter cleared, hides the bar and the menu items, and ends selection mode.
     */
    public void refreshPairs() {
        if (pairAdapter != null) {
            pairAdapter.clear();
            ArrayList<FolderPair> folderPairs = pairStore.getAllPairs();
            for (FolderPair p : folderPairs) {
                p.setContext(getActivity());
            }
            // clear() has already emptied the adapter, so the items are set only when there is
            // something to show.
            if (folderPairs.size() != 0) {
                pairAdapter.setItems(folderPairs);
                // Invalidating makes onPrepareActionMode recount the selection against the
                // reloaded items.
                if (actionMode != null) {
                    actionMode.invalidate();
                }
            }
            // This guard skips the visibility changes until the options menu has been inflated.
            if (optionsMenu != null && optionsMenu.findItem(R.id.menu_attach_all) != null) {
                if (folderPairs.size() == 0) {
                    bottomBar.setVisibility(View.GONE);
                    optionsMenu.findItem(R.id.menu_attach_all).setVisible(false);
                    optionsMenu.findItem(R.id.menu_detach_all).setVisible(false);
                } else {
                    // Portrait shows the bar directly; landscape goes through applyOrientation,
                    // which also shows the attach/detach-all items again.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        bottomBar.setVisibility(View.VISIBLE);
                    } else {
                        applyOrientation(getResources().getConfiguration().orientation);
                    }
                }
            }
            if (actionMode != null) {
                if (folderPairs.size() == 0) {
                    actionMode.finish();
                }
            }
        }
    }

    /**
     * Handles three kinds of result: the document-tree picker (1909, on API 23 and above), the
     * billing flow, and FolderPairSettings with request code 1 for add and 2 for edit.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (MountUtils.hasMarshmallow() && requestCode == 1909) {
            if (resultCode == Activity.RESULT_OK) {
                // The tree URI is saved under "sdcard_uri" and given persistable read and write
                // permission, and then the access checker runs again. A cancel also reruns the
                // checker, so a denial can be reported again and the grant dialog can reappear.
                Uri treeUri = data.getData();
                MountUtils.debugLog("The URI is: " + treeUri);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("sdcard_uri", treeUri.toString())
                        .apply();
                DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), treeUri);
                MountUtils.debugLog("new test: " + documentFile.listFiles().length);
                getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Thread monitoringThread = new Thread(new SdcardAccessChecker(getActivity(), this));
                monitoringThread.start();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Thread monitoringThread = new Thread(new SdcardAccessChecker(getActivity(), this));
                monitoringThread.start();
            }
        } else if ((billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) || billingHelper == null) {
            if (resultCode == Activity.RESULT_OK) {
                // These keys match the ones the edit intent in ActionModeCallback sets. Note that
                // name, src and dst use the "foldermount" prefix while exclude uses "fmount".
                String name = data.getStringExtra("com.melrofen.foldermount.name");
                String src = data.getStringExtra("com.melrofen.foldermount.src");
                String dst = data.getStringExtra("com.melrofen.foldermount.dst");
                boolean excludeScan = data.getBooleanExtra("com.melrofen.fmount.exclude", false);
                // After an add, the platform BackupManager is told the data changed and the list
                // is reloaded.
                if (requestCode == 1) {
                    this.pairStore.insertPair(name, src, dst, excludeScan);
                    BackupManager backupManager = new BackupManager(getActivity());
                    backupManager.dataChanged();
                    refreshPairs();
                } else if (requestCode == 2) {
                    // -1 is the default when no row id came back, and in that case no update
                    // happens.
                    long rowId = data.getLongExtra("com.melrofen.foldermount.index", -1);
                    if (rowId != -1) {
                        pairStore.updatePair(rowId, name, src, dst, excludeScan);
                        refreshPairs();
                        BackupManager backupManager = new BackupManager(getActivity());
                        backupManager.dataChanged();
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        applyOrientation(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The DAO is created here, opened in onResume and closed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mainHandler = new Handler();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.pairStore = new PairDao(getActivity());
        setHasOptionsMenu(true);
        // always show the overflow menu, even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(getActivity());
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {
        }
        instance = this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept so that applyOrientation, refreshPairs and setDrawerState can toggle
        // its items later.
        inflater.inflate(R.menu.fragment_folderpair, menu);
        this.optionsMenu = menu;
        applyOrientation(getResources().getConfiguration().orientation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_folderpair, container, false);
        this.bottomBar = (RelativeLayout) rootView.findViewById(R.id.bottom_bar);
        this.listView = (ListView) rootView.findViewById(R.id.list_view);
        this.attachButton = (ImageView) rootView.findViewById(R.id.attach_button);
        this.detachButton = (ImageView) rootView.findViewById(R.id.detach_button);
        // The ListView shows this view whenever the adapter holds no items.
        listView.setEmptyView(rootView.findViewById(R.id.empty_list_view));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.pairStore.close();
        instance = null;
        try {
            if (billingHelper != null) {
                billingHelper.dispose();
                billingHelper = null;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        if (actionMode != null) {
            pairAdapter.toggleSelected(position);
            actionMode.invalidate();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> l, View view, int position, long id) {
        boolean res = false;
        if (actionMode != null) {

        } else {
            pairAdapter.setSelected(position, true);
            ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            bottomBar.setVisibility(View.GONE);
            actionMode.invalidate();
            res = true;
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case R.id.menu_attach_all:
            case R.id.menu_detach_all:
                if (!FolderpairActivity.copyInProgress) {
                    attachOrDetach(item.getItemId() == R.id.menu_attach_all ? MountAction.ATTACH : MountAction.DETACH);
                } else {
                    Toast.makeText(getActivity(), R.string.copy_in_progress, Toast.LENGTH_LONG).show();
                }
                res = true;
                break;
            case R.id.menu_add:
                if (this.pairStore.count() >= pairLimit && !FolderpairActivity.showDebugMenu) {
                    MountUtils.showMessageDialog(getString(R.string.purchase_premium_pairs), getActivity());
                } else {
                    Intent intent = new Intent(getActivity(), FolderPairSettings.class);
                    startActivityForResult(intent, 1);
                }
                res = true;
                break;
            default:
                // Any other item goes to SystemHelper.handleMenuItem, and only when that returns
                // false does the superclass handle it.
                if (!SystemHelper.handleMenuItem(item.getItemId(), getActivity(), getActivity().getSupportFragmentManager(), getActivity())) {
                    res = super.onOptionsItemSelected(item);
                } else
                    res = true;
        }
        return res;
    }

    @Override
    public void onPause() {
        MountUtils.debugLog("on pause is called");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == writeStorageRequestCode){
            // An interrupted request delivers no results and counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runSetupSteps();
            } else {
                // Example: first denial gives a count of 1, so the request is made again; a second
                // denial gives 2, so the dialog is shown.
                permissionDenials++;
                if (permissionDenials == 2) {
                    showExtSdPermissionDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                } else {
                    requestStoragePermission();
                }
            }
        }else if(requestCode == getAccountsRequestCode){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLicenseKey(getActivity());
            } else {
                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setMessage(R.string.validate_not_possible)
                        .setTitle(R.string.extsdcard_perm_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onResume() {
        this.pairs = new ArrayList<>();
        this.pairAdapter = new FolderPairAdapter(getActivity(), pairs);
        listView.setAdapter(this.pairAdapter);
        if (MountUtils.hasLollipop()) {
            listView.setDrawSelectorOnTop(true);
        }
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        this.pairStore.open();
        MountUtils.restoreFolderPairs(getActivity(), this.preferences, pairStore);
        refreshPairs();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        if(rootCheckPending){
            // Cannot be cancelled, so the user can leave only through its own button or a
            // successful check.
            rootCheckDialog = RootCheckDialog.newInstance(this);
            rootCheckDialog.setCancelable(false);
            rootCheckDialog.show(fm, "fragment_root_checker");
            rootCheckPending = false;
        }
        attachButton.setOnLongClickListener(attachDetachLongClickListener);
        detachButton.setOnLongClickListener(attachDetachLongClickListener);

        attachButton.setOnClickListener(attachDetachClickListener);
        detachButton.setOnClickListener(attachDetachClickListener);
        pairLimit |= 3;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores one fixed entry so the saved bundle always holds at least one value before the
        // superclass adds its own state.
        bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(bundle);
    }

    /**
     * Runs its check in onStart on a worker thread and posts the outcome to uiHandler. On success
     * it calls back into the fragment that newInstance stored.
     */
    public static class RootCheckDialog extends DialogFragment {
        private ImageView statusImage;
        private Button actionButton;
        private RelativeLayout retryBar;
        private Handler uiHandler;
        private FolderPairFragment fragment;

        protected static final RootCheckDialog newInstance(FolderPairFragment fragment) {
            RootCheckDialog frag = new RootCheckDialog();
            frag.fragment = fragment;
            return frag;
        }

        @TargetApi(23)
        private void requestAccountsPermission() {
            if (getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                checkLicenseKey(getActivity());
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                    showAccountsPermissionDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, getAccountsRequestCode);
                        }
                    });
                }
            }
        }

        private void showAccountsPermissionDialog(DialogInterface.OnClickListener listener) {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setMessage(R.string.get_accounts_perm_message)
                    .setTitle(R.string.extsdcard_perm_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // uiHandler is created here, on the main thread, so the worker started in onStart can
            // post view changes to it.
            View view = inflater.inflate(R.layout.diag_root_check, container);
            this.statusImage = ((ImageView) view.findViewById(R.id.root_img));
            this.actionButton = ((Button) view.findViewById(R.id.button));
            this.retryBar = ((RelativeLayout) view.findViewById(R.id.bar));
            this.uiHandler = new Handler();
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            return view;
        }

        @Override
        public void onStart() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean isRooted = a_2.c();
                    if (isRooted && fragment != null){
                        try {
                            MountUtils.installBusybox(fragment.getActivity());
                        } catch (IOException ignored) {
                        }
                        String licenseKey = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_key", "");
                        if (!licenseKey.equals("")) {
                            if(MountUtils.hasMarshmallow()){
                                requestAccountsPermission();
                            }else{
                                checkLicenseKey(getActivity());
                            }
                        }
                    }
                    // Views are changed only inside this post, which runs on the main thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isRooted) {
                                statusImage.setImageResource(R.drawable.done);
                            } else {
                                statusImage.setImageResource(R.drawable.cancel_dark);
                            }
                            // On failure the static flag is reset, the retry bar appears and the
                            // button becomes Exit. The button opens a web search built from the
                            // how-to text, manufacturer and model, then finishes the activity.
                            if(!isRooted){
                                rootCheckPending = true;
                                retryBar.setVisibility(View.VISIBLE);
                                actionButton.setText(R.string.exit);
                                actionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String search = getResources().getString(R.string.how_to_root) + " " + Build.MANUFACTURER + " " + Build.MODEL;
                                        String url = "http://www.google.com/search?q=" + search.replace(" ", "+");
                                        Intent searchIntent = new Intent(Intent.ACTION_VIEW);
                                        searchIntent.setData(Uri.parse(url));
                                        startActivity(searchIntent);
                                        fragment.getActivity().finish();
                                    }
                                });
                            }else{
                                if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("samsung")) {
                                    MountUtils.probeMountTools();
                                }
                                // On success, after one second, the dialog is dismissed,
                                // continueAfterRootCheck starts the setup flow and the list is
                                // reloaded.
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getDialog() != null) {
                                            getDialog().dismiss();
                                        }
                                        fragment.continueAfterRootCheck();
                                        fragment.refreshPairs();
                                    }
                                }, 1000);
                            }
                        }
                    });
                }
            }).start();
            super.onStart();
        }
    }

    /**
     * Drives the selection action bar. selectedLabel is read through getString when the callback
     * is constructed, so it must be created while the fragment is attached.
     */
    public final class ActionModeCallback implements ActionMode.Callback {
        private String selectedLabel = getString(R.string.selected);

        /**
         * Copies in the reverse direction, from the pair's destination back to its source, through
         * CopyService, after the user confirms.
         */
        private void confirmMoveBack(final FolderPair pair) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(String.format(getString(R.string.move_back_question), pair.getName()))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent startCopy = new Intent(getActivity(), CopyService.class);
                            startCopy.putExtra("com.melrofen.fmount.src", pair.getDstPath());
                            startCopy.putExtra("com.melrofen.fmount.dst", pair.getSrcPath());
                            startCopy.putExtra("com.melrofen.fmount.name", pair.getName());
                            getActivity().startService(startCopy);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .create()
                    .show();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean res;
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Positions are captured when the item is tapped and used when the user
                    // confirms. The loop stops at the first mounted pair and shows a message;
                    // pairs visited before it are already deleted. For example, with three
                    // selected and the second one mounted, the first is deleted, the second shows
                    // the message and the third is left.
                    final Set<Integer> selected = pairAdapter.getSelectedPositions();
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.delete_verification)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    for (Integer pos : selected) {
                                        FolderPair pair = pairAdapter.getItem(pos);
                                        if (pair.isMounted()) {
                                            MountUtils.showMessageDialog(getString(R.string.please_unmount), getActivity());
                                            break;
                                        } else {
                                            pairStore.deletePair(pair);
                                            BackupManager backupManager = new BackupManager(getActivity());
                                            backupManager.dataChanged();
                                            // A non-empty destination leads to the offer to copy
                                            // its contents back to the source.
                                            if (!SystemHelper.isEmptyDir(getActivity(), pair.getDstPath())) {
                                                confirmMoveBack(pair);
                                            }
                                        }
                                    }
                                    // Both answers reload the list, which also ends selection mode
                                    // when no pairs remain.
                                    refreshPairs();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    refreshPairs();
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                    res = true;
                    break;
                case R.id.menu_edit:
                    // Only the first selected position is used; onPrepareActionMode shows edit
                    // only when exactly one row is selected.
                    Set<Integer> selectedSet = pairAdapter.getSelectedPositions();
                    Iterator<Integer> iterator = selectedSet.iterator();
                    if (iterator.hasNext()) {
                        Integer pos = iterator.next();
                        FolderPair pair = pairAdapter.getItem(pos);
                        Intent intent = new Intent(getActivity(), FolderPairSettings.class);
                        intent.putExtra("com.melrofen.foldermount.name", pair.getName());
                        intent.putExtra("com.melrofen.foldermount.src", pair.getSrcPath());
                        intent.putExtra("com.melrofen.foldermount.dst", pair.getDstPath());
                        // The row id travels as the "index" extra and comes back in
                        // onActivityResult under request code 2.
                        intent.putExtra("com.melrofen.foldermount.index", pair.getId());
                        intent.putExtra("com.melrofen.fmount.exclude", pair.isExcludeScan());
                        startActivityForResult(intent, 2);
                    }
                    res = true;
                    break;
                default:
                    res = false;
                    break;
            }
            return res;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Turns on selection in the adapter and publishes the mode so the click handlers and
            // refreshPairs can use it.
            pairAdapter.enableSelection();
            actionMode = mode;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection state and the shared reference, so later taps act as plain
            // clicks again.
            pairAdapter.disableSelection();
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.clear();
            int count = pairAdapter.getSelectedCount();
            mode.setTitle(count + " " + selectedLabel);
            switch (count) {
                case 0:
                    mode.finish();
                    break;
                case 1:
                    getActivity().getMenuInflater().inflate(R.menu.activity_folderpair_cab, menu);
                    break;
                default:
                    getActivity().getMenuInflater().inflate(R.menu.activity_folderpair_cab, menu);
                    menu.removeItem(R.id.menu_edit);
                    break;
            }
            return true;
        }
    }
}
