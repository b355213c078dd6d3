/*
 * Robolectric tests of what FolderpairActivity checks at start after the root check, plus the
 * MountFixer and MountUtils checks it relies on. Each test starts from TestSupport.reset() and the
 * app's default preferences, and tearDown calls unmountAll because some tests mount tmpfs through
 * SystemHelper.runAsRoot. Private static helpers are reached through callStatic, and
 * device-specific paths are reached by changing Build fields. Tests that need the SD card call
 * insertSdCard and then grantSdTree before starting the app.
 */
package com.melrofen.fmount;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.custom.FolderPair;
import com.melrofen.fmount.utils.MountFixer;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import static com.melrofen.fmount.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The checks after the root check: storage permission, storage path changes, SD access, device fixes. */
@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {
    /**
     * The app's default preferences: tests seed "internalSd", "externalSd" and "sdcard_uri" here
     * and check what the app writes back.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    @After
    public void tearDown() {
        unmountAll();
    }

    @Test
    public void storagePermissionIsAskedTwiceThenTheAppExplainsWhyItCloses() throws Exception {
        // With the permission denied, the activity requests it as soon as it starts.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FolderpairActivity activity = startApp();
        // Two rounds: the request made after the first denial is answered again, and after the
        // second denial the explanatory dialog is expected.
        for (int denial = 1; denial <= 2; denial++) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // the system's answer, as the permission screen hands it back
            Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, request.requestCode, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
            // Lets the posted follow-up run, so the next request or the dialog exists before it is
            // read.
            idle();
        }
        assertEquals(app().getString(R.string.extsdcard_perm_message), message(dialog()));
    }

    @Test
    public void aChangedSdCardPathIsOfferedAndRewritesThePairs() throws Exception {
        String internal = Environment.getExternalStorageDirectory().getAbsolutePath();
        String sd = SdDocumentsProvider.insertSdCard();
        SdDocumentsProvider.grantSdTree();
        // These stored paths say the card used to be at /storage/OLD-CARD, so at start the app
        // sees it moved to the new volume's path while the internal path stays the same.
        prefs.edit().putString("internalSd", internal).putString("externalSd", "/storage/OLD-CARD").apply();
        PairDao dao = new PairDao(app());
        // Only the destination lies under the old card path; the source is internal and must come
        // through unchanged.
        long id = dao.insertPair("Game", internal + "/Android/obb/game", "/storage/OLD-CARD/obb/game", false).getId();
        startApp();
        // The check runs after a delay, so 1.1 s of clock time passes before the dialog is looked
        // up.
        later(java.time.Duration.ofMillis(1100));
        // Format arguments: old and new internal path (equal here), then old and new card path.
        String offer = String.format(app().getString(R.string.changes_os_message), internal, internal, "/storage/OLD-CARD", sd);
        assertEquals(offer, message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The rewrite finishes off the main thread; the stored card path is the last sign that it
        // is done.
        waitFor(() -> sd.equals(prefs.getString("externalSd", "")));
        FolderPair pair = dao.getAllPairs().get(0);
        // The row keeps its id and only the old card prefix is replaced:
        // "/storage/OLD-CARD/obb/game" becomes sd + "/obb/game".
        assertEquals(id, pair.getId());
        assertEquals(internal + "/Android/obb/game", pair.getSrcPath());
        assertEquals(sd + "/obb/game", pair.getDstPath());
    }

    @Test
    public void theFirstRunStoresTheStoragePaths() throws Exception {
        String sd = SdDocumentsProvider.insertSdCard();
        SdDocumentsProvider.grantSdTree();
        startApp();
        later(java.time.Duration.ofMillis(1100));
        assertEquals(sd, prefs.getString("externalSd", ""));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), prefs.getString("internalSd", ""));
    }

    @Test
    public void anSdCardWithoutAccessAsksForItsTreeAndKeepsTheGrant() throws Exception {
        SdDocumentsProvider.insertSdCard();
        android.net.Uri tree = SdDocumentsProvider.grantSdTree();
        // The card stays visible but its grant is forgotten, which makes the app ask for the tree.
        prefs.edit().remove("sdcard_uri").apply();
        FolderpairActivity activity = startApp();
        waitFor(() -> app().getString(R.string.ext_sd_grant_message).equals(message(ShadowDialog.getLatestDialog())));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button opens the system's document tree picker.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Kept so the test can later show that no further dialog opened after the grant.
        android.app.Dialog asked = ShadowDialog.getLatestDialog();
        // The picker's answer; the app stores the Uri at once, as the next assertion shows.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), prefs.getString("sdcard_uri", ""));
        Thread.sleep(1000); // the access check runs on its own thread
        idle();
        assertSame(asked, ShadowDialog.getLatestDialog());
        // The access check must leave no "FolderMount_testFolder" probe behind on the card.
        assertFalse(new File(SdDocumentsProvider.root, "FolderMount_testFolder").exists());
    }

    /**
     * Calls the first declared method with that name, private or not, with no receiver, so it
     * suits static methods only and does not tell overloads apart.
     */
    private static Object callStatic(Class<?> type, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void theSdCardMountEntryIsFoundInEitherLayout() throws Exception {
        // Lines in two layouts: "device point type options 0 0" as in /proc/mounts, and "device on
        // point type type (options)" as printed by mount.
        String[] table = {"/dev/block/vold/179:1 /storage/sdcard1 vfat rw,uid=1000,fmask=0702,dmask=0702 0 0",
                "/dev/block/vold/179:2 on /storage/usb type vfat (rw,fmask=0000,dmask=0000)",
                "/dev/fuse /storage/exfat fuseblk rw 0 0",
                "/dev/block/vold/179:3 /storage/texfat texfat rw,umask=0000 0 0",
                "tmpfs /storage/plain tmpfs rw 0 0"};
        assertEquals(table[0], callStatic(MountFixer.class, "findMountEntry", table, "/storage/sdcard1"));
        assertEquals(table[1], callStatic(MountFixer.class, "findMountEntry", table, "/storage/usb"));
        assertEquals(table[2], callStatic(MountFixer.class, "findMountEntry", table, "/storage/exfat"));
        assertEquals(table[3], callStatic(MountFixer.class, "findMountEntry", table, "/storage/texfat"));
        // The tmpfs line does hold this point yet gives an empty string, so the lookup depends on
        // the file system type as well as the path.
        assertEquals("", callStatic(MountFixer.class, "findMountEntry", table, "/storage/plain"));
    }

    @Test
    public void theSdCardMasksMustOpenItToApps() throws Exception {
        // Each pair is a mount entry text and whether the app should count the card as open to
        // apps.
        Object[][] cases = {{"vfat rw,fmask=0702,dmask=0702", false}, {"vfat rw,fmask=0000,dmask=0000", true},
                {"texfat rw,umask=0022", false}, {"texfat rw,umask=0000", true}, {"vfat rw,fmask=0002,dmask=0002", true},
                {"/dev/fuse /storage/sdcard1 fuseblk rw", false}};
        for (Object[] rule : cases) {
            assertEquals(rule[0].toString(), rule[1], callStatic(MountFixer.class, "hasCorrectPermissions", app(), rule[0]));
        }
        // The entry that passed above fails once the manufacturer is "lge", so the check also
        // depends on Build.MANUFACTURER.
        ShadowBuild.setManufacturer("lge");
        assertEquals(false, callStatic(MountFixer.class, "hasCorrectPermissions", app(), "vfat rw,fmask=0002,dmask=0002"));
    }

    @Test
    public void aDeviceCheckCallsBackOnlyWhenItsFileSystemIsInUse() throws Exception {
        MountUtils.installBusybox(app());
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicInteger sdcardfs = new AtomicInteger();
        AtomicInteger esdfs = new AtomicInteger();
        // With no sdcardfs mount, the callback has still not fired after 1.5 s and an idle.
        new MountUtils().checkSdcardfsPatch(app(), handler, sdcardfs::incrementAndGet);
        Thread.sleep(1500);
        idle();
        assertEquals(0, sdcardfs.get());

        // A tmpfs whose device name is "sdcardfs", mounted in the cache dir, puts that name into
        // this machine's mount table.
        String point = source(folder(app().getCacheDir(), "sdcardfs"));
        SystemHelper.runAsRoot("mount -t tmpfs sdcardfs " + point);
        new MountUtils().checkMotoEsdfs(app(), handler, esdfs::incrementAndGet);
        new MountUtils().checkSdcardfsPatch(app(), handler, sdcardfs::incrementAndGet);
        // The sdcardfs callback fires exactly once, while the esdfs one stays at zero even after
        // the extra wait, because no esdfs mount exists yet.
        waitFor(() -> sdcardfs.get() == 1);
        Thread.sleep(500);
        idle();
        assertEquals(0, esdfs.get());
    }

    @Test
    public void thisMachinesSuGivesNoMountNamespaceWarning() throws Exception {
        // Runs this machine's su version check; no warning dialog is expected afterwards.
        new MountUtils().checkSuperSuVersion(app(), new Handler(Looper.getMainLooper()));
        Thread.sleep(1500);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Runs the fragment's two workarounds as this device; returns how many patch tasks started. */
    private static int patchTasksOn(FolderpairActivity activity, String manufacturer, int sdk) throws Exception {
        // The fragment in the content frame holds both workaround methods, which TestSupport's
        // call invokes by name.
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Dialogs already shown are skipped, so only the ones these workarounds open get counted.
        int before = ShadowDialog.getShownDialogs().size();
        ShadowBuild.setManufacturer(manufacturer);
        // ABI and SDK level are static Build fields, so they are written directly.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            call(fragment, "applySamsungWorkaround");
            call(fragment, "applyMotorolaWorkaround");
        } finally {
            // SDK_INT goes back to 35 even when a workaround throws, so the rest of the test runs
            // at that level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Each patch task here ends in the contact-developer dialog; the extra second lets the
        // other workaround finish before dialogs are counted.
        waitFor(() -> app().getString(R.string.contact_developer).equals(message(ShadowDialog.getLatestDialog())));
        Thread.sleep(1000);
        idle();
        int tasks = 0;
        // Each ProgressDialog among the new dialogs counts as one started patch task.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size())) {
            tasks += dialog instanceof android.app.ProgressDialog ? 1 : 0;
        }
        return tasks;
    }

    @Test
    public void eachWorkaroundRunsOnItsOwnDeviceFromCheckToTask() throws Exception {
        for (String fileSystem : new String[]{"sdcardfs", "esdfs"}) {
            // Both file systems are mounted so each workaround's own check passes, and the device
            // identity alone decides which one runs.
            SystemHelper.runAsRoot("mount -t tmpfs " + fileSystem + " " + source(folder(app().getCacheDir(), fileSystem)));
        }
        FolderpairActivity activity = startApp();
        // the patch cannot apply here (this machine has no /system): each task ends asking to contact the developer
        assertEquals(1, patchTasksOn(activity, "samsung", Build.VERSION_CODES.LOLLIPOP));
        assertEquals(1, patchTasksOn(activity, "motorola", Build.VERSION_CODES.M));
    }
}
