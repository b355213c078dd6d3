/*
 * Drives the plug-in edit activity with Robolectric and checks that the choice it saves, once sent
 * back in a fire broadcast, queues a mount or unmount service intent. edit() builds the intent a
 * host app would send, with or without a saved bundle. The tests then toggle the checkbox, press
 * save or don't-save, and read the result through Robolectric shadows. Each test starts with
 * reset() and ends with unmountAll() from TestSupport, so mounts made by one test do not reach the
 * next.
 */
package com.melrofen.fmount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.locale.LocaleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.melrofen.fmount.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Locale/Tasker plug-in's edit screen and its fire receiver. */
@RunWith(RobolectricTestRunner.class)
public class LocaleTest {
    /**
     * Action and extra keys of the plug-in protocol; the activity and receiver under test are
     * matched by these exact strings.
     */
    static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() {
        unmountAll();
    }

    /**
     * A null argument means no saved bundle, as for a newly added action. True or false puts the
     * saved checkbox choice under mountAllExtra so the editor can restore it. The breadcrumb is
     * what the title assertion expects to see extended with the app name.
     */
    private static Intent edit(Boolean mountAll) {
        Intent intent = new Intent(EDIT).setClass(app(), LocaleActivity.class)
                .putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Tasker > Task");
        if (mountAll != null) {
            Bundle saved = new Bundle();
            saved.putBoolean(LocaleActivity.mountAllExtra, mountAll);
            intent.putExtra(BUNDLE, saved);
        }
        return intent;
    }

    private static CheckBox checkbox(Activity activity) {
        return (CheckBox) activity.findViewById(R.id.mount_all_checkbox);
    }

    @Test
    public void theSavedChoiceMountsOrUnmountsEveryPairWhenFired() throws Exception {
        // The pair needs a real source folder and a destination holding card.dat, so the mount can
        // be counted afterwards.
        String src = source(folder(app().getCacheDir(), "src"));
        String dst = folder(app().getCacheDir(), "dst", "card.dat");
        new PairDao(app()).insertPair("Data", src, dst, false);

        // With no saved bundle the checkbox starts unchecked and shows the detach-all label;
        // clicking it flips both the state and the label to attach-all.
        LocaleActivity editor = Robolectric.buildActivity(LocaleActivity.class, edit(null)).setup().get();
        assertEquals("Tasker > Task > FolderMount", editor.getTitle().toString());
        assertFalse(checkbox(editor).isChecked());
        assertEquals(app().getString(R.string.menu_detach_all), checkbox(editor).getText().toString());
        checkbox(editor).performClick();
        assertEquals(app().getString(R.string.menu_attach_all), checkbox(editor).getText().toString());
        // Saving must return RESULT_OK, and the blurb shown by the host must be the label of the
        // chosen action.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(app().getString(R.string.menu_attach_all), result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

        // Fires with the saved bundle, as a host would. The receiver must queue the helper service
        // with action_mount; the test runs that service by hand, which gives exactly one mount of
        // src.
        broadcast(new Intent(FIRE).putExtra(BUNDLE, result.getBundleExtra(BUNDLE)));
        Intent mount = nextService();
        assertEquals("action_mount", mount.getAction());
        runService(mount);
        assertEquals(1, mountCount(src));

        // Reopening with a saved true restores the tick. Unticking and saving makes the next fire
        // queue action_umount, and running it leaves src with no mount.
        editor = Robolectric.buildActivity(LocaleActivity.class, edit(true)).setup().get();
        assertTrue(checkbox(editor).isChecked());
        checkbox(editor).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        broadcast(new Intent(FIRE).putExtra(BUNDLE, shadowOf(editor).getResultIntent().getBundleExtra(BUNDLE)));
        Intent unmount = nextService();
        assertEquals("action_umount", unmount.getAction());
        runService(unmount);
        assertEquals(0, mountCount(src));
    }

    @Test
    public void aRecreatedEditorKeepsItsOwnStateAndDontSaveCancels() {
        // The checkbox is changed after setup and before recreate, so the assertions check that
        // the editor keeps this change over the true in the intent's bundle.
        ActivityController<LocaleActivity> controller = Robolectric.buildActivity(LocaleActivity.class, edit(true)).setup();
        checkbox(controller.get()).setChecked(false);
        controller.recreate();
        LocaleActivity editor = controller.get();
        assertFalse(checkbox(editor).isChecked());
        assertEquals(app().getString(R.string.menu_detach_all), checkbox(editor).getText().toString());
        // Don't-save must cancel the result and finish the editor.
        shadowOf(editor).clickMenuItem(R.id.menu_dontsave);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }
}
