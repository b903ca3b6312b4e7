/*
 * Shows an info screen of link rows that open pages in an in-app web view, along with a demo video
 * area. onCreate sets up a video view whose Back key and completion handlers hide the video and
 * restore all six rows. The demo button itself opens an external video link instead. Each goTo
 * method passes a url and a display name to the web-view activity as extras, and close finishes
 * the screen.
 */
package eu.obrelio.iGab;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.util.Locale;

public class InfoActivity extends Activity {

    MediaController mediaController;
    StretchVideoView videoView;
    /**
     * Rows that are restored when the video is hidden. Both restore paths below list all six, so a
     * new row must be added to both.
     */
    RelativeLayout firstRow, firstRightRow, secondRow, thirdRow, fourthRow, fifthRow; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        firstRow = (RelativeLayout) findViewById(R.id.first_row);
        firstRightRow = (RelativeLayout) findViewById(R.id.first_right_row);
        secondRow = (RelativeLayout) findViewById(R.id.second_row);
        thirdRow = (RelativeLayout) findViewById(R.id.third_row);
        fourthRow = (RelativeLayout) findViewById(R.id.fourth_row);
        fifthRow = (RelativeLayout) findViewById(R.id.fifth_row);
        videoView = (StretchVideoView) findViewById(R.id.demoVideoView);

        // While the controls are shown they get key events first, so Back is caught here to stop
        // playback and restore the rows. The event is then passed on to the default handling.
        mediaController = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);
                    firstRow.setVisibility(View.VISIBLE);
                    firstRightRow.setVisibility(View.VISIBLE);
                    secondRow.setVisibility(View.VISIBLE);
                    thirdRow.setVisibility(View.VISIBLE);
                    fourthRow.setVisibility(View.VISIBLE);
                    fifthRow.setVisibility(View.VISIBLE);                    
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

        // On completion of video playback, hide the video and restore the rows.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            // Same restore steps as the Back handler, applied when playback ends on its own.
            @Override
            public void onCompletion(MediaPlayer mp) {
            	videoView.stopPlayback();
                videoView.setVisibility(View.GONE);
                firstRow.setVisibility(View.VISIBLE);
                firstRightRow.setVisibility(View.VISIBLE);
                secondRow.setVisibility(View.VISIBLE);
                thirdRow.setVisibility(View.VISIBLE);
                fourthRow.setVisibility(View.VISIBLE);
                fifthRow.setVisibility(View.VISIBLE)
                ;
            }

        });
    }

    /**
     * Each goTo method sends the url and name extras, the same pair HomeActivity sends to its web
     * view.
     */
    public void goToFacebook(View v) {
        Intent i = new Intent(this, InfoWebViewActivity.class);
        i.putExtra("url", "https://www.facebook.com/example");
        i.putExtra("name", "Facebook");
        startActivity(i);
    }

    public void goToTwitter(View v) {
        Intent i = new Intent(this, InfoWebViewActivity.class);
        i.putExtra("url", "https://twitter.com/example");
        i.putExtra("name", "Twitter");
        startActivity(i);
    }

    public void goToSite(View v) {
        Intent i = new Intent(this, InfoWebViewActivity.class);
        i.putExtra("url", "http://www.charity-site.example/");
        i.putExtra("name", "iGab");
        startActivity(i);
    }

    public void goToNP(View v) {
        Intent i = new Intent(this, InfoWebViewActivity.class);
        i.putExtra("url", "http://www.developer-studio.example/");
        i.putExtra("name", "Web");
        startActivity(i);
    }

    /**
     * German locales get one help page and every other language gets the other, matching
     * HomeActivity.sharingTips.
     */
    public void goToHelp(View v) {
        Intent i = new Intent(this, InfoWebViewActivity.class);
        String lang = Locale.getDefault().getLanguage();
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
     * Finishing returns to the screen that started this one.
     */
    public void close(View v) {
        finish();
    }

    /**
     * Uses ACTION_VIEW, so the system picks an app for the link; the embedded video view is not
     * used.
     */
    public void startDemo(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=PDC93p_HOcQ")));
    }
}
