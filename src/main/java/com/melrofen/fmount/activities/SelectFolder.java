/*
 * Lets the user browse folders, starting from a path and a top folder passed in the launching
 * intent, and hands the chosen folder back as the activity result. Each move through openEntry
 * updates currentPath and rootMode, saves or marks a scroll position, and calls reloadFolder,
 * whose listing arrives in listCallback to rebuild the rows. When the static debug flag in
 * FolderpairActivity is set, a SizeScanner thread runs du on the shown folder and reports batches
 * through sizeCallback, which posts the row updates to the UI thread through uiHandler. Scan
 * results carry the identity hash of the items array they were started for, so results for a
 * listing the user has already left are dropped.
 */
package com.melrofen.fmount.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a_2;
import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.utils.BindMounter;
import com.melrofen.fmount.utils.BusyboxHelper;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SdcardAccessChecker;
import com.melrofen.fmount.utils.SystemHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class SelectFolder extends AppCompatActivity {
    /**
     * Paths whose size scan ran to completion; only the keys matter, and a key here stops
     * listCallback from starting another scan of that folder.
     */
    Map<String, String> scannedPaths;
    /**
     * Full row path to size text, kept across navigation so a folder visited again shows its sizes
     * at once; keys are the folder path plus "/" plus the row name, built the same way SizeScanner
     * builds its result paths.
     */
    LinkedHashMap<String, String> sizes;
    /**
     * The one size scan thread; a new scan or any navigation interrupts the previous one if it is
     * still running.
     */
    Thread thread;
    com.b.a.b.a shellCommand;
    Context context;
    Menu optionsMenu;
    /**
     * Scroll positions pushed when descending into a folder and popped when climbing back up, so
     * the list returns to where the user left it.
     */
    LinkedList<ScrollPosition> scrollStack;
    Handler uiHandler;
    ListView listView;
    ArrayAdapter<FolderItem> adapter;
    /**
     * Rows of the shown folder; a new array is made on each listing, and its identity hash tags
     * the size scan started for it.
     */
    private FolderItem[] items;
    private EditText pathEdit;
    /**
     * True while at the top folder; the Up row is then left out, so row 0 is a real folder.
     */
    private Boolean rootMode = false;
    private String currentPath = "/";
    /**
     * Highest folder the Up row can climb to.
     */
    private String rootPath = "/";
    /**
     * Set when climbing up so the next listing pops a saved scroll position; cleared whenever a
     * position is saved.
     */
    boolean restoringScroll = false;
    /**
     * Receives the folder names from the SystemHelper.ListFilesTask started in reloadFolder, then
     * rebuilds the rows, the adapter, the path field and, if enabled, the size scan.
     */
    SystemHelper.ListCallback listCallback = new SystemHelper.ListCallback() {

        @Override
        public void onResult(String[] result) {
            // Arrays.sort on objects is stable, so after the case-insensitive sort below, names
            // that differ only in case keep the case-sensitive order from this first pass.
            Arrays.sort(result);
            try {
                Arrays.sort(result, new Comparator<String>() {
                    public int compareNames(String s, String s2) {
                        return s.compareToIgnoreCase(s2);
                    }

                    @Override
                    public int compare(String a, String b) {
                        return compareNames(a, b);
                    }
                });
            } catch (ClassCastException cce) {

            }
            items = new FolderItem[result.length];
            for (int i = 0; i < result.length; i++) {
                String entry = result[i];
                items[i] = new FolderItem(entry, R.drawable.directory_icon);
            }
            // Outside rootMode an extra "Up" row goes at index 0, shifting each folder down by
            // one; openEntry treats index 0 as Up in the same case.
            if (!rootMode) {
                FolderItem[] tmp = new FolderItem[items.length + 1];
                for (int i = 0; i < items.length; i++) {
                    tmp[i + 1] = items[i];
                }
                tmp[0] = new FolderItem("Up", R.drawable.directory_up);
                // "N/A" makes getView leave the size line blank for this row.
                tmp[0].size = "N/A";
                MountUtils.debugLog("");
                items = tmp;
            }
            // The two-line layout carries the size text in text2 and is used only with the debug
            // flag set.
            int layoutId;
            if (FolderpairActivity.showDebugMenu) {
                layoutId = R.layout.custom__simple_list_item_2;
            } else {
                layoutId = R.layout.custom__simple_list_item_1;
            }
            adapter = new ArrayAdapter<FolderItem>(context, layoutId, android.R.id.text1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (position < items.length) {
                        TextView tv_path = (TextView) view.findViewById(android.R.id.text1);
                        if (FolderpairActivity.showDebugMenu) {
                            TextView tv_size = (TextView) view.findViewById(android.R.id.text2);

                            String size = "";
                            // A size from the sizes map wins over the one stored on the row; with
                            // neither, the row shows the calculating text until a scan result
                            // arrives.
                            if (items[position].size != null || sizes.containsKey(currentPath + "/" + items[position].name)) {
                                if (sizes.containsKey(currentPath + "/" + items[position].name))
                                    size = sizes.get(currentPath + "/" + items[position].name);
                                else
                                    size = items[position].size + "";
                            } else {
                                size = getString(R.string.calculating);
                            }
                            if (size.equals("N/A"))
                                tv_size.setText("");
                            else
                                tv_size.setText(getString(R.string.size) + " " + size);
                            // Converts 20 dp to pixels, rounding to nearest: at density 2.0 that
                            // is 40.5, cast to 40.
                            tv_size.setPadding((int) (20 * getContext().getResources().getDisplayMetrics().density + 0.5f), 0, 0, 0);
                        }
                        // Icon to the left of the name, with 5 dp of padding converted to pixels
                        // the same way as the size padding.
                        tv_path.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0);
                        tv_path.setCompoundDrawablePadding((int) (5 * getContext().getResources().getDisplayMetrics().density + 0.5f));
                    }
                    return view;
                }
            };

            listView.setAdapter(adapter);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();


            // Scans only folders not yet fully scanned; the tag is the identity hash of the
            // current items array, so results of a scan started for an older listing fail the hash
            // checks in sizeCallback.
            if (FolderpairActivity.showDebugMenu && !scannedPaths.containsKey(currentPath)) {
                if (thread != null && thread.isAlive())
                    thread.interrupt();
                thread = new Thread(new SizeScanner(sizeCallback, currentPath, items.hashCode()));
                thread.start();
            }

            String path = currentPath;
            // The cursor goes to the end of the shown path.
            pathEdit.setText(path);
            pathEdit.setSelection(path.length());

            // Only a climb up sets restoringScroll; with an empty stack the list just stays at the
            // top.
            if (restoringScroll && scrollStack.isEmpty() == false) {
                ScrollPosition ps = scrollStack.pop();
                if (ps != null)
                    listView.setSelectionFromTop(ps.position, ps.offset);
            }
        }
    };
    /**
     * Called from the SizeScanner thread; each method posts its row updates to uiHandler, so
     * items, sizes and the adapter are only changed on the UI thread.
     */
    SizeListener sizeCallback = new SizeListener() {
        @Override
        public void onSizesReady(ArrayList<FolderSize> results) {
            if (items != null) {
                // A copy is posted because the scanner clears its list right after this call
                // returns.
                final ArrayList<FolderSize> fSizes = (ArrayList<FolderSize>) results.clone();
                // A batch from a scan started for a different items array is skipped; the scanner
                // only calls with a non-empty list, so get(0) has an element.
                if (results.get(0).hash == items.hashCode())
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean sizeSet = false;

                            if (items != null && adapter != null) {
                                for (int i = 0; i < fSizes.size(); i++) {
                                    sizeSet = false;
                                    String fPath = fSizes.get(i).path;
                                    String fSize = fSizes.get(i).size;
                                    for (int j = 0; j < items.length; j++) {
                                        String itemPath = currentPath + "/" + items[j].name;
                                        // A path already in sizes skips the row match, so sizeSet
                                        // stays false and the put below replaces its old value
                                        // with this one.
                                        if (!sizes.containsKey(itemPath)) {
                                            if (itemPath.equals(fPath)) {
                                                items[j].size = fSize;
                                                sizes.put(itemPath, fSize);

                                                sizeSet = true;
                                                break;
                                            }
                                        }
                                    }
                                    // A result that matches no row is still kept in sizes.
                                    if (sizeSet == false) {
                                        sizes.put(fPath, fSize);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
            }
        }

        @Override
        public void onSizeScanned(final String path, final int hash) {
            // Recorded before the path check, so even a scan of a folder the user has left is not
            // repeated when they come back.
            scannedPaths.put(path, "");
            if (path == currentPath) {
                final ArrayList<FolderSize> tmpSizes = new ArrayList<>();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only if the list is still the one the scan was started for.
                        if (items != null && items.length > 0 && items.hashCode() == hash)
                            for (int i = 0; i < items.length; i++) {

                                //Check each entry if its present in the sizes. Otherwise assume its actually the same folder as the one in path
                                if (!sizes.containsKey(path + "/" + items[i].name) && (rootMode || !rootMode && i > 0)) {

                                    // du is run with -x, which skips subfolders on another
                                    // filesystem, so a row still without a size after the scan
                                    // gets the mounted label; outside rootMode row 0 is the Up row
                                    // and is skipped.
                                    FolderSize fs = new FolderSize();
                                    fs.path = path + "/" + items[i].name;
                                    fs.size = getString(R.string.mounted);
                                    fs.hash = hash;
                                    tmpSizes.add(fs);
                                }
                            }


                        // Goes through onSizesReady so these labels pass the same hash check and
                        // row matching as real sizes.
                        if (tmpSizes.size() > 0) {
                            onSizesReady(tmpSizes);
                        }
                    }
                });
            }
        }
    };
    private Waiter waiter = new Waiter();

    /**
     * Reloads the current folder
     */
    private void reloadFolder() {
        // An empty path is listed as the filesystem root.
        if (currentPath.equals(""))
            currentPath = "/";

        // The listing uses the path BindMounter.resolveInternalPath gives, while currentPath stays
        // the path the user sees and gets back.
        new SystemHelper.ListFilesTask(this, listCallback, BindMounter.resolveInternalPath(this, currentPath), false).execute();
    }

    /**
     * Used to enter one of the items of the list
     *
     * @param which The item index
     */
    private void openEntry(int which, boolean firstRun) {
        // Any running size scan belongs to the folder being left, so it is stopped first.
        if (thread != null && thread.isAlive())
            thread.interrupt();

        // On first run no row is entered; entry is empty, so newFolder is currentPath itself and
        // the start folder is listed.
        String entry = firstRun ? "" : items[which].name;
        String newFolder;
        // Avoids a double slash: from "/" entering "sys" gives "/sys", and from "/sdcard" entering
        // "Music" gives "/sdcard/Music".
        if (currentPath.charAt(currentPath.length() - 1) == '/') {
            newFolder = currentPath + entry;
        } else {
            if (entry.equals(""))
                newFolder = currentPath;
            else
                newFolder = currentPath + "/" + entry;
        }

        //Check if going up and not in rootMode
        if (which == 0 && rootMode == false && !firstRun) {
            // Cuts at the last slash: "/sdcard/Music" becomes "/sdcard", and "/sdcard" becomes "",
            // which the next line turns into "/".
            String newPath = currentPath.substring(0, currentPath.lastIndexOf('/'));

            currentPath = newPath.equals("") ? "/" : newPath;
            // Reaching the top folder hides the Up row from the next listing.
            if (currentPath.equals(rootPath))
                rootMode = true;

            restoringScroll = true;
        } else {
            MountUtils.debugLog("CLICKED");
            // First run keeps the rootMode chosen by the caller; entering any row leaves the top
            // folder.
            if (!firstRun)
                rootMode = false;
            currentPath = newFolder;
            // Saved before reloading, while the list still shows the folder being left.
            saveScrollPosition();
        }

        reloadFolder();
    }

    /**
     * Wraps the text in single quotes for the shell and turns each embedded quote into '\''
     * (close, escaped quote, reopen), so it's becomes 'it'\''s'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Pushes the current scroll spot for the matching pop in listCallback after a climb up;
     * restoringScroll is cleared so the next listing does not pop it.
     */
    private void saveScrollPosition() {
        restoringScroll = false;
        View v = listView.getChildAt(0);
        ScrollPosition ps = new ScrollPosition();
        // The offset is the top pixel of the first visible child, negative when it is partly
        // scrolled off and 0 for an empty list; setSelectionFromTop takes the same pair back.
        ps.offset = (v == null) ? 0 : v.getTop();
        ps.position = listView.getFirstVisiblePosition();
        scrollStack.push(ps);
    }

    /**
     * Used to create a new folder
     *
     * @param folderName Name of the new folder
     */
    protected void makeFolder(String folderName) {
        File newFolder = new File(currentPath + "/" + folderName);
        boolean success;
        String[] storageRoots = SystemHelper.getStorageRoots(this, false);
        // On Android 6 and later, a folder inside the first storage root from
        // SystemHelper.getStorageRoots is created through SdcardAccessChecker instead of File; a
        // root of "/" is excluded, since it would match every path.
        if (MountUtils.hasMarshmallow() && storageRoots.length > 0 && !storageRoots[0].equals("/") && currentPath.contains(storageRoots[0])) {
            SdcardAccessChecker checker = new SdcardAccessChecker(this, null);
            success = checker.getDocumentFile(newFolder, true, false) != null;
        } else {
            // mkdir creates one level only and returns false if the folder already exists or its
            // parent is missing.
            success = newFolder.mkdir();

        }
        if (success) {
            Toast.makeText(this, R.string.mkdir_success, Toast.LENGTH_SHORT).show();
            // Forgetting the parent's scan makes its sizes be scanned again on the way back up,
            // now including the new folder.
            if (scannedPaths.containsKey(currentPath)) {
                scannedPaths.remove(currentPath);
            }
            // Then opens the new folder as if it were entered from the list, saving the scroll
            // spot for the climb back.
            currentPath = currentPath + "/" + folderName;
            saveScrollPosition();
            rootMode = false;

            reloadFolder();
        } else {
            Toast.makeText(this, R.string.mkdir_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);

        // Created on the UI thread, so runnables the scan thread posts through it run there.
        uiHandler = new Handler();

        listView = (ListView) findViewById(R.id.list_view);
        pathEdit = (EditText) findViewById(R.id.edit_path);
        context = this;
        // Only touched on the UI thread, unlike scannedPaths below.
        sizes = new LinkedHashMap<>();
        // The scan thread marks paths as scanned while the UI thread reads and removes them.
        scannedPaths = Collections.synchronizedMap(new LinkedHashMap<String, String>());
        scrollStack = new LinkedList<>();

        /* Set our custom toolbar as the main action bar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitleTextColor(0xffffffff);
        setSupportActionBar(toolbar);
        /* show the back button */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both values come from the launching intent's extras; the path key is the same one the OK
        // item uses to return the choice.
        rootPath = getIntent().getExtras().getString("com.melrofen.foldermount.rootpath");
        String path = getIntent().getExtras().getString("com.melrofen.foldermount.path");

        //If a root path is passed and the path is not "" or null and doesnt contain the root, fallback to root "/";
        if (path != null && !path.contains(rootPath) && !path.equals("")) {
            // A start path outside the given top folder makes "/" the top so the user can still
            // climb; the test is a substring match. E.g. top "/storage/emulated/0" with path
            // "/data/app" gives top "/" and rootMode false.
            rootPath = "/";
        } else if (path == null) {
            path = "";
        } else if (path.equals("")) {
            // An empty path starts at the top folder.
            path = rootPath;
        }

        //Check if in rootmode
        if (path.equals(rootPath)) {
            rootMode = true;
        } else {
            rootMode = false;
        }

        currentPath = path;
        MountUtils.debugLog("path is: " + path);

        // A folder found neither by the root check nor by File.exists is reported and not listed;
        // the click listener is still set.
        if (!SystemHelper.isDirectoryAsRoot(this, currentPath) && !new File(currentPath).exists()) {
            Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
        } else {
            openEntry(0, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position maps straight to items, including the Up row at 0 outside rootMode.
                openEntry(position, false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_select_folder, menu);
        if (FolderpairActivity.showDebugMenu) MountUtils.hideProMenuItem(menu);
        // Kept so onResume can repeat the same hiding once the menu exists.
        optionsMenu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        // Interrupting the scan makes its waitFor throw, which ends the scan without reporting to
        // sizeCallback.
        if (thread != null && thread.isAlive())
            thread.interrupt();
        try {
            // The first call is skipped while FolderpairActivity.copyInProgress is set; the second
            // always runs.
            if (!FolderpairActivity.copyInProgress) {
                a_2.a();
            }
            a_2.b();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back returns no path.
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            case R.id.menu_ok:
                Intent intent = new Intent();
                // Returns the path as shown, not the one resolved by BindMounter.
                intent.putExtra("com.melrofen.foldermount.path", currentPath);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            case R.id.menu_mkdir:
                DialogFragment newFragment = MkdirDialog.newInstance(this);
                newFragment.show(getSupportFragmentManager(), "dialog");
                return true;
            case R.id.menu_root_path:
                final LayoutInflater inflater = LayoutInflater.from(this);
                final View dontAskCheckbox = inflater.inflate(R.layout.alertdialog_checkbox, null);
                final CheckBox skipCheck = (CheckBox) dontAskCheckbox.findViewById(R.id.skip);


                // Once the don't-ask preference is stored, the switch to "/" happens without the
                // warning.
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_root_path_warning", false)) {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setView(dontAskCheckbox)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.root_path_warning)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resets the top to "/" and lists it; the old scroll stack
                                    // refers to folders of the old view, so it is dropped.
                                    rootPath = "/";
                                    currentPath = "/";
                                    scrollStack = new LinkedList<>();
                                    openEntry(0, true);

                                    // The don't-ask choice is stored whichever button is pressed.
                                    if (skipCheck.isChecked()) {
                                        PreferenceManager.getDefaultSharedPreferences(SelectFolder.this).edit()
                                                .putBoolean("pref_root_path_warning", true)
                                                .apply();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (skipCheck.isChecked()) {
                                        PreferenceManager.getDefaultSharedPreferences(SelectFolder.this).edit()
                                                .putBoolean("pref_root_path_warning", true)
                                                .apply();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                } else {
                    rootPath = "/";
                    currentPath = "/";
                    scrollStack = new LinkedList<>();
                    openEntry(0, true);
                }
                return true;
            default:
                // Other items go to SystemHelper.handleMenuItem, and to the superclass only when
                // it returns false.
                if (!SystemHelper.handleMenuItem(item.getItemId(), this, getSupportFragmentManager(), this))
                    return super.onOptionsItemSelected(item);
                else return true;
        }
    }

    @Override
    protected void onResume() {
        // optionsMenu is null until onCreateOptionsMenu has run, so the first resume skips this.
        if (optionsMenu != null && FolderpairActivity.showDebugMenu)
            MountUtils.hideProMenuItem(optionsMenu);
        super.onResume();
    }

    public static final class MkdirDialog extends DialogFragment {
        SelectFolder activity;

        /**
         * Holds the activity for onCreateDialog, which replaces it with getActivity().
         */
        protected static final DialogFragment newInstance(SelectFolder activity) {
            MkdirDialog f = new MkdirDialog();
            f.activity = activity;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A fragment the system recreates gets its new activity here.
            activity = (SelectFolder) getActivity();
            final LayoutInflater inflater = LayoutInflater.from(activity);
            final View textEntryView = inflater.inflate(R.layout.alert_dialog_text_entry, null);
            final EditText editor = (EditText) textEntryView.findViewById(R.id.list_edit);
            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.mkdir_dialog_title)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The name is passed to makeFolder as typed, with no checks here.
                            activity.makeFolder(editor.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
        }
    }

    /**
     * A row of the list; size stays null until a scan result arrives or, for the Up row, "N/A" is
     * set.
     */
    private class FolderItem {
        public String name;
        public int iconRes;
        public String size;

        public FolderItem(String _name, Integer _iconRes) {
            name = _name;
            iconRes = _iconRes;
            size = null;
        }

        @Override
        public String toString() {
            // ArrayAdapter writes this into text1, so the row shows the bare name.
            return name;
        }
    }

    /**
     * First visible row index and its pixel offset from the top, as saved by saveScrollPosition.
     */
    private class ScrollPosition {
        public int position;
        public int offset;
    }

    /**
     * Both methods are called on the SizeScanner thread.
     */
    public interface SizeListener {
        void onSizesReady(ArrayList<FolderSize> results);

        void onSizeScanned(String path, int hash);
    }

    /**
     * One size result: full path, size text from du or a label, and the identity hash of the items
     * array the scan was started for.
     */
    class FolderSize {
        String path;
        String size;
        int hash;
    }

    /**
     * Measures the subfolders of one folder with du and passes the results to the listener in
     * batches.
     */
    private class SizeScanner implements Runnable {
        SizeListener listener;
        String path;
        int hash;

        public SizeScanner(SizeListener listener, String path, int hash) {
            this.listener = listener;
            this.path = path;
            this.hash = hash;
        }

        @Override
        public void run() {
            final String path = this.path;
            final int hash = this.hash;
            // Shared between the output callback and this loop; set once the closing echo line
            // arrives.
            class ScanState {
                boolean done;
            }
            final ScanState scanState = new ScanState();
            // Results collected since the last publish; the output callback adds to it under its
            // own lock.
            final ArrayList<FolderSize> tmpSizes = new ArrayList<>();

            //run the script for getting the dir sizes, callback for getting each output line
            MountUtils.debugLog("populate size started2: " + Thread.currentThread().getId());
            // du -xh -d 1 gives human-readable sizes one level down, staying on one filesystem;
            // the path ends in "/." so du's total line also ends in "/.", its name comes out as
            // "." and is dropped, and the trailing echo prints 1 as an end marker.
            shellCommand = new com.b.a.b.a(0, BusyboxHelper.runBusybox(getApplicationContext(), "du -xh -d 1 " + shellQuote(BindMounter.resolveInternalPath(getApplicationContext(), path) + "/.") + ";echo 1")) {
                @Override
                public void a(int id, String line) {
                    String name = "";
                    String size = "";
                    // Lines with a nonzero id, blank lines, "." and "..", and missing-file errors
                    // are ignored; "1" is the echo marker, which ends the scan and wakes the
                    // waiting loop.
                    if (id != 0 || line.equals("") || line.equals(".") || line.equals("..") || line.contains("No such file or") || line.equals("1")) {
                        if (line.equals("1")) {
                            scanState.done = true;
                            waiter.notifyWaiter();
                        }
                    } else {
                        if (line.contains("/")) {
                            // A line such as "4.0K /sdcard/Music/./Foo" yields name "Foo" after
                            // the last slash and size "4.0K" as the first whitespace-separated
                            // token.
                            name = line.substring(line.lastIndexOf('/') + 1);
                            size = line.split("\\s+")[0];
                        } else {
                            // A line without a slash keeps its whole text as the name, with an
                            // empty size.
                            name = line;
                        }
                        if (!name.equals(".")) {
                            FolderSize fSize = new FolderSize();
                            fSize.path = path + "/" + name;
                            fSize.size = size;
                            fSize.hash = hash;
                            synchronized (tmpSizes) {
                                tmpSizes.add(fSize);
                            }
                        }
                    }
                }
            };
            try {
                a_2.b("su").a(shellCommand);

                long lastScanned = System.currentTimeMillis();
                //Run while not all tasks are done or when we have results to publish
                while (scanState.done == false || tmpSizes.size() > 0) {
                    // The wait ends early when the marker arrives and otherwise after 300 ms, so a
                    // notify sent before the wait began costs at most one timeout.
                    waiter.waitFor(300);
                    //Publish collected results once 300ms have passed since the last publish or the task is completed

                    if ((System.currentTimeMillis() - lastScanned < 300 && !scanState.done) || tmpSizes.size() <= 0)
                        continue;
                    // Batching means fast du output reaches the UI in a few posts rather than one
                    // per line.
                    lastScanned = System.currentTimeMillis();
                    // The listener clones the list before posting to the UI thread. Both the clone
                    // and the clear hold the lock the output callback adds under, so no result
                    // is added between them and lost.
                    synchronized (tmpSizes) {
                        listener.onSizesReady(tmpSizes);
                        tmpSizes.clear();
                    }
                }
                MountUtils.debugLog("populate sizes finished2: " + Thread.currentThread().getId());
                // Reached only after the marker and the last batch; an interrupt or shell error
                // goes to the catch blocks instead, so the folder stays out of scannedPaths and is
                // scanned again on the next visit.
                listener.onSizeScanned(path, hash);
            } catch (InterruptedException e) {
                try {
                    com.b.a.b.c.b();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                MountUtils.debugLog(e.toString());
            } catch (IOException e) {
                MountUtils.debugLog(e.toString());
            } catch (TimeoutException e) {
                MountUtils.debugLog(e.toString());
            } catch (com.b.a.a.a e) {
                MountUtils.debugLog(e.toString());
            }
        }
    }

    /**
     * Lets the scan loop sleep between batches and be woken by the output callback; both methods
     * lock the Waiter itself, as wait and notify require.
     */
    public class Waiter {
        public void notifyWaiter() {
            synchronized (this) {
                // Wakes at most one waiting thread; with nobody waiting the signal is lost, which
                // the timed wait covers.
                notify();
            }
        }

        public void waitFor(long ms) throws InterruptedException {
            synchronized (this) {
                wait(ms);
            }
        }
    }
}
