/*
 * Runs one in-app purchase for the SKU it is started with. onCreate binds the billing service, and
 * the connection callbacks set and clear mService. buy, a click handler, asks that service for a
 * buy intent and launches it for a result. onActivityResult checks the returned response code. On
 * success it marks the SKU purchased in GekkoApplication, turns the charity flag on, sets
 * RESULT_OK and finishes. Every failing path shows the same refusal toast and leaves the screen
 * open for another tap, so a tap made before the service connects is refused, not queued.
 */
package eu.obrelio.iGab;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

/**
 * Sells the charity gabber whose SKU comes in the extra "sku", through the billing service that
 * HomeActivity also binds. A completed purchase is recorded, turns on the charity news for Home
 * and returns RESULT_OK.
 */
public class CharityBuyActivity extends ActionBarActivity {

    /**
     * Tags the purchase flow so that onActivityResult can ignore results from any other request.
     */
    private static final int REQUEST_CODE_PURCHASE = 1001;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect; buy and onDestroy
     * test it before use.
     */
    private IInAppBillingService mService;
    private String sku;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charity_buy);
        // Android returns null when the extra is absent; the value goes to getBuyIntent and
        // setItemPurchased as it is.
        sku = getIntent().getStringExtra("sku");

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit, so only the com.android.vending
        // package can answer it.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the billing service for a buy intent (API 3, "inapp") and starts it for a result.
     */
    public void buy(View v) {
        if (mService == null) {
            refused();
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku, "inapp", "");
            // Any nonzero RESPONSE_CODE ends the attempt with the toast, since 0 is the billing
            // API's OK. A missing key reads as 0 from Bundle.getInt.
            if (buyIntentBundle.getInt("RESPONSE_CODE") != 0) {
                refused();
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The answer comes back to onActivityResult under REQUEST_CODE_PURCHASE; the three
            // zeros add no intent flags and no extra flags.
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE,
                    new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
            refused();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_PURCHASE) {
            return;
        }
        // All three checks must hold. A null data intent fails them, and so does a missing
        // RESPONSE_CODE, which defaults to -1; a user cancel arrives without RESULT_OK.
        if (resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
            GekkoApplication.getInstance().setItemPurchased(sku, true);
            GekkoApplication.getInstance().setShowCharity(true);
            setResult(RESULT_OK);
            finish();
        } else {
            refused();
        }
    }

    private void refused() {
        Toast.makeText(this, R.string.purchase_refused, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
}
