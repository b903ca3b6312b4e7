/*
 * Exercises HomeActivity under Robolectric. It covers the four step checkmarks read from
 * GekkoApplication's flags, clearState and the permissions it requests, and the charity offer
 * driven by what billing reports as owned. It also covers the error dialogs for missing steps and
 * sharing the movie through a chooser. Each test binds a billing service through AppHost.device
 * before building Home. The home helper idles the main looper so work posted during creation has
 * run before any assert.
 */
package eu.obrelio.iGab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    GekkoApplication app;

    @Before
    public void setUp() {
        app = GekkoApplication.getInstance();
    }

    /** A billing service that owns the given SKUs. */
    static class Owning extends StandInBillingService {
        /**
         * The SKUs reported as owned by every getPurchases call.
         */
        final String[] skus;

        Owning(String... skus) {
            this.skus = skus;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
            // Copied into a new ArrayList because putStringArrayList takes an ArrayList, and it
            // replaces the base service's list.
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(skus)));
            return owned;
        }
    }

    HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs work posted during creation, such as the service connection, before the caller
        // reads views.
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void checkmarksFollowProgressAndClearResetsThem() {
        AppHost.device(new StandInBillingService());
        // Steps one and two are done and step three is not, so only the first two checkmarks show.
        app.setChosenGabber(true);
        app.setMessageCreated(true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.checkmarkOne).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.checkmarkTwo).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.checkmarkThree).getVisibility());

        app.setPreviewGabber(true);
        // Pausing and resuming re-reads the flags, so checkmark three follows setPreviewGabber
        // without a new activity.
        controller.pause().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.checkmarkThree).getVisibility());

        // clearState is a click handler called here with no view. It resets all three flags and
        // requests three permissions, in the order asserted below.
        home.clearState(null);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.checkmarkOne).getVisibility());
        assertTrue(!app.hasChosenGabber() && !app.hasCreatedMessage() && !app.hasPreviewGabber());
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void charityOfferFollowsThePurchasesRestoredFromBilling() {
        String sku = app.getString(R.string.purchase_sku);
        // Owning(sku) reports the charity SKU as bought, so Home hides the offer.
        AppHost.device(new Owning(sku));
        assertEquals(View.GONE, home().findViewById(R.id.tvPickYourCharity).getVisibility());

        // With StandInBillingService bound, the offer shows, and tapping it starts
        // CharityBuyActivity with the SKU in the extra sku.
        AppHost.device(new StandInBillingService());
        HomeActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvPickYourCharity).getVisibility());
        home.findViewById(R.id.tvPickYourCharity).performClick();
        Intent buy = shadowOf(home).getNextStartedActivity();
        assertEquals(CharityBuyActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(sku, buy.getStringExtra("sku"));
    }

    @Test
    public void previewAndShareReportTheFirstMissingStep() {
        AppHost.device(new StandInBillingService());
        HomeActivity home = home();
        // Each action reports the first missing step; with nothing done, both preview and share
        // ask for a gabber.
        assertStepError(home, true, R.string.error_must_choose_gabber);
        assertStepError(home, false, R.string.error_must_choose_gabber);
        app.setChosenGabber(true);
        assertStepError(home, true, R.string.error_must_create_msg);
        assertStepError(home, false, R.string.error_must_create_msg);
        // With a gabber chosen and a message created, share still needs the preview, while preview
        // itself opens PreviewActivity.
        app.setMessageCreated(true);
        assertStepError(home, false, R.string.error_must_preview);

        home.findViewById(R.id.rowThree).performClick();
        assertEquals(PreviewActivity.class.getName(), AppHost.nextScreen(home).getComponent().getClassName());
    }

    /**
     * Fires preview or share, checks the error dialog's message and title, dismisses the dialog
     * and checks that no app screen started.
     */
    void assertStepError(HomeActivity home, boolean preview, int message) {
        if (preview) {
            home.previewIGab(null);
        } else {
            home.sendIGab(null);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(message), shadowOf(dialog).getMessage().toString());
        assertEquals(home.getString(R.string.error_title), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        // nextScreen skips intents without a component, so this null means no app screen was
        // started.
        assertNull(AppHost.nextScreen(home));
    }

    @Test
    public void shareSendsTheMovieThroughAChooser() {
        AppHost.device(new StandInBillingService());
        app.setChosenGabber(true);
        app.setMessageCreated(true);
        app.setPreviewGabber(true);
        // The name is only appended to the iGab folder on external storage to form the shared
        // stream's URI.
        app.setLastVideoName("20261218120000.mp4");
        HomeActivity home = home();
        // With all three steps done, Home starts no screen on creation.
        assertNull(AppHost.nextScreen(home));
        // The share checkmark stays off until a share happens.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.checkmarkFour).getVisibility());
        home.findViewById(R.id.rowFour).performClick();

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/iGab/20261218120000.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNotNull(send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A new Home built after sharing shows checkmark four, so the share is kept in the app's
        // state.
        assertEquals(View.VISIBLE, home().findViewById(R.id.checkmarkFour).getVisibility());
    }
}
