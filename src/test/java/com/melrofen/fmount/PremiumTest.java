/*
 * Checks the premium flow: the options of the purchase dialog activity, the inventory listener
 * that turns premium on, the three-pair limit on adding pairs, and the e-mail picker. Premium
 * shows in three places that the tests check together: the static
 * FolderpairActivity.showDebugMenu, the pref_p preference, and whether the premium menu item is
 * visible. showDebugMenu is a static field, so a value set by one test remains until it is reset.
 */
package com.melrofen.fmount;

import android.Manifest;
import android.app.Activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.melrofen.fmount.activities.AppAnalysisDetails;
import com.melrofen.fmount.c.PairDao;
import com.melrofen.fmount.error.BillingHelper;
import com.melrofen.fmount.error.BillingResult;
import com.melrofen.fmount.error.Inventory;
import com.melrofen.fmount.error.Purchase;
import com.melrofen.fmount.folderpairs.FolderPairFragment;
import com.melrofen.fmount.utils.Dialogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import static com.melrofen.fmount.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Premium stays unpaid with the store stand-in, a licence is refused, and the pair limit holds. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * The premium menu item only starts the dialog activity, which is built here from the recorded
     * intent.
     */
    private static Dialogs.PurchasePremiumDialogActivity openPremium(FolderpairActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_premium);
        Intent open = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(Dialogs.PurchasePremiumDialogActivity.class, open).setup().get();
    }

    /**
     * Clicks an option in the latest dialog's list, then calls idle() before the caller's next
     * assertion.
     */
    private static void pick(int option) {
        AlertDialog options = dialog();
        options.getListView().performItemClick(null, option, option);
        idle();
    }

    /**
     * Reads the premium item from the toolbar menu; it is expected to be hidden once premium is
     * on.
     */
    private static boolean premiumItemShown(FolderpairActivity activity) {
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_premium).isVisible();
    }

    @Test
    public void theStoreAnswersUnpaidTheLicenceIsRefusedAndNoCloses() throws Exception {
        // A licence file and an account are set up first, so the order and licence options have
        // input to read.
        try (FileWriter license = new FileWriter(new File(Environment.getExternalStorageDirectory(), "FolderMount_license.txt"))) {
            license.write("ABCD-EFGH-IJKL\n");
        }
        shadowOf(app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app())).addAccount(new Account("someone@example.org", "com.google"));
        FolderpairActivity activity = startApp();
        Dialogs.PurchasePremiumDialogActivity premium = openPremium(activity);

        // Option 0 tries an in-app purchase. With no store on the device it fails with
        // purchase_failed, and premium stays off in all three places.
        premium.findViewById(R.id.ok_button).performClick();
        pick(0);
        assertEquals(String.format(app().getString(R.string.purchase_failed), "The store is not available on this device"), message(dialog()));
        assertFalse(FolderpairActivity.showDebugMenu);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_p", false));
        assertTrue(premiumItemShown(activity));

        premium.findViewById(R.id.ok_button).performClick();
        // Option 1 opens the order page with the account's e-mail as a query parameter and reveals
        // the licence layout.
        pick(1);
        Intent order = shadowOf(premium).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, order.getAction());
        assertTrue(order.getDataString().endsWith("gopro.php?email=someone@example.org"));

        View licenseLayout = premium.findViewById(R.id.license_layout);
        assertEquals(View.VISIBLE, licenseLayout.getVisibility());
        // Validating the written licence must fail and leave pref_key empty.
        premium.licenseValidationClicked(licenseLayout);
        waitFor(() -> app().getString(R.string.license_validation_failed).equals(message(dialog())));
        assertFalse(FolderpairActivity.showDebugMenu);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_key", ""));

        // No must finish the dialog activity.
        premium.noButtonClicked(null);
        assertTrue(premium.isFinishing());
    }

    @Test
    public void theInventoryTurnsPremiumOnOnlyForABoughtPremium() throws Exception {
        FolderpairActivity activity = startApp();
        FolderPairFragment fragment = (FolderPairFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment's private inventoryListener is read by reflection, so inventories can be
        // passed to it directly.
        Field field = FolderPairFragment.class.getDeclaredField("inventoryListener");
        field.setAccessible(true);
        BillingHelper.QueryInventoryFinishedListener listener = (BillingHelper.QueryInventoryFinishedListener) field.get(fragment);

        // An empty inventory holds no purchase, so premium stays off and the item stays visible.
        listener.onQueryInventoryFinished(new BillingResult(BillingHelper.RESULT_OK, "ok"), new Inventory());
        assertFalse(FolderpairActivity.showDebugMenu);
        assertTrue(premiumItemShown(activity));

        // paid, made here in the test only
        Inventory paid = new Inventory() {
            @Override
            public Purchase getPurchase(String sku) {
                // Returns a purchase only for the premium SKU, so the listener turns premium on
                // only if it looks up that exact SKU.
                return sku.equals("premium") ? new Purchase("premium", 0) : null;
            }
        };
        // A bought premium sets showDebugMenu and pref_p and hides the menu item.
        listener.onQueryInventoryFinished(new BillingResult(BillingHelper.RESULT_OK, "ok"), paid);
        assertTrue(FolderpairActivity.showDebugMenu);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_p", false));
        assertFalse(premiumItemShown(activity));
    }

    @Test
    public void aFourthPairNeedsPremium() throws Exception {
        PairDao dao = new PairDao(app());
        // Three stored pairs fill the free limit, so add shows the premium dialog and starts no
        // settings activity.
        for (int i = 0; i < 3; i++) {
            dao.insertPair("Pair " + i, "/s" + i, "/d" + i, false);
        }
        FolderpairActivity activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        assertEquals(app().getString(R.string.purchase_premium_pairs), message(dialog()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // With showDebugMenu set, add starts the settings screen again.
        FolderpairActivity.showDebugMenu = true;
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theAnalyzerCountsThePairItAddsAgainstTheLimit() throws Exception {
        folder(Environment.getExternalStorageDirectory(), "Android/data/com.game");
        folder(Environment.getExternalStorageDirectory(), "Android/obb/com.game");
        // number_pairs tells the screen that two pairs exist. The first create adds a third, so
        // the second create button must hit the limit.
        AppAnalysisDetails screen = Robolectric.buildActivity(AppAnalysisDetails.class, new Intent(app(), AppAnalysisDetails.class)
                .putExtra("package_name", "com.game").putExtra("app_name", "Game")
                .putExtra("data_size", 8).putExtra("obb_size", 8).putExtra("number_pairs", 2)).setup().get();
        screen.findViewById(R.id.create_button1).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Returns an OK result with a destination, as the settings screen would.
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, new Intent(edit).putExtra("com.melrofen.foldermount.dst", "/mnt/sd/data"));
        screen.findViewById(R.id.create_button2).performClick();
        assertEquals(app().getString(R.string.purchase_premium_pairs), message(dialog()));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void eachEmailIsOfferedOnce() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Four accounts: two differ only in case and one is not an e-mail. The picker must show
        // two lowercased entries in this order.
        for (String name : new String[]{"Ann@Example.org", "ann@example.org", "bob@example.net", "not an e-mail"}) {
            shadowOf(AccountManager.get(app())).addAccount(new Account(name, "com.google"));
        }
        Dialogs.PurchasePremiumDialogActivity premium = Robolectric.buildActivity(Dialogs.PurchasePremiumDialogActivity.class).setup().get();
        premium.findViewById(R.id.ok_button).performClick();
        pick(1);
        ListView emails = dialog().getListView();
        assertEquals(2, emails.getAdapter().getCount());
        assertEquals("ann@example.org", emails.getAdapter().getItem(0).toString());
        assertEquals("bob@example.net", emails.getAdapter().getItem(1).toString());
        // Picking row 1 must open the order page for the second address.
        pick(1);
        assertTrue(shadowOf(premium).getNextStartedActivity().getDataString().endsWith("email=bob@example.net"));
    }
}
