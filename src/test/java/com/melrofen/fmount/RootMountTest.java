/*
 * Runs mounting against the test environment: the app start and root check, the per-row switch,
 * attach and detach all, the mount helper service, boot and SD card broadcasts, and reading the
 * mount table. setUp builds two pairs where each source holds its own file and each destination a
 * different one. After a mount the source shows the destination's file, and after an unmount it
 * shows its own file again. Every test ends with unmountAll, so no mount outlives it.
 */
package com.melrofen.fmount;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.receivers.BootReceiver;
import com.melrofen.fmount.services.MountHelperService;
import com.melrofen.fmount.utils.BindMounter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.melrofen.fmount.TestSupport.*;
import static org.junit.Assert.*;

/** Start and root check, mounting one pair or all, at boot, with the SD card. */
@RunWith(RobolectricTestRunner.class)
public class RootMountTest {
    File storage;
    String src1, dst1, src2, dst2;

    @Before
    public void setUp() throws Exception {
        reset();
        storage = android.os.Environment.getExternalStorageDirectory();
        // internal.obb marks the source's own content and card.obb the destination's; seeing
        // card.obb inside src1 shows the mount is active.
        src1 = source(folder(storage, "Android/obb/com.game", "internal.obb"));
        dst1 = folder(storage, "sd/Android/obb/com.game", "card.obb");
        src2 = source(folder(storage, "Android/data/com.app"));
        dst2 = folder(storage, "sd/Android/data/com.app", "card.dat");
    }

    @After
    public void tearDown() {
        unmountAll();
    }

    /**
     * Inserts Game and App, then closes this DAO's own connection.
     */
    private void addPairs() {
        PairDao dao = new PairDao(app());
        dao.insertPair("Game", src1, dst1, false);
        dao.insertPair("App", src2, dst2, false);
        dao.close();
    }

