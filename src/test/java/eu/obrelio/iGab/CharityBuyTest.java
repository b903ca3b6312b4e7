/*
 * Drives the charity purchase from the choose screen through CharityBuyActivity under Robolectric.
 * One test uses StandInBillingService and expects a refusal; the other uses Paying, which returns
 * a buy intent and then reports the SKU as owned. buyFromChoose plays both paths. On success it
 * passes the buy screen's result back to the choose screen, so the choose screen's result handling
 * runs. The tests then check the purchase flag, the charity flag and which screens finish. The
 * second test also builds HomeActivity to see the offer hidden and a web page opened.
 */
package eu.obrelio.iGab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CharityBuyTest {

    /** Test code only: a billing service that sells, and then owns, what it is asked for. */
    static class Paying extends StandInBillingService {
        /**
         * Filled by getBuyIntent and returned by getPurchases, so a SKU asked for once is reported
         * as owned by every later getPurchases call.
         */
        final ArrayList<String> owned = new ArrayList<>();

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle purchases = super.getPurchases(apiVersion, packageName, type, token);
            // Replaces whatever item list the base service put in the bundle with owned.
            purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
            return purchases;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Ownership is recorded when the intent is requested, before any result is delivered.
            owned.add(sku);
            Bundle buy = new Bundle();
            buy.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            // The PendingIntent is only recorded by Robolectric and never sent. FLAG_IMMUTABLE is
            // required for PendingIntents on recent Android versions.
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }
    }

    /** Taps the charity gabber and buys it on the screen that opens; returns the choose screen. */
    static ChooseGabberActivity buyFromChoose(boolean completed) {
        ChooseGabberActivity choose = Robolectric.buildActivity(ChooseGabberActivity.class).setup().get();
        // Section 0, index 0 is the charity gabber, Terra Mater, as the next assert confirms.
        ChooseGabberTest.gabber(choose, 0, 0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals("Terra Mater", request.intent.getStringExtra("sku"));
        // Robolectric records the start instead of launching it, so the buy screen is built from
        // the recorded request intent.
        Activity buy = Robolectric.buildActivity(CharityBuyActivity.class, request.intent).setup().get();
        // Lets the posted service connection run, so mService is set before the buy tap.
        ShadowLooper.idleMainLooper();
        buy.findViewById(R.id.buy).performClick();
        if (completed) {
            // Fakes the billing screen's answer under the request code that buy used, with
            // RESULT_OK and RESPONSE_CODE 0.
            shadowOf(buy).callOnActivityResult(shadowOf(buy).getLastIntentSenderRequest().requestCode,
                    Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
            assertTrue(buy.isFinishing());
            // Delivers the buy screen's result code to the choose screen; the second test expects
            // this to select Terra Mater and finish the choose screen.
            shadowOf(choose).receiveResult(request.intent, shadowOf(buy).getResultCode(), null);
        } else {
            // On refusal the toast is the only signal, and the buy screen stays open.
            assertEquals(buy.getString(R.string.purchase_refused), ShadowToast.getTextOfLatestToast());
            assertFalse(buy.isFinishing());
        }
        return choose;
    }

    @Test
    public void theStandInRefusesThePurchase() {
        AppHost.device(new StandInBillingService());
        GekkoApplication app = GekkoApplication.getInstance();
        ChooseGabberActivity choose = buyFromChoose(false);
        assertFalse(app.isItemPurchased(app.getString(R.string.purchase_sku)));
        assertFalse(app.shouldShowCharity());
        assertFalse(choose.isFinishing());
    }

    @Test
    public void aCompletedPurchaseUnlocksTheGabberAndHidesTheOffer() {
        // Paying makes the buy succeed and keeps the SKU owned for the Home screen built below.
        AppHost.device(new Paying());
        GekkoApplication app = GekkoApplication.getInstance();
        ChooseGabberActivity choose = buyFromChoose(true);
        assertTrue(app.isItemPurchased(app.getString(R.string.purchase_sku)));
        assertTrue(choose.isFinishing());
        assertEquals("Terra Mater", app.getSelectedGabber().getGabberName());

        // After the purchase, a fresh Home hides the offer and starts a WebViewActivity at once.
        // It then clears the charity flag, so that page opens a single time.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, home.findViewById(R.id.tvPickYourCharity).getVisibility());
        assertEquals(WebViewActivity.class.getName(), AppHost.nextScreen(home).getComponent().getClassName());
        assertFalse(app.shouldShowCharity());
    }
}
