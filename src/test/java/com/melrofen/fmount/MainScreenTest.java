/*
 * Exercises the main pair list and the screens it opens. It covers adding and editing pairs
 * through the settings activity, deleting from the long-press action mode, source-path checks,
 * backups to storage and through the system backup agent, the bug-report e-mail and boot settings.
 * Tests use the real PairDao database. When a screen is a separate activity, the test starts it
 * from the intent the list recorded and delivers its result back with receiveResult. Private
 * state, such as the fragment's action mode and the backup helpers' tables, is read by reflection.
 */
package com.melrofen.fmount;

import android.app.Activity;
import android.app.backup.BackupAgentHelper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.melrofen.fmount.activities.FolderPairSettings;
import com.melrofen.fmount.activities.SettingsActivity;
import com.melrofen.fmount.backup.BackupManager2;
import com.melrofen.fmount.backup.MyBackupAgent;
import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.custom.FolderPair;
import com.melrofen.fmount.folderpairs.FolderPairFragment;
import com.melrofen.fmount.services.CopyService;
import com.melrofen.fmount.utils.BindMounter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.melrofen.fmount.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The pair list's add, edit and delete, backups, bug report, settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Read after reset() in setUp, so every path is built under the storage root of the current
     * run.
     */
    File storage;
    PairDao dao;

    @Before
    public void setUp() throws Exception {
        reset();
        storage = Environment.getExternalStorageDirectory();
        dao = new PairDao(app());
    }

    @After
    public void tearDown() {
        unmountAll();
    }

    /**
     * Keeps the order of the given list, so the result's toString can be compared with a literal
     * such as [Alpha, beta, Gamma].
     */
    private static List<String> names(List<FolderPair> pairs) {
        List<String> names = new ArrayList<>();
        for (FolderPair pair : pairs) {
            names.add(pair.getName());
        }
        return names;
    }

    /**
     * The pair list fragment is the one placed in content_frame of the main activity.
     */
    private static FolderPairFragment pairFragment(FolderpairActivity activity) {
        return (FolderPairFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Reads the fragment's private actionMode by reflection. It is null when no action mode is
     * open, which the selection test checks for.
     */
    private static ActionMode actionMode(FolderpairActivity activity) throws Exception {
        Field field = FolderPairFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(pairFragment(activity));
    }

    /**
     * Calls the long-click listener directly with the position also passed as the id. The view
     * argument is null, so the listener must work without the row view.
     */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    /**
     * Fills the name, source and destination fields but does not accept them, so a caller can
     * check a refusal before anything is saved.
     */
    private FolderPairSettings settings(Intent intent, String name, String src, String dst) {
        FolderPairSettings settings = Robolectric.buildActivity(FolderPairSettings.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.textview_name)).setText(name);
        ((EditText) settings.findViewById(R.id.textview_source)).setText(src);
        ((EditText) settings.findViewById(R.id.textview_destination)).setText(dst);
        return settings;
    }

    @Test
    public void addingAPairSavesItAndListsIt() throws Exception {
        FolderpairActivity activity = startApp();
        // The add item starts the settings activity for a result; the recorded intent is reused
        // for both attempts below.
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Empty source and destination are refused with the results_empty toast, and the screen
        // stays open.
        FolderPairSettings settings = settings(add, "Movies", "", "");
        shadowOf(settings).clickMenuItem(R.id.menu_accept);
        assertEquals(app().getString(R.string.results_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        String src = folder(storage, "Movies");
        settings = settings(add, "Movies", src, folder(storage, "sd/Movies"));
        shadowOf(settings).clickMenuItem(R.id.menu_accept);
        // The result is delivered to the list by hand before the database and the adapter are
        // checked; expected are the stored source path and exactly one row.
        shadowOf(activity).receiveResult(add, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(src, dao.getAllPairs().get(0).getSrcPath());
        assertEquals(1, pairList(activity).getAdapter().getCount());
    }

    @Test
    public void editingAPairChangesItsRow() throws Exception {
        // The id is kept to prove that editing changes the existing row instead of adding a second
        // one.
        long id = dao.insertPair("Games", "/a", "/b", false).getId();
        FolderpairActivity activity = startApp();
        // Long-pressing row 0 opens the action mode; its edit action starts the settings screen
        // for a result.
        longPress(pairList(activity), 0);
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_edit, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        FolderPairSettings settings = settings(edit, "Big games", "/a", "/c");
        shadowOf(settings).clickMenuItem(R.id.menu_accept);
        shadowOf(activity).receiveResult(edit, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        List<FolderPair> pairs = dao.getAllPairs();
        assertEquals(1, pairs.size());
        assertEquals(id, pairs.get(0).getId());
        assertEquals("Big games", pairs.get(0).getName());
        assertEquals("/c", pairs.get(0).getDstPath());
    }

    @Test
    public void deletingRefusesAMountedPairAndOffersToMoveFilesBack() throws Exception {
        // Pair A gets a filled source that is mounted below. Pair B shares A's destination file,
        // but its own source is an empty folder that is never mounted.
        String src = source(folder(storage, "Android/obb/com.a"));
        String dst = folder(storage, "sd/obb/com.a", "a.obb");
        dao.insertPair("A mounted", src, dst, false);
        dao.insertPair("B full", folder(storage, "Android/obb/com.b"), dst, false);
        // A is mounted directly, before the list is started, so the list should already see it as
        // mounted.
        new BindMounter().runBind(new String[]{src}, new String[]{dst}, app(), null, false);
        FolderpairActivity activity = startApp();
        ListView list = pairList(activity);

        longPress(list, 0);
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Confirming the delete of the mounted pair leads to the please-unmount message instead,
        // and both pairs stay in the database.
        assertEquals(app().getString(R.string.delete_verification), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.please_unmount), message(dialog()));
        assertEquals(2, dao.count());

        // Row 1 is B, because pairs are listed by name.
        longPress(list, 1);
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // B is deleted once confirmed. The dialog that follows offers to move files back, and its
        // positive button queues CopyService copying from the shared destination to B's source.
        assertEquals(names(dao.getAllPairs()).toString(), "[A mounted]");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent move = nextService();
        assertEquals(CopyService.class.getName(), move.getComponent().getClassName());
        assertEquals(dst, move.getStringExtra("com.melrofen.fmount.src"));
        assertEquals(storage + "/Android/obb/com.b", move.getStringExtra("com.melrofen.fmount.dst"));
    }

    @Test
    public void theActionModeOffersEditForOnePairOnlyAndEndsWithNoneSelected() throws Exception {
        dao.insertPair("A", "/a", "/b", false);
        dao.insertPair("B", "/c", "/d", false);
        FolderpairActivity activity = startApp();
        ListView list = pairList(activity);
        // With one row selected, edit is offered; after a second row is selected, edit is removed
        // and delete stays.
        longPress(list, 0);
        assertNotNull(actionMode(activity).getMenu().findItem(R.id.menu_edit));
        list.performItemClick(null, 1, 1);
        assertNull(actionMode(activity).getMenu().findItem(R.id.menu_edit));
        assertNotNull(actionMode(activity).getMenu().findItem(R.id.menu_delete));
        // Clicking both rows again deselects them. With nothing selected the action mode ends and
        // the field reads null.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertNull(actionMode(activity));
    }

    @Test
    public void topLevelSourcesAreRefusedWhileTheCheckIsOn() throws Exception {
        Intent intent = new Intent(app(), FolderPairSettings.class);
        // Each top-level folder and the storage root itself must be refused. The toast must begin
        // with the last path segment, so /Android/obb gives obb, or with sdcard for the root, and
        // the screen must stay open.
        for (String top : new String[]{"/Android/obb", "/Android/data", "/Android", ""}) {
            FolderPairSettings settings = settings(intent, "Top", storage + top, "/mnt/sd/x");
            shadowOf(settings).clickMenuItem(R.id.menu_accept);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(top.isEmpty() ? "sdcard" : top.substring(top.lastIndexOf('/') + 1)));
            assertFalse(settings.isFinishing());
        }
        // Once pref_disable_dest_checks is stored as false, the same /Android source is accepted
        // with RESULT_OK.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_disable_dest_checks", false).apply();
        FolderPairSettings settings = settings(intent, "Top", storage + "/Android", "/mnt/sd/x");
        shadowOf(settings).clickMenuItem(R.id.menu_accept);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void backAsksToSaveOrDiscard() throws Exception {
        Intent intent = new Intent(app(), FolderPairSettings.class);
        FolderPairSettings settings = settings(intent, "Keep", folder(storage, "keep"), "/mnt/sd/keep");
        // Back on a filled form shows the save-or-discard dialog; its positive button saves with
        // RESULT_OK.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app().getString(R.string.dialog_save_discard), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        settings = settings(intent, "Drop", "/x", "/y");
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The negative button discards: the result is cancelled and the screen finishes.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pairsAreOrderedByNameWithoutCase() {
        // Inserted out of order and in mixed case. getAllPairs must sort them ignoring case, so
        // beta falls between Alpha and Gamma.
        dao.insertPair("beta", "/1", "/2", false);
        dao.insertPair("Alpha", "/3", "/4", false);
        dao.insertPair("Gamma", "/5", "/6", false);
        assertEquals("[Alpha, beta, Gamma]", names(dao.getAllPairs()).toString());
    }

    @Test
    public void backupCopiesSettingsAndPairsToStorageAndTheFirstRunOffersToRestoreThem() throws Exception {
        dao.insertPair("Games", "/a", "/b", false);
        FolderpairActivity activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_backup);
        File backup = new File(storage, "FolderMount/backup");
        File db = app().getDatabasePath("pairs.db");
        // The backup finishes later, so the test waits for its success toast. Then the copied
        // database must match the live one in length, and the preferences file must not be empty.
        waitFor(() -> app().getString(R.string.backup_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(db.length(), new File(backup, "pairs.db").length());
        assertTrue(new File(backup, app().getPackageName() + "_preferences.xml").length() > 0);

        // a new install: no settings, no pairs
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        // With the preferences cleared and the only pair deleted, a fresh start must find the
        // backup and offer a restore. After the restore the database must match the backup byte
        // for byte.
        dao.deletePair(dao.getAllPairs().get(0));
        reset();
        startApp();
        assertEquals(app().getString(R.string.backup_found), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> app().getString(R.string.restore_complete_please_relaunch).equals(message(ShadowDialog.getLatestDialog())));
        assertArrayEquals(Files.readAllBytes(new File(backup, "pairs.db").toPath()), Files.readAllBytes(db.toPath()));
    }

    @Test
    public void theSystemBackupAgentBacksUpTheSettingsAndThePairsDatabase() throws Exception {
        // The manifest must name MyBackupAgent. The agent's helpers are read from the dispatcher's
        // private mHelpers map by reflection.
        assertEquals(MyBackupAgent.class.getName(), app().getApplicationInfo().backupAgentName);
        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        Object dispatcher = BackupAgentHelper.class.getMethod("getDispatcher").invoke(agent);
        Field helpersField = dispatcher.getClass().getDeclaredField("mHelpers");
        helpersField.setAccessible(true);
        Map<?, ?> helpers = (Map<?, ?>) helpersField.get(dispatcher);
        // Exactly these two helper keys are expected. dbkey's first file, resolved against the
        // files directory, must be the pairs database, and sharedprefs' first group must be the
        // default preferences name.
        assertEquals("[dbkey, sharedprefs]", helpers.keySet().toString());
        Object files = field(helpers.get("dbkey"), "mFiles");
        String db = ((String[]) files)[0];
        assertEquals(app().getDatabasePath("pairs.db").getCanonicalPath(), new File(app().getFilesDir(), db).getCanonicalPath());
        String prefs = ((String[]) field(helpers.get("sharedprefs"), "mPrefGroups"))[0];
        assertEquals(app().getPackageName() + "_preferences", prefs);
    }

    /**
     * Walks up the class chain because the field may be declared in a superclass; if no class
     * declares it, NoSuchFieldException is thrown with the field's name.
     */
    private static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void theBugReportOpensAnEmailChooserWithMountsDfAndPairs() throws Exception {
        dao.insertPair("Games", "/data/games", "/mnt/sd/games", false);
        FolderpairActivity activity = Robolectric.buildActivity(FolderpairActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_bug_report);
        // The chooser is started later, so the test waits until a started activity is recorded.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text.contains("Mount points:"));
        // The mount listing may use either table format, so the root entry is matched as " / " or
        // " on / ".
        assertTrue(text.contains(" / ") || text.contains(" on / "));
        assertTrue(text.contains("Source: /data/games"));
    }

    @Test
    public void theSettingsScreenChangesWhatBootMountingReads() throws Exception {
        FolderpairActivity activity = Robolectric.buildActivity(FolderpairActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent open = shadowOf(activity).getNextStartedActivity();
        PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        ((EditTextPreference) screen.findPreference("pref_delay_time")).setText("7");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        long delay = fireNextAlarmTime() - System.currentTimeMillis();
        assertTrue(String.valueOf(delay), delay > 6000 && delay <= 7000);

        // Clicking the auto-boot preference turns pref_auto_boot off, and a later boot broadcast
        // then schedules no alarm.
        screen.findPreference("pref_auto_boot").performClick(screen.getPreferenceScreen());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_auto_boot", true));
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
