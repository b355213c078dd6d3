/*
 * Robolectric tests of storage handling: filling a pair's destination on the SD card, the folder
 * picker, moving a source's files when a pair is saved, the app analyzer, the partition list,
 * media-store cleanup, and SystemHelper's storage helpers. Screens are built directly with
 * Robolectric controllers, using the intent extras the app passes between them, and results are
 * handed back through receiveResult. Tests that run shell tools call MountUtils.installBusybox
 * first. tearDown calls unmountAll after each test because one test bind-mounts through the
 * machine's root shell. The SD card and its granted tree come from SdDocumentsProvider.
 */
package com.melrofen.fmount;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrofen.fmount.activities.AppAnalysisDetails;
import com.melrofen.fmount.activities.FolderPairSettings;
import com.melrofen.fmount.activities.SelectFolder;
import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.folderpairs.AboutFragment;
import com.melrofen.fmount.folderpairs.FolderPairFragment;
import com.melrofen.fmount.utils.BindMounter;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static com.melrofen.fmount.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Folders, the SD card, moving files, the analyzer and partitions. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * The primary external storage dir; each test creates its folders under it.
     */
    File storage;

    @Before
    public void setUp() throws Exception {
        reset();
        storage = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        unmountAll();
    }

    /**
     * setup() takes the screen through create, start and resume, so its views and first dialog
     * exist on return.
     */
    private FolderPairSettings pairSettings(Intent intent) {
        return Robolectric.buildActivity(FolderPairSettings.class, intent).setup().get();
    }

    @Test
    public void populatingTheDestinationCreatesTheSourcesPathOnTheSdCard() throws Exception {
        String sd = SdDocumentsProvider.insertSdCard();
        SdDocumentsProvider.grantSdTree();
        // The source's path below internal storage is what the populator mirrors onto the card.
        String src = folder(storage, "Android/data/com.game");
        // The populator extra makes the settings screen ask whether to fill the destination; the
        // positive answer starts the fill.
        FolderPairSettings settings = pairSettings(new Intent(app(), FolderPairSettings.class)
                .putExtra("com.melrofen.foldermount.name", "Game data")
                .putExtra("com.melrofen.foldermount.src", src)
                .putExtra("com.melrofen.fmount.dest_populator", true));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        EditText destination = (EditText) settings.findViewById(R.id.textview_destination);
        // The destination is filled asynchronously, so the test waits for text to appear.
        waitFor(() -> destination.length() > 0);
        assertEquals(sd + "/Android/data/com.game", destination.getText().toString());
        // The folder exists on disk, created through SdDocumentsProvider's createDocument call.
        assertTrue(new File(sd, "Android/data/com.game").isDirectory());

        // a granted tree on a volume that the device does not list gives no folder at all
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("sdcard_uri",
                DocumentsContract.buildTreeDocumentUri(SdDocumentsProvider.AUTHORITY, "9999-0000:").toString()).apply();
        FolderPairSettings unknown = pairSettings(new Intent(app(), FolderPairSettings.class)
                .putExtra("com.melrofen.foldermount.src", folder(storage, "Android/data/com.other"))
                .putExtra("com.melrofen.fmount.dest_populator", true));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Thread.sleep(1000);
        idle();
        // The destination stays empty, and the card still holds only the "Android" folder from the
        // first pass.
        assertEquals(0, ((EditText) unknown.findViewById(R.id.textview_destination)).length());
        assertArrayEquals(new String[]{"Android"}, new File(sd).list());

        // A source outside storage is refused with a toast instead of a destination.
        pairSettings(new Intent(app(), FolderPairSettings.class)
                .putExtra("com.melrofen.foldermount.src", "/data/local/tmp")
                .putExtra("com.melrofen.fmount.dest_populator", true));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.error_source_sdcard), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the first row whose item text equals the name, and fails the test if no row matches.
     */
    private static void clickItem(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(name)) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        fail(name + " is not listed");
    }

    /**
     * Item texts joined by spaces, for example "Up A b c".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(list.getAdapter().getItem(i)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void pickingASourceListsSortedFoldersGoesUpMakesAFolderAndReturnsIt() throws Exception {
        String music = folder(storage, "Music");
        // Created unordered and in mixed case; the listing shows them as "A b c" and leaves out
        // song.mp3.
        for (String name : new String[]{"b", "A", "c"}) {
            folder(storage, "Music/" + name);
        }
        new File(music, "song.mp3").createNewFile();
        FolderPairSettings settings = pairSettings(new Intent(app(), FolderPairSettings.class));
        settings.findViewById(R.id.textview_source).performClick();
        // Clicking the source field starts the picker for a result; the same intent builds the
        // picker, so the result can be sent back.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        SelectFolder select = Robolectric.buildActivity(SelectFolder.class, pick).setup().get();
        ListView list = (ListView) select.findViewById(R.id.list_view);
        EditText path = (EditText) select.findViewById(R.id.edit_path);
        // Both the adapter and the shown path must be ready before an item is clicked.
        waitFor(() -> list.getAdapter() != null && path.getText().toString().equals(storage.getPath()));
        clickItem(list, "Music");
        waitFor(() -> path.getText().toString().equals(music));
        assertEquals("Up A b c", names(list));
        // Row 0 is "Up" and leads back to the storage root, which has no "Up" row because it is
        // the picker's root.
        list.performItemClick(null, 0, 0);
        waitFor(() -> path.getText().toString().equals(storage.getPath()));
        assertFalse(names(list).startsWith("Up"));

        clickItem(list, "Music");
        waitFor(() -> path.getText().toString().equals(music));
        // The new-folder dialog creates "New" under the current path and then opens it.
        shadowOf(select).clickMenuItem(R.id.menu_mkdir);
        idle();
        ((EditText) dialog().findViewById(R.id.list_edit)).setText("New");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> path.getText().toString().equals(music + "/New"));
        assertTrue(new File(music, "New").isDirectory());

        // OK returns the current path, which is then handed back to the settings screen as the
        // picker's result.
        shadowOf(select).clickMenuItem(R.id.menu_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals(music + "/New", ((EditText) settings.findViewById(R.id.textview_source)).getText().toString());
        // With a source chosen, settings offers to fill the destination automatically.
        assertEquals(app().getString(R.string.populate_dst_automatically), message(dialog()));
    }

    @Test
    public void theRootFolderIsOpenedAfterItsWarningWhichCanBeTurnedOff() throws Exception {
        SelectFolder select = Robolectric.buildActivity(SelectFolder.class, new Intent(app(), SelectFolder.class)
                .putExtra("com.melrofen.foldermount.path", "")
                .putExtra("com.melrofen.foldermount.rootpath", storage.getPath())).setup().get();
        EditText path = (EditText) select.findViewById(R.id.edit_path);
        // The root path item warns first; ticking the skip box stores "pref_root_path_warning" as
        // true.
        shadowOf(select).clickMenuItem(R.id.menu_root_path);
        idle();
        ((CheckBox) dialog().findViewById(R.id.skip)).setChecked(true);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> path.getText().toString().equals("/"));
        // The machine's real "/" is listed, so "tmp" appears.
        assertTrue(names((ListView) select.findViewById(R.id.list_view)).contains("tmp"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_root_path_warning", false));
    }

    @Test
    public void anEmptyNewFolderNameAtTheSdCardsRootIsRefused() throws Exception {
        String sd = SdDocumentsProvider.insertSdCard();
        SdDocumentsProvider.grantSdTree();
        // The picker starts at the card's root, which is also its root path.
        SelectFolder select = Robolectric.buildActivity(SelectFolder.class, new Intent(app(), SelectFolder.class)
                .putExtra("com.melrofen.foldermount.path", sd)
                .putExtra("com.melrofen.foldermount.rootpath", sd)).setup().get();
        shadowOf(select).clickMenuItem(R.id.menu_mkdir);
        idle();
        // OK with an untouched, empty name yields the mkdir_fail toast.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.mkdir_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNewFolderDialogStillMakesTheFolderAfterARotation() throws Exception {
        String music = folder(storage, "Music");
        ActivityController<SelectFolder> controller = Robolectric.buildActivity(SelectFolder.class, new Intent(app(), SelectFolder.class)
                .putExtra("com.melrofen.foldermount.path", music)
                .putExtra("com.melrofen.foldermount.rootpath", storage.getPath())).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_mkdir);
        idle();
        // recreate destroys and rebuilds the activity while the dialog is open; the rebuilt dialog
        // must still create the folder in the saved path.
        controller.recreate();
        idle();
        ((EditText) dialog().findViewById(R.id.list_edit)).setText("New");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(music, "New").isDirectory());
    }

    @Test
    public void withPremiumFolderSizesComeFromTheRootShellsDu() throws Exception {
        MountUtils.installBusybox(app());
        // showDebugMenu is the premium switch; StartApp prints it as "premium".
        FolderpairActivity.showDebugMenu = true;
        String music = folder(storage, "Music");
        String album = folder(storage, "Music/Album");
        try (FileOutputStream out = new FileOutputStream(new File(album, "track.mp3"))) {
            // A 100 KiB file, so du reports roughly 100K.
            out.write(new byte[100 * 1024]);
        }
        SelectFolder select = Robolectric.buildActivity(SelectFolder.class, new Intent(app(), SelectFolder.class)
                .putExtra("com.melrofen.foldermount.path", music)
                .putExtra("com.melrofen.foldermount.rootpath", storage.getPath())).setup().get();
        ListView list = (ListView) select.findViewById(R.id.list_view);
        // Two rows are expected: "Up" and "Album".
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        waitFor(() -> {
            View row = list.getAdapter().getView(1, null, list);
            // Row 1 is Album; du counts used blocks, so the pattern accepts anything from "100K"
            // to "109.0K".
            return ((TextView) row.findViewById(android.R.id.text2)).getText().toString().matches("Size: 10\\d(\\.0)?K");
        });
    }

    @Test
    public void savingAPairWhoseSourceHoldsFilesMovesThemToTheSdCard() throws Exception {
        MountUtils.installBusybox(app());
        String sd = SdDocumentsProvider.insertSdCard();
        SdDocumentsProvider.grantSdTree();
        String src = folder(storage, "Android/obb/com.game", "main.obb");
        folder(storage, "Android/obb/com.game/patches", "patch1.obb");
        // the card already holds a file named like one in a subfolder being moved
        String dst = folder(new File(sd), "Android/obb/com.game", "patch1.obb");
        FolderPairSettings settings = pairSettings(new Intent(app(), FolderPairSettings.class)
                .putExtra("com.melrofen.foldermount.name", "Game")
                .putExtra("com.melrofen.foldermount.src", src)
                .putExtra("com.melrofen.foldermount.dst", dst));
        // Accepting with a non-empty source first raises the dir_not_empty dialog; its positive
        // answer saves the pair and starts the move service.
        shadowOf(settings).clickMenuItem(R.id.menu_accept);
        idle();
        assertEquals(app().getString(R.string.dir_not_empty), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Runs the next started service in this thread, so the move is done when this returns.
        runService(nextService());

        assertTrue(new File(dst, "main.obb").isFile());
        assertTrue(new File(dst, "patches/patch1.obb").isFile());
        // The source ends empty, with both its top-level file and its subfolder moved.
        assertArrayEquals(new String[0], new File(src).list());
        assertFalse(FolderpairActivity.copyInProgress);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(manager).getAllNotifications().get(0);
        // The custom notification view is inflated to read its title, finished_moving plus the
        // pair's name.
        View view = done.contentView.apply(app(), null);
        assertEquals(app().getString(R.string.finished_moving) + " Game", ((TextView) view.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theAppAnalyzerRanksUserAppsByTheirDataAndObbSizesAndCreatesAPair() throws Exception {
        MountUtils.installBusybox(app());
        // Two user apps whose data folders hold 8 KB and 64 KB.
        for (String[] app : new String[][]{{"com.small", "8"}, {"com.big", "64"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.name = app[0];
            shadowOf(app().getPackageManager()).installPackage(info);
            Drawable icon = new BitmapDrawable(app().getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
            // an icon may also be a layered drawable
            shadowOf(app().getPackageManager()).setApplicationIcon(app[0],
                    app[0].equals("com.small") ? new LayerDrawable(new Drawable[]{icon}) : icon);
            String data = folder(storage, "Android/data/" + app[0]);
            try (FileOutputStream out = new FileOutputStream(new File(data, "blob"))) {
                out.write(new byte[Integer.parseInt(app[1]) * 1024]);
            }
        }
        // com.small also has an obb folder.
        folder(storage, "Android/obb/com.small", "x.obb");
        FolderpairActivity activity = Robolectric.buildActivity(FolderpairActivity.class).setup().get();
        // Item 1 of the drawer is the analyzer.
        activity.selectItem(1);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() instanceof AboutFragment.AppListAdapter);
        View first = list.getAdapter().getView(0, null, list);
        // com.big ranks first.
        assertEquals("com.big", ((TextView) first.findViewById(R.id.app_name)).getText().toString());
        assertTrue(list.getAdapter().getCount() >= 2);

        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        AppAnalysisDetails screen = Robolectric.buildActivity(AppAnalysisDetails.class, details).setup().get();
        Button create = (Button) screen.findViewById(R.id.create_button1);
        assertTrue(create.isEnabled());
        create.performClick();
        // Create opens pair settings with the populator flag and the app's folder as source.
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertTrue(edit.getBooleanExtra("com.melrofen.fmount.dest_populator", false));
        String src = edit.getStringExtra("com.melrofen.foldermount.src");
        // A result with a destination saves the pair, after which create is disabled.
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, new Intent(edit).putExtra("com.melrofen.foldermount.dst", "/mnt/sd/big"));
        assertFalse(create.isEnabled());
        assertEquals(src, new PairDao(app()).getAllPairs().get(0).getSrcPath());
    }

    @Test
    public void leavingTheAnalyzerWhileItLoadsKeepsItsProgressAway() throws Exception {
        FolderpairActivity activity = Robolectric.buildActivity(FolderpairActivity.class).setup().get();
        activity.selectItem(1);
        // Switching away mid-load; the analyzer's posted progress must not replace the pair list.
        Thread.sleep(300); // the load posts its first progress steps
        activity.selectItem(0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FolderPairFragment);
    }

    @Test
    public void thePartitionListShowsDfRowsButNotMountedPairSources() throws Exception {
        MountUtils.installBusybox(app());
        String src = source(folder(storage, "Android/data/com.app"));
        String dst = folder(storage, "sd/com.app");
        new PairDao(app()).insertPair("App", src, dst, false);
        // Bind-mounts the pair, so its source appears in df output.
        new BindMounter().runBind(new String[]{src}, new String[]{dst}, app(), null, false);
        FolderpairActivity activity = Robolectric.buildActivity(FolderpairActivity.class).setup().get();
        // Item 2 of the drawer is the partition list.
        activity.selectItem(2);
        ListFragment partitions = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> partitions.getListAdapter() != null);
        ListAdapter rows = partitions.getListAdapter();
        List<String> points = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, null);
            points.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
            // Each row's usage is shown as a whole percentage such as "42%".
            assertTrue(((TextView) row.findViewById(R.id.percentage)).getText().toString().matches("\\d+%"));
        }
        assertTrue(points.toString(), points.contains("/"));
        // The mounted pair source is left out even though df lists it.
        assertFalse(points.contains(src));
    }

    @Test
    public void leavingThePartitionListWhileItLoadsKeepsItsRowsAway() throws Exception {
        MountUtils.installBusybox(app());
        FolderpairActivity activity = Robolectric.buildActivity(FolderpairActivity.class).setup().get();
        activity.selectItem(2);
        // df has finished, but its rows still wait for the main thread when the user leaves.
        Thread.sleep(1000); // df ends and its rows wait for the main thread
        activity.selectItem(0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FolderPairFragment);
    }

    /** The system's media store, as far as the app uses it: Robolectric records what is deleted. */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void afterAScanTheExcludedDestinationsLeaveTheMediaStore() throws Exception {
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        PairDao dao = new PairDao(app());
        // Only this pair, inserted with true, ends in a delete.
        dao.insertPair("Pictures", "/a", "/mnt/sd/Pictures", true);
        dao.insertPair("Music", "/b", "/mnt/sd/Music", false);
        // The scanner-finished broadcast schedules an alarm, the alarm yields the disabler intent,
        // and that service runs the delete.
        broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///mnt/sd")));
        Intent disabler = fireNextAlarm();
        assertEquals("com.melrofen.fmount.mediadisabler", disabler.getAction());
        runService(nextService());
        List<ShadowContentResolver.DeleteStatement> deletes = shadowOf(app().getContentResolver()).getDeleteStatements();
        assertEquals(1, deletes.size());
        // The argument is the destination plus "/%", a LIKE pattern that matches every entry under
        // it.
        assertArrayEquals(new String[]{"/mnt/sd/Pictures/%"}, deletes.get(0).getSelectionArgs());
    }

    @Test
    public void storageRootsAreTheSdCardOrTheRoot() throws Exception {
        // With false the only root is "/"; with true and a card inserted, the card's path is the
        // only root.
        assertArrayEquals(new String[]{"/"}, SystemHelper.getStorageRoots(app(), false));
        String sd = SdDocumentsProvider.insertSdCard();
        assertArrayEquals(new String[]{sd}, SystemHelper.getStorageRoots(app(), true));
    }

    @Test
    public void emptyFoldersAndSizes() throws Exception {
        String dir = folder(storage, "empty");
        assertTrue(SystemHelper.isEmptyDir(app(), dir));
        // A path that does not exist counts as empty.
        assertTrue(SystemHelper.isEmptyDir(app(), dir + "/missing"));
        // A hidden file alone is enough to make the folder non-empty.
        folder(storage, "empty", ".hidden");
        assertFalse(SystemHelper.isEmptyDir(app(), dir));

        // Input is in KB: 512 gives "512 KB", 1536 / 1024 gives "1.5 MB", and 2 × 1024 × 1024
        // gives "2.0 GB".
        assertEquals("512 KB", SystemHelper.formatSize(512));
        assertEquals("1.5 MB", SystemHelper.formatSize(1536));
        assertEquals("2.0 GB", SystemHelper.formatSize(2 * 1024 * 1024));
    }

    @Test
    public void aFolderIsCountedOnceEvenWhenLinkedTwice() throws Exception {
        String dir = folder(storage, "data", "a.bin");
        // "again" links back to the folder itself; the visited set passed in stops a second count,
        // so the total is a.bin's length alone.
        Files.createSymbolicLink(new File(dir, "again").toPath(), new File(dir).toPath());
        assertEquals(new File(dir, "a.bin").length(), SystemHelper.computeSize(new File(dir), new HashSet<>()));
    }
}
