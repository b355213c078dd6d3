/*
 * Shows each mounted file system reported by df -h as a row with its mount point, used and total
 * size and a usage bar, leaving out mount points that equal a folder pair's source path.
 * LoadPartitionsTask shows a blocking progress dialog, reads the stored pairs and the df output in
 * the background, then dismisses the dialog and installs a PartitionAdapter. A load runs on
 * creation and on every refresh; the dialog is shared through progressDialog, which onPause also
 * dismisses.
 */
package com.melrofen.fmount.folderpairs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrofen.fmount.FolderpairActivity;
import com.melrofen.fmount.R;
import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.custom.FolderPair;
import com.melrofen.fmount.utils.BindMounter;
import com.melrofen.fmount.utils.BusyboxHelper;
import com.melrofen.fmount.utils.SystemHelper;

import java.util.ArrayList;

public class SettingsFragment extends ListFragment implements FolderpairActivity.DrawerAware {
    Menu menu;

    /**
     * Dialog of the most recently started task; it is created in onPreExecute and dismissed on
     * completion or pause.
     */
    ProgressDialog progressDialog;

    /**
     * Sizes are kept as df prints them, such as 1.2G; only the percentage is parsed into a number.
     */
    private class PartitionInfo {
        String usedSize;
        String totalSize;
        int usedPercent;
        String mountPoint;
    }

    public class PartitionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<PartitionInfo> partitions;

        public PartitionAdapter(Context context, ArrayList<PartitionInfo> partitions) {
            inflater = LayoutInflater.from(context);
            this.partitions = partitions;
        }

        public PartitionInfo getPartition(int position) {
            return partitions.get(position);
        }

        @Override
        public int getCount() {
            return partitions.size();
        }

        @Override
        public Object getItem(int position) {
            return getPartition(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id; an index outside 0..count-1 maps to 0.
            return (position < getCount() && position >= 0) ? position : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            PartitionInfo partition = getPartition(position);
            if (view == null) {
                view = inflater.inflate(R.layout.row_partitions, null);
            }
            TextView title = (TextView) view.findViewById(R.id.row_title);
            TextView size = (TextView) view.findViewById(R.id.row_size);
            TextView percentage = (TextView) view.findViewById(R.id.percentage);
            ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar1);

            title.setText(partition.mountPoint);
            size.setText(partition.usedSize + "/" + partition.totalSize);
            percentage.setText(partition.usedPercent + "%");
            progress.setProgress(partition.usedPercent);

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    private class LoadPartitionsTask extends AsyncTask<Void, Void, ArrayList<PartitionInfo>> {
        /**
         * The context passed in at construction, used for the dialog, the pairs, df and resolving
         * pair paths.
         */
        Context context;

        public LoadPartitionsTask(Context context) {
            this.context = context;
        }

        /**
         * Reads all pairs first, then parses df output from the second line on, because the first
         * line is the column header. Any row that fails to parse is dropped by the catch below.
         */
        protected ArrayList<PartitionInfo> computeInBackground(Void... params) {
            ArrayList<PartitionInfo> partitions = new ArrayList<>();

            PairDao database = new PairDao(context);
            database.open();
            ArrayList<FolderPair> allPairs = database.getAllPairs();
            database.close();

            String lines[] = SystemHelper.runCommands(false,
                    new String[]{BusyboxHelper.runBusybox(context, "df -h")});

            if (lines.length > 1) {
                for (int i = 1; i < lines.length; i++) {
                    PartitionInfo info = new PartitionInfo();
                    String[] fields = lines[i].split("\\s+");

                    try {
                        // A line with a single token holds only a long file system name, and its
                        // columns continue on the next line, which ++i consumes. When that line
                        // starts with whitespace, split yields an empty first token, so the same
                        // indices 1 to 5 fit both branches: "  1.9G 1.2G 700M 63% /data" gives
                        // total 1.9G, used 1.2G, 63 and /data.
                        if (fields.length == 1 && i + 1 < lines.length) {
                            // workaround for df wrapping text in two lines
                            fields = lines[++i].split("\\s+");
                            info.totalSize = fields[1];
                            info.usedSize = fields[2];
                            // Strips the percent sign, so 63% becomes 63; a token without % makes
                            // indexOf return -1, substring throws, and the row is dropped.
                            info.usedPercent = Integer.parseInt(fields[4].substring(0,
                                    fields[4].indexOf('%')));
                            info.mountPoint = fields[5];
                        } else {
                            info.totalSize = fields[1];
                            info.usedSize = fields[2];
                            info.usedPercent = Integer.parseInt(fields[4].substring(0,
                                    fields[4].indexOf('%')));
                            info.mountPoint = fields[5];
                        }

                        boolean contains = false;

                        // Marks the partition when its mount point equals the resolved source path
                        // of any stored pair, so mount points created for pairs are not listed.
                        for (int j = 0; j < allPairs.size(); j++) {
                            FolderPair pair = allPairs.get(j);
                            String src = BindMounter.resolveInternalPath(context, pair.getSrcPath());
                            if (src.equals(info.mountPoint)) {
                                contains = true;
                            }
                        }

                        if (!contains) {
                            partitions.add(info);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            return partitions;
        }

        /**
         * Runs on the UI thread: closes the dialog, then replaces the list adapter with the new
         * rows, unless the user has left the screen meanwhile.
         */
        protected void showPartitions(ArrayList<PartitionInfo> result) {
            progressDialog.dismiss();
            if (isAdded()) {
                setListAdapter(createAdapter(result));
            }
        }

        @Override
        protected ArrayList<PartitionInfo> doInBackground(Void... params) {
            return computeInBackground(params);
        }

        @Override
        protected void onPostExecute(ArrayList<PartitionInfo> result) {
            showPartitions(result);
        }

        @Override
        public void onPreExecute() {
            // Indeterminate, non-cancelable dialog that uses please_wait as both title and
            // message.
            progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait),
                    context.getString(R.string.please_wait), true, false);
        }
    }

    protected PartitionAdapter createAdapter(ArrayList<PartitionInfo> partitions) {
        return new PartitionAdapter(getActivity(), partitions);
    }

    @Override
    public void onDrawerItemSelected() {

    }

    /**
     * Hides refresh while the drawer is open and shows it when the drawer closes, whether or not a
     * load is running.
     */
    @Override
    public void setDrawerState(DrawerState state) {
        if (menu != null && menu.findItem(R.id.menu_refresh) != null) {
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

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // Starts the first load in onCreate, with the activity as context.
        new LoadPartitionsTask(getActivity()).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.fragment_partition_info, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Each refresh starts a new task, and progressDialog then refers to the newest
                // dialog.
                new LoadPartitionsTask(getActivity()).execute();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Closes the dialog when the screen is left; the task keeps running and dismisses it again
        // when done.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
