/*
 * Lists the user-installed apps ranked by how much space their folders under Android/data and
 * Android/obb take, and opens a detail screen for a tapped app. A LoadAppsTask gathers labels and
 * icons from the PackageManager, runs du over both folders, merges the per-package sizes, sorts
 * the apps and hands them to an AppListAdapter, while progress steps drive the status text under
 * the spinner. A load starts when the view is created, from the refresh menu item, and when the
 * detail screen asks for one, with loadTask keeping two loads from running at once.
 * folderPairPaths is refreshed in onStart and lets a tap report which of the app's folders already
 * are folder-pair sources.
 */
package com.melrofen.fmount.folderpairs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.activities.AppAnalysisDetails;
import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.custom.FolderPair;
import com.melrofen.fmount.utils.BindMounter;
import com.melrofen.fmount.utils.BusyboxHelper;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AboutFragment extends Fragment implements FolderpairActivity.DrawerAware {

    ListView listView;
    /**
     * The running load, or null once its results are shown; refresh and onActivityResult start a
     * new load only when this is null or cancelled.
     */
    LoadAppsTask loadTask;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
     * toggle of the refresh item checks it first.
     */
    Menu menu;
    TextView progressText;
    ProgressBar progressBar;
    RelativeLayout emptyView;
    PairDao database;
    /**
     * Source paths of all stored folder pairs, rebuilt by onDrawerItemSelected; it must be filled
     * before a row is tapped, and onStart fills it.
     */
    String[] folderPairPaths;

    /**
     * Request code for the detail screen; onActivityResult reacts only to results that carry this
     * value.
     */
    private static int requestCode = 1;

    /**
     * Phases sent from the background thread to onProgressUpdate; updateProgress maps each one to
     * a status text.
     */
    enum ProgressStep {
        POPULATE, READ_SIZE1, READ_SIZE2, READ_SIZE3, FINISH
    }

    /**
     * Backs the list with a fixed snapshot of AppInfo rows in the order given, so a row's position
     * is also its rank.
     */
    public class AppListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private ArrayList<AppInfo> apps;

        public AppListAdapter(Context context, ArrayList<AppInfo> apps) {
            inflater = LayoutInflater.from(context);
            this.apps = apps;
        }

        public AppInfo getApp(int position) {
            return apps.get(position);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return getApp(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position itself as the id; any index outside 0..count-1 maps to 0.
            return (position < getCount() && position >= 0) ? position : 0;
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(int position, View view, ViewGroup parent) {
            AppInfo app = getApp(position);
            // A recycled row is reused as is; only a missing row is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.row_app_analyzer, null);
            }
            ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
            TextView name = (TextView) view.findViewById(R.id.app_name);
            TextView num = (TextView) view.findViewById(R.id.number);
            TextView size = (TextView) view.findViewById(R.id.total_size);

            // A null icon, left by an out-of-memory failure while loading, clears the icon a
            // recycled row still shows; before Jelly Bean the older setBackgroundDrawable call is
            // used.
            if (app.icon != null) {
                if (!MountUtils.hasJellyBean()) {
                    icon.setBackgroundDrawable(app.icon);
                } else {
                    icon.setBackground(app.icon);
                }
            } else {
                icon.setBackgroundDrawable(null);
            }

            name.setText(app.appName);
            // Rank is one-based, so position 0 shows #1.
            num.setText("#" + (position + 1));
            // Shows the sum of the three size fields, the same total the sort uses.
            size.setText(SystemHelper.formatSize(app.dataSize
                    + app.externalSize + app.obbSize));

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    /**
     * Opens AppAnalysisDetails with the tapped app's sizes and pair count, plus whether its data
     * and obb folders on primary external storage exactly equal a folder-pair source path. The
     * result comes back through onActivityResult.
     */
    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppInfo app = ((AppListAdapter) listView.getAdapter())
                    .getApp(position);
            Intent intent = new Intent(getActivity(), AppAnalysisDetails.class);
            intent.putExtra("app_name", app.appName);
            intent.putExtra("data_size", app.dataSize);
            intent.putExtra("obb_size", app.obbSize);
            intent.putExtra("package_name", app.packageName);
            intent.putExtra("data_exists", isFolderPair(Environment.getExternalStorageDirectory()
                    + "/Android/data/" + app.packageName));
            intent.putExtra("obb_exists", isFolderPair(Environment.getExternalStorageDirectory()
                    + "/Android/obb/" + app.packageName));
            intent.putExtra("number_pairs", folderPairPaths.length);
            startActivityForResult(intent, requestCode);
        }
    };

    /**
     * One row's data; each size field stays 0 when du reports no folder for the package.
     */
    private class AppInfo {
        String packageName;
        String appName;
        Drawable icon;
        int dataSize;
        int obbSize;
        int externalSize;
    }

    /**
     * Runs the app scan and size measurement off the UI thread; onPreExecute and onPostExecute
     * switch between the progress view and the list and hide the refresh item in between.
     */
    private class LoadAppsTask extends AsyncTask<Void, ProgressStep, ArrayList<AppInfo>> {
        /**
         * The application context, taken in onPreExecute, which the background work uses: the
         * fragment may be detached from its activity before that work ends.
         */
        Context context;

        /**
         * Runs du one level deep on path/. and maps each child folder name to its size, with root
         * if asked. Each output line is a size, whitespace and a path, and the line for path/.
         * itself is the folder total, which is skipped. Example: "2048
         * /x/Android/data/./com.example.app" splits into two tokens and yields com.example.app ->
         * 2048. Lines with more tokens, such as paths with spaces, or with a size that is not an
         * integer are dropped.
         */
        private HashMap<String, Integer> measureSizes(String path, boolean withRoot) {
            HashMap<String, Integer> result = new HashMap<>();
            String cmd = BusyboxHelper.runBusybox(context, "du -x -d 1 \"" + path + "/.\"");
            String[] lines = SystemHelper.runCommandsWithTimeout(withRoot, 60000, new String[] {
                    cmd
            });
            for (String s : lines) {
                String[] fields = s.split("\\s+");
                if (fields.length == 2 && !fields[1].endsWith("/.")) {
                    try {
                        int size = Integer.parseInt(fields[0]);
                        String name = fields[1];
                        // Keeps only the last path segment, the folder name, which is matched
                        // against package names later.
                        name = name.substring(name.lastIndexOf('/') + 1);
                        result.put(name, size);
                    } catch (Exception e) {
                    }
                }
            }
            return result;
        }

        /**
         * Holds the background thread for one second after FINISH is published, so that status
         * stays on screen before the list replaces it; an interruption just ends the wait early.
         */
        private void pauseBriefly() {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }

        /**
         * Adds every installed app without FLAG_SYSTEM to apps, with its label and a 35dp icon. An
         * app whose icon lookup throws NameNotFoundException is left out entirely, while an
         * out-of-memory error while building the icon keeps the app with a null icon.
         */
        private void collectInstalledApps(ArrayList<AppInfo> apps) {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm
                    .getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo appInfo : packages) {
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    try {
                        AppInfo info = new AppInfo();
                        info.appName = appInfo.loadLabel(pm).toString();
                        info.packageName = appInfo.packageName;

                        try {
                            Drawable drawable = pm.getApplicationIcon(info.packageName);
                            Bitmap bitmap;

                            // From Lollipop on, only plain bitmap icons are cast directly, and any
                            // other drawable (vector, adaptive, layered, state list) is drawn into
                            // a new ARGB_8888 bitmap at its intrinsic size. Before Lollipop every
                            // icon takes the drawing path.
                            if (MountUtils.hasLollipop() &&
                                    drawable instanceof BitmapDrawable) {
                                bitmap = ((BitmapDrawable) drawable).getBitmap();
                            } else {
                                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                drawable.draw(canvas);
                            }

                            // Converts 35dp to pixels with rounding: at density 2.0, 35*2+0.5 =
                            // 70.5 truncates to a 70 px square.
                            float scale = context.getResources().getDisplayMetrics().density;
                            info.icon = new BitmapDrawable(context.getResources(), Bitmap
                                    .createScaledBitmap(bitmap, (int) (35 * scale + 0.5f),
                                            (int) (35 * scale + 0.5f), true));
                        } catch (OutOfMemoryError e) {
                            info.icon = null;
                        }

                        apps.add(info);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {
            // Apps are collected before either size map is merged into them, and sorting waits
            // until all sizes are set; each phase is announced before its work starts.
            ArrayList<AppInfo> result = new ArrayList<>();
            publishProgress(ProgressStep.POPULATE);

            collectInstalledApps(result);

            publishProgress(ProgressStep.READ_SIZE1);

            // The Android/data path goes through BindMounter.resolveInternalPath before du, and
            // root is used from Jelly Bean MR1 on. Packages with no matching folder keep dataSize
            // 0.
            HashMap<String, Integer> dataSizes = measureSizes(
                    BindMounter.resolveInternalPath(context, Environment.getExternalStorageDirectory().toString()
                            + "/Android/data"),
                    MountUtils.hasJellyBeanMr1());
            for (AppInfo app : result) {
                if (dataSizes.containsKey(app.packageName)) {
                    app.dataSize = dataSizes.get(app.packageName);
                }
            }

            publishProgress(ProgressStep.READ_SIZE2);

            // Same as the data step for Android/obb, filling obbSize.
            HashMap<String, Integer> obbSizes = measureSizes(
                    BindMounter.resolveInternalPath(context, Environment.getExternalStorageDirectory().toString()
                            + "/Android/obb"),
                    MountUtils.hasJellyBeanMr1());
            for (AppInfo app : result) {
                if (obbSizes.containsKey(app.packageName)) {
                    app.obbSize = obbSizes.get(app.packageName);
                }
            }

            // Sorts by total size, largest first, by comparing right against left: with totals 10
            // and 30 the result is positive, so the 10 app goes after the 30 app.
            Collections.sort(result, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo lhs, AppInfo rhs) {
                    int sizeLeft = lhs.obbSize + lhs.externalSize + lhs.dataSize;
                    int sizeRight = rhs.obbSize + rhs.externalSize + rhs.dataSize;
                    return Integer.valueOf(sizeRight).compareTo(sizeLeft);
                }
            });
            publishProgress(ProgressStep.FINISH);

            pauseBriefly();

            return result;
        }

        /**
         * Clears loadTask first so refresh can start another load, then installs a new adapter
         * over the result and sets the click listener.
         */
        protected void setApps(ArrayList<AppInfo> result) {
            loadTask = null;
            AppListAdapter listAdapter = new AppListAdapter(getActivity(), result);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(itemClickListener);
        }

        protected void showResults(ArrayList<AppInfo> result) {
            progressBar.setIndeterminate(false);
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The menu may not be inflated yet, hence the null checks before showing refresh
            // again.
            if (menu != null && menu.findItem(R.id.menu_refresh) != null) {
                menu.findItem(R.id.menu_refresh).setVisible(true);
            }
            setApps(result);
        }

        /**
         * Only the first step of each batch is used; the data and obb phases fill the analyzing
         * format string with the folder name.
         */
        protected void updateProgress(ProgressStep... step) {
            switch (step[0]) {
                case READ_SIZE1:
                    progressText.setText(String.format(Locale.getDefault(),
                            getString(R.string.analyzing), " Android/data"));
                    break;

                case READ_SIZE2:
                    progressText.setText(String.format(Locale.getDefault(),
                            getString(R.string.analyzing), " Android/obb"));
                    break;

                case READ_SIZE3:
                    progressText.setText(String.format(Locale.getDefault(),
                            getString(R.string.analyzing), " data/data"));
                    break;

                case POPULATE:
                    progressText.setText(getString(R.string.populating_apps));
                    break;

                case FINISH:
                    progressText.setText(R.string.creating_list);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            context = getActivity().getApplicationContext();
            // Shows the indeterminate progress view in place of the list and hides refresh until
            // the results are shown.
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            progressBar.setIndeterminate(true);
            if (menu != null && menu.findItem(R.id.menu_refresh) != null) {
                menu.findItem(R.id.menu_refresh).setVisible(false);
            }
        }

        @Override
        protected void onProgressUpdate(ProgressStep... values) {
            if (!isCancelled())
                updateProgress(values);
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> apps) {
            showResults(apps);
        }
    }

    /**
     * Linear exact string match, so a path with a trailing slash or a different storage prefix
     * does not count.
     */
    private boolean isFolderPair(String path) {
        boolean found = false;
        for (String p : folderPairPaths) {
            if (p.equals(path)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Loads the source paths of all folder pairs from PairDao into an array of the same length,
     * then closes the DAO. onStart also calls this.
     */
    @Override
    public void onDrawerItemSelected() {
        database = new PairDao(getActivity());
        ArrayList<FolderPair> allPairs = database.getAllPairs();

        if (allPairs.size() == 0) {
            folderPairPaths = new String[]{};
        } else {
            folderPairPaths = new String[allPairs.size()];
        }

        for (int i = 0; i < allPairs.size(); i++) {
            folderPairPaths[i] = allPairs.get(i).getSrcPath();
        }

        database.close();
    }

    /**
     * Hides refresh while the drawer is open and shows it when the drawer closes, but only once
     * the list is visible, so toggling the drawer during a load does not bring refresh back.
     */
    @Override
    public void setDrawerState(FolderpairActivity.DrawerAware.DrawerState state) {
        if (menu != null && menu.findItem(R.id.menu_refresh) != null) {
            if (listView.getVisibility() != View.GONE) {
                switch (state) {
                    case HIDE:
                        menu.findItem(R.id.menu_refresh).setVisible(true);
                        break;

                    case SHOW:
                        menu.findItem(R.id.menu_refresh).setVisible(false);
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AboutFragment.requestCode && data.getBooleanExtra("refresh_parent", false)) {
                if (loadTask == null || loadTask.isCancelled()) {
                    loadTask = new LoadAppsTask();
                    loadTask.execute();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so the task and the drawer callbacks can toggle the refresh item later.
        this.menu = menu;
        inflater.inflate(R.menu.fragment_app_analyzer, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_analyzer,
                container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        progressText = (TextView) view.findViewById(R.id.progressText);
        progressBar = (ProgressBar) view.findViewById(R.id.circleProgressBar);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_list_view);

        // Each view creation starts a fresh load, so coming back to this fragment rescans; a load
        // still running for the earlier view is cancelled first.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadAppsTask();
        loadTask.execute();

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels a running load with interruption; a cancelled AsyncTask skips onPostExecute and
        // onProgressUpdate drops the steps still queued, so nothing reaches the destroyed views.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Ignored while a load is already running.
                if (loadTask == null || loadTask.isCancelled()) {
                    loadTask = new LoadAppsTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // Refreshes folderPairPaths before the user can tap a row.
        onDrawerItemSelected();
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
