/*
 * The app's main activity builds the toolbar and the navigation drawer, and stores the files
 * directory in filesPath, which MountUtils reads to find busybox. A tap on a drawer item goes
 * through selectItem, which swaps the fragment in content_frame and then tells that new fragment
 * it was picked. Drawer open and close events go to whatever fragment is in content_frame at that
 * moment, and only if it implements DrawerAware. Menu items go first to the drawer toggle, then to
 * the handlers shared through SystemHelper, then to the superclass.
 */
package com.melrofen.fmount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melrofen.fmount.folderpairs.AboutFragment;
import com.melrofen.fmount.folderpairs.FolderPairFragment;
import com.melrofen.fmount.folderpairs.SettingsFragment;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

/**
 * The launcher activity: a navigation drawer switches between the folder pairs, the app analyzer
 * and the partition list, and tells the shown fragment when the drawer opens and closes.
 */
public class FolderpairActivity extends AppCompatActivity {
    /** True while CopyService moves files; mounting waits for it. */
    public static boolean copyInProgress = false;
    /** True when premium is on. */
    public static boolean showDebugMenu = false;
    /** The app's files directory, where busybox lives. */
    public static String filesPath;

    /**
     * selectItem casts every fragment it creates to this type, so a fragment added for a new
     * drawer position must implement it or the cast throws ClassCastException.
     */
    public interface DrawerAware {
        enum DrawerState {SHOW, HIDE}

        void onDrawerItemSelected();

        void setDrawerState(DrawerState drawerState);
    }

    DrawerLayout drawerLayout;
    ListView drawerList;
    ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any other step, because MountUtils.busyboxApplet returns the bare system tool
        // name while this is still null.
        filesPath = getFilesDir().toString();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.drawer_items)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                notifyDrawerState(DrawerAware.DrawerState.SHOW);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                notifyDrawerState(DrawerAware.DrawerState.HIDE);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        drawerToggle.syncState();

        // Only on a fresh start: after recreation the fragment manager restores the fragment in
        // content_frame, and selecting again would replace and reset it.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    /**
     * The fragment is looked up when the event fires, so it always follows the latest replace; an
     * empty frame gives null, which fails the instanceof test and is ignored.
     */
    private void notifyDrawerState(DrawerAware.DrawerState state) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown instanceof DrawerAware) {
            ((DrawerAware) shown).setDrawerState(state);
        }
    }

    /** Shows the fragment of the drawer item at position and tells it that it was picked. */
    public void selectItem(int position) {
        Fragment fragment;
        // Position 1 and 2 map to their own fragments, and every other position, including the 0
        // chosen at first start, shows the folder pair list.
        switch (position) {
            case 1:
                fragment = new AboutFragment();
                break;
            case 2:
                fragment = new SettingsFragment();
                break;
            default:
                fragment = new FolderPairFragment();
                break;
        }
        // commitNow attaches the fragment synchronously, so it is already in place when
        // onDrawerItemSelected is called on the next line.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        ((DrawerAware) fragment).onDrawerItemSelected();
        drawerList.setItemChecked(position, true);
        // The title comes from the same array that fills the drawer list, so the array must hold
        // an entry at every position this switch handles.
        setTitle(getResources().getStringArray(R.array.drawer_items)[position]);
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // When showDebugMenu is true, the premium item is hidden right after the menu is inflated.
        if (showDebugMenu) {
            MountUtils.hideProMenuItem(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle must see the item first so the home button opens the drawer; whatever remains
        // is tried against the shared items before the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (SystemHelper.handleMenuItem(item.getItemId(), this, getSupportFragmentManager(), this)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