    @Test
    public void startChecksRootInstallsBusyboxAnswersUnpaidAndListsPairs() throws Exception {
        addPairs();
        FolderpairActivity activity = startApp();
        // The root check must end with the done image, and busybox must be unpacked as an
        // executable into the files directory.
        assertEquals(R.drawable.done, rootCheckImage);
        assertTrue(new File(activity.getFilesDir(), "busybox").canExecute());
        assertFalse(FolderpairActivity.showDebugMenu);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_p", true));
        ListView list = pairList(activity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void thePairsSwitchMountsAndUnmountsIt() throws Exception {
        addPairs();
        FolderpairActivity activity = startApp();
        ListView list = pairList(activity);
        // Row 1 is Game, so this switch mounts src1 onto dst1.
        View row = list.getAdapter().getView(1, null, list); // sorted by name: App, Game
        final SwitchCompat toggle = (SwitchCompat) row.findViewById(R.id.row_button);
        toggle.performClick();
        // The test waits for the switch to be enabled again before reading its state and the
        // files.
        waitFor(toggle::isEnabled);
        assertTrue(toggle.isChecked());
        assertTrue(new File(src1, "card.obb").exists());
        assertFalse(new File(src1, "internal.obb").exists());
        assertTrue(BindMounter.isMounted(activity, src1));

        // Switching off must bring internal.obb back and leave no mount of src1.
        toggle.performClick();
        waitFor(toggle::isEnabled);
        assertFalse(toggle.isChecked());
        assertTrue(new File(src1, "internal.obb").exists());
        assertEquals(0, mountCount(src1));
    }

    @Test
    public void attachAllFromTheBottomBarAndDetachAllFromTheMenu() throws Exception {
        addPairs();
        FolderpairActivity activity = startApp();
        activity.findViewById(R.id.attach_button).performClick();
        waitFor(() -> BindMounter.isMounted(activity, src1) && BindMounter.isMounted(activity, src2));
        assertTrue(new File(src2, "card.dat").exists());

        // Detach all is a menu item, while attach all is the button in the bottom bar.
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_detach_all);
        waitFor(() -> mountCount(src1) == 0 && mountCount(src2) == 0);
        assertTrue(new File(src1, "internal.obb").exists());
    }

    @Test
    public void aMountedPairIsNotMountedAgainWhenAllAreMounted() throws Exception {
        addPairs();
        // Running action_mount twice must leave one mount per source, so pairs that are already
        // mounted are skipped.
        Intent mount = new Intent(app(), MountHelperService.class).setAction("action_mount");
        runService(mount);
        runService(mount);
        assertEquals(1, mountCount(src1));
        assertEquals(1, mountCount(src2));
    }

    @Test
    public void bootRetriesTwiceWithoutAnSdCardThenMountsAll() throws Exception {
        addPairs();
        // Without an SD card, boot starts no service. The retry alarms carry counts 0 and 1 and
        // also start nothing. The third alarm, with count 2, starts the mount service anyway.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextService());
        for (int retry = 1; retry <= 2; retry++) {
            assertEquals(retry - 1, fireNextAlarm().getIntExtra(BootReceiver.extraNumRetries, -1));
            assertNull(nextService());
        }
        assertEquals(2, fireNextAlarm().getIntExtra(BootReceiver.extraNumRetries, -1));
        Intent service = nextService();
        assertEquals("action_mount", service.getAction());
        runService(service);
        assertEquals(1, mountCount(src1));
        assertEquals(1, mountCount(src2));
        // The toast names the mounted pairs in name order.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("App, Game"));
    }

    @Test
    public void bootWithAUserDelayMountsOnTheFirstAlarm() throws Exception {
        // With a user delay of 5, the first alarm already starts action_mount, unlike the retries
        // above.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_delay_time", "5").apply();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        fireNextAlarm();
        assertEquals("action_mount", nextService().getAction());
    }

    @Test
    public void theSdCardMountingSchedulesAMountAndItsRemovalUnmountsAll() throws Exception {
        addPairs();
        // A second external dir is registered and stored as externalSd, so media broadcasts for
        // this path refer to the card the app tracks.
        String sd = ShadowEnvironment.addExternalDir("sdcard1").getAbsolutePath();
        Context context = app();
        com.melrofen.fmount.utils.MountUtils.installBusybox(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("externalSd", sd).apply();

        // Mounting the card sets bootMediaScheduledKey and schedules an alarm marked with
        // extraMediaMounted; running the service it starts mounts the pairs.
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + sd)));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(BootReceiver.bootMediaScheduledKey, false));
        assertTrue(fireNextAlarm().getBooleanExtra(BootReceiver.extraMediaMounted, false));
        runService(nextService());
        assertEquals(1, mountCount(src1));

        // Removing the card queues action_umount directly, with no alarm, and both pairs end up
        // unmounted.
        broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file://" + sd)));
        Intent unmount = nextService();
        assertEquals("action_umount", unmount.getAction());
        runService(unmount);
        assertEquals(0, mountCount(src1));
        assertEquals(0, mountCount(src2));
    }

    @Test
    public void aHuaweiWhoseStorageProbeFindsNoEmulatedFolderMountsAPair() throws Exception {
        // With this manufacturer value and emulated storage set, the probe finds no emulated
        // folder, and the mount must still succeed.
        ShadowBuild.setManufacturer("huawei");
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        new BindMounter().runBind(new String[]{src1}, new String[]{dst1}, app(), null, false);
        assertEquals(1, mountCount(src1));
    }

    @Test
    public void theMountTableIsReadInBothFormatsWithEncodedSpaces() throws Exception {
        MountHelperService service = org.robolectric.Robolectric.buildService(MountHelperService.class).create().get();
        // One line in the "on ... type" form, one in the mounts-file form with a space written as
        // \040, and a line with too few fields.
        String[] table = {"/dev/block/vold/179:1 on /mnt/sdcard1 type vfat (rw)",
                "/dev/fuse /data/media/0/My\\040Games fuse rw 0 0", "none"};
        assertEquals(true, call(service, "isMounted", "/mnt/sdcard1", table));
        assertEquals(true, call(service, "isMounted", "/data/media/0/My Games", table));
        // A path prefix must not match, so /data/media/0/My is not the mounted My Games folder.
        assertEquals(false, call(service, "isMounted", "/data/media/0/My", table));
    }
}
