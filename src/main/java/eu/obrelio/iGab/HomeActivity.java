/*
 * Runs the home screen of a four-step flow: choose a gabber, record a message, preview and share.
 * onCreate styles the labels, sets up a demo video player and binds to the Google Play billing
 * service. onResume shows a checkmark for each step the application singleton reports as done. The
 * button handlers launch the step activities; previewIGab and sendIGab first check the earlier
 * steps in order and show an error dialog for the first one missing. When the billing connection
 * arrives, restoreItems refreshes the stored purchase flags and hides the charity prompt if the
 * charity SKU is owned; onDestroy releases the connection.
 */
package eu.obrelio.iGab;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class HomeActivity extends Activity {
	
	/**
	 * Checkmarks for steps one to four. They are looked up only in onResume, so clearState depends
	 * on onResume having run first.
	 */
	private ImageButton checkmarkOne, checkmarkTwo, checkmarkThree, checkmarkFour;
	private View tvPickYourCharity;
	private MediaController mediaController;
	private StretchVideoView videoView;
	/**
	 * Billing service proxy. It is set when the service connects and cleared when it disconnects,
	 * and stays null until the asynchronous binding completes; onDestroy uses it to decide whether
	 * to unbind.
	 */
	private IInAppBillingService mService;
	private View headerView;
	private RelativeLayout rowsView;
	/**
	 * Request code passed by checkPermission and matched again in onRequestPermissionsResult. The
	 * request it tags covers audio, phone state and storage.
	 */
	public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9001;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        GekkoApplication app = GekkoApplication.getInstance();
        // Clearing the flag right after launching means later creations of this screen skip the
        // charity page until something sets the flag again.
        if (app.shouldShowCharity()) {
        	openCharity();
        	app.setShowCharity(false);
        }
  
        headerView = findViewById(R.id.header);
        rowsView = (RelativeLayout) findViewById(R.id.rows);
        videoView = (StretchVideoView) findViewById(R.id.demoVideoView);

		
		// While the controls are shown they receive key events first, so Back is caught here to
		// stop playback, hide the video and bring back the header and rows. The event is then
		// still passed to the default handling.
		mediaController = new MediaController(this) {           
			@Override
			public boolean dispatchKeyEvent(KeyEvent event)
			{
				if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
					videoView.stopPlayback();
					videoView.setVisibility(View.GONE);
					headerView.setVisibility(View.VISIBLE);
					rowsView.setVisibility(View.VISIBLE);
				}
		
				return super.dispatchKeyEvent(event);
			}
		};
		
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Show the controls as soon as the video is ready.
				mediaController.show();
			}        	
        });

        // On completion of video playback, hide the video and restore the home views.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.stopPlayback();
				videoView.setVisibility(View.GONE);
				headerView.setVisibility(View.VISIBLE);
				rowsView.setVisibility(View.VISIBLE);
			}
        	
        }); 
        
        // Every label below uses this asset font. Headers are 23sp, step titles 22sp, step details
        // 17sp and the tips button 18sp, since setTextSize with a bare float uses sp.
        Typeface homeScreenFont = Typeface.createFromAsset(getAssets(), "fonts/Skia.ttf");
        float mediumText = 22f;
        float smallText = 17f;
        
        TextView header = (TextView) findViewById(R.id.headerText);
        header.setTypeface(homeScreenFont);
        header.setTextSize(23f);
        
        TextView tvPick = (TextView) findViewById(R.id.tvPickYourCharity);
        tvPick.setTypeface(homeScreenFont);
        tvPick.setTextSize(23f);
        
        TextView stepOne = (TextView)findViewById(R.id.stepOne);
        stepOne.setTypeface(homeScreenFont);
        stepOne.setTextSize(mediumText);
        
        TextView stepTwo = (TextView)findViewById(R.id.stepTwo);
        stepTwo.setTypeface(homeScreenFont);
        stepTwo.setTextSize(mediumText);
        
        TextView stepThree = (TextView)findViewById(R.id.stepThree);
        stepThree.setTypeface(homeScreenFont);
        stepThree.setTextSize(mediumText);
        
        TextView stepFour = (TextView)findViewById(R.id.stepFour);
        stepFour.setTypeface(homeScreenFont);
        stepFour.setTextSize(mediumText);
        
        TextView stepOneDetail = (TextView)findViewById(R.id.stepOneDetail);
        stepOneDetail.setTypeface(homeScreenFont);
        stepOneDetail.setTextSize(smallText);
        
        TextView stepTwoDetail = (TextView)findViewById(R.id.stepTwoDetail);
        stepTwoDetail.setTypeface(homeScreenFont);
        stepTwoDetail.setTextSize(smallText);
        
        TextView stepThreeDetail = (TextView)findViewById(R.id.stepThreeDetail);
        stepThreeDetail.setTypeface(homeScreenFont);
        stepThreeDetail.setTextSize(smallText);
        
        TextView stepFourDetail = (TextView)findViewById(R.id.stepFourDetail);
        stepFourDetail.setTypeface(homeScreenFont);
        stepFourDetail.setTextSize(smallText);
        
        Button sharingTips = (Button) findViewById(R.id.sharingTips);
        sharingTips.setTypeface(homeScreenFont);
        sharingTips.setTextSize(18f);
        
        // Same view as tvPick, kept in a field because onResume and restoreItems switch its
        // visibility.
        tvPickYourCharity = findViewById(R.id.tvPickYourCharity);
        tvPickYourCharity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity.this, CharityBuyActivity.class);
				// Hands the charity product SKU string to the purchase screen under the "sku"
				// extra.
				i.putExtra("sku", getString(R.string.purchase_sku));
				startActivity(i);
				
			}
		});
        
        // Asks for permissions on every creation; the boolean result is not used here.
        checkPermission(this);
        
        // The billing package is named explicitly because newer Android releases reject implicit
        // service intents. Binding is asynchronous, so restoreItems runs later from mServiceConn,
        // not here.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Re-reads progress each time the screen returns, so the checkmarks reflect steps completed in
	 * the activities launched from here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// update view with latest progress 
		GekkoApplication app = GekkoApplication.getInstance();
		
	    checkmarkOne = (ImageButton) findViewById(R.id.checkmarkOne);
        if (app.hasChosenGabber()) {
        	checkmarkOne.setVisibility(View.VISIBLE);
        } else {
        	checkmarkOne.setVisibility(View.INVISIBLE);
        }

        checkmarkTwo = (ImageButton) findViewById(R.id.checkmarkTwo);
        if (app.hasCreatedMessage()) {
        	checkmarkTwo.setVisibility(View.VISIBLE);
        } else {
        	checkmarkTwo.setVisibility(View.INVISIBLE);
        }

        checkmarkThree = (ImageButton) findViewById(R.id.checkmarkThree);
        if (app.hasPreviewGabber()) {
        	checkmarkThree.setVisibility(View.VISIBLE);
        } else {
        	checkmarkThree.setVisibility(View.INVISIBLE);
        }
        
        checkmarkFour = (ImageButton) findViewById(R.id.checkmarkFour);
        if (app.hasShareGabber()) {
        	checkmarkFour.setVisibility(View.VISIBLE);
        } else {
        	checkmarkFour.setVisibility(View.INVISIBLE);
        }
        
        // This flag comes from the application's stored state, which may be stale until
        // restoreItems refreshes it after the billing connection.
        if (!GekkoApplication.getInstance().isItemPurchased(getString(R.string.purchase_sku))) {
        	tvPickYourCharity.setVisibility(View.VISIBLE);
        } else {
        	tvPickYourCharity.setVisibility(View.GONE);
        }
	}
    
    public void chooseGabber(View v) {
    	Intent i = new Intent(this, ChooseGabberActivity.class);
    	startActivity(i);
    }
    
    public void createMessage(View v) {
    	Intent i = new Intent(this, RecordActivity.class);
    	startActivity(i);
    }
    
    /**
     * Preview needs steps one and two. The checks run in step order, so only the first missing
     * step is reported: with no gabber chosen and no message recorded, only the choose-gabber
     * error appears.
     */
    public void previewIGab(View v) {
    	// check state
    	boolean isError = false;
    	int msg = 0;
    	GekkoApplication app = GekkoApplication.getInstance();
    	if (!app.hasChosenGabber()) {
    		isError = true;
    		msg = R.string.error_must_choose_gabber;
    	} else if (!app.hasCreatedMessage()) {
    		isError = true;
    		msg = R.string.error_must_create_msg;
    	}
    	
    	if (isError) {
    		showDialog(R.string.error_title, msg);
    	}
    	else {
    		Intent i = new Intent(this, PreviewActivity.class);
    		startActivity(i);
    	}
    }
    
    /**
     * Takes string resource IDs, not text; the OK button only dismisses the dialog.
     */
    private void showDialog(int titleId, int messageId) {
    	new AlertDialog.Builder(this)
    	.setTitle(titleId)
    	.setMessage(messageId)
    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}    		
    	})
    	.show();
    }
    
    /**
     * Requires steps one to three, checked in order, before sharing. On success it offers the last
     * recorded video through a chooser to any app that accepts video.
     */
    public void sendIGab(View v) {
    	// check state
    	boolean isError = false;
    	int msg = 0;
    	GekkoApplication app = GekkoApplication.getInstance();
    	if (!app.hasChosenGabber()) {
    		isError = true;
    		msg = R.string.error_must_choose_gabber;    		
    	} else if (!app.hasCreatedMessage()) {
    		isError = true;
    		msg = R.string.error_must_create_msg;
    	} else if (!app.hasPreviewGabber()) {
    		isError = true;
    		msg = R.string.error_must_preview;
    	}
    	
    	if (isError) {
    		showDialog(R.string.error_title, msg);
    	}
    	else {
    		// Path is the external storage root, an iGab folder and the last video name saved in
    		// the application; a name clip.mp4 gives root/iGab/clip.mp4.
    		String path = Environment.getExternalStorageDirectory() + "/iGab/" + GekkoApplication.getInstance().getLastVideoName();
    		Uri uri = Uri.fromFile(new File(path));
    		Log.d("usm_uri", "uri= "+ uri.getPath());
    		Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.iGabTitle));
	        sendIntent.setType("video/*");
	        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
	        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_on)));
	        // Step four counts as done as soon as the chooser is launched, whether or not the user
	        // finishes sharing. Its checkmark appears on the next onResume.
	        app.setShareGabber(true);
    	}
    }
    
    public void info(View v) {
    	Intent i = new Intent(this, InfoActivity.class);
    	startActivity(i);
    }
    
    public void openCharity() {
    	Intent i = new Intent(this, WebViewActivity.class);
    	i.putExtra("url", "http://www.charity-site.example/");
    	i.putExtra("name", "Charity News");
    	startActivity(i);
    }
    
    public void sharingTips(View v) {
    	Intent i = new Intent(this, WebViewActivity.class);
        String lang = Locale.getDefault().getLanguage();
        // German locales get one help page and every other language gets the other;
        // InfoActivity.goToHelp makes the same choice.
        if (lang.equals("de")) {
        		i.putExtra("url", "https://helpdesk.example/forums/21575091");
        }
        else {        	
        	i.putExtra("url", "https://helpdesk.example/forums/21588598");
        } 	
    	i.putExtra("name", "iGab");
    	startActivity(i);
    }
    
    /**
     * Hides all four checkmarks at once and resets the stored progress. The charity prompt and
     * purchase flags are left as they are.
     */
    public void clearState(View v) {
    	checkmarkOne.setVisibility(View.INVISIBLE);
    	checkmarkTwo.setVisibility(View.INVISIBLE);
    	checkmarkThree.setVisibility(View.INVISIBLE);
    	checkmarkFour.setVisibility(View.INVISIBLE);
    	GekkoApplication.getInstance().clearAppState();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only after a connection has delivered a binder.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
    
    /**
     * Created as a field initializer so it exists before onCreate binds with it.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, 
           IBinder service) {
        	mService = IInAppBillingService.Stub.asInterface(service);
        	// Purchases are restored each time the service connects.
        	restoreItems();
        }
     };
     
     private void restoreItems() {
 		try {
 			// Queries billing API version 3 for this package's owned in-app items. The null
 			// continuation token requests the first batch of results.
 			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
 			int response = ownedItems.getInt("RESPONSE_CODE");
 			// 0 is the billing OK code. On any other code the stored flags stay untouched, but the
 			// prompt is still refreshed below.
 			if (response == 0) {
 				ArrayList<String> ownedSkus =
 						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
 				// Reset the charity item, then mark every owned SKU as purchased
 				GekkoApplication.getInstance().setItemPurchased(getString(R.string.purchase_sku) , false);
 	 			for (int i = 0; i < ownedSkus.size(); ++i) {
 	 				String sku = ownedSkus.get(i);
 	 				GekkoApplication.getInstance().setItemPurchased(sku , true);
 	 			} 
 				
 			}
 			
 			// Runs whether or not the query succeeded, so after a connection the prompt matches
 			// the stored flag.
 			if (!GekkoApplication.getInstance().isItemPurchased(getString(R.string.purchase_sku))) {
 	        	tvPickYourCharity.setVisibility(View.VISIBLE);
 	        } else {
 	        	tvPickYourCharity.setVisibility(View.GONE);
 	        }
 			
 		} catch (RemoteException e) {
 			e.printStackTrace();
 		}
 	}
     
     /**
      * On API 23 and above it requests audio, phone state and storage permissions and returns
      * false without waiting for the answer. Below API 23 permissions are granted at install, so
      * it returns true.
      */
     @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
     public static boolean checkPermission(Activity activity) {
    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {        	
 	       	ActivityCompat.requestPermissions(activity,
 			   		new String[]{
 			   			Manifest.permission.RECORD_AUDIO,
 							Manifest.permission.READ_PHONE_STATE,
 							Manifest.permission.WRITE_EXTERNAL_STORAGE
 					},
 						PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);	       	
 	       	
 	       	return false;
    	 }

 		return true;
     }
     
     @Override
     public void onRequestPermissionsResult(int requestCode,
     		@NonNull String[] permissions, @NonNull int[] grantResults){

     	super.onRequestPermissionsResult(requestCode, permissions, grantResults);

     	// The hint appears only for an empty result array, as when the request is interrupted.
     	// Explicit denials show nothing.
     	if (grantResults.length == 0
     			&&requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {

     		Toast.makeText(getApplicationContext(), "Please allow permission in Android Settings.", Toast.LENGTH_LONG).show();
     	}

     }
     
     

}
