/*
 * Checks app start-up: after setUp the application has installed the gabber and powered_by frames
 * and the audio folder, it does so only on first run, and launching reaches HomeActivity. It also
 * walks the splash screen through the intro video, its tooltip toggle and its button to Home, then
 * checks that the next start skips the video.
 */
package eu.obrelio.iGab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    GekkoApplication app;

    @Before
    public void setUp() {
        AppHost.device(new StandInBillingService());
        app = GekkoApplication.getInstance();
    }

    @Test
    public void firstStartInstallsTheFramesOnceAndLaunchReachesHome() throws Exception {
        File frame = new File(StaticData.TMP_PATH, PreviewTest.BOB + "/mouth_open.png");
        // The first-run install has already placed the frames under TMP_PATH.
        assertTrue(frame.exists());
        assertTrue(new File(StaticData.TMP_PATH, "powered_by_010.png").exists());
        assertFalse(app.isFirstRun());
        assertTrue(new File(StaticData.TMP_PATH_AUDIO).isDirectory());

        // A second onCreate, no longer on first run, must not restore the deleted frame.
        frame.delete();
        app.onCreate();
        assertFalse(frame.exists());

        // AppHost.launch returns the activity the app opens at launch.
        assertEquals(HomeActivity.class, AppHost.launch().getClass());
    }

    @Test
    public void splashPlaysTheIntroAndItsButtonsReachHome() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        StretchVideoView video = splash.findViewById(R.id.videoViewSplash);
        // Three seconds on the main looper let the logo give way to the intro video.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.findViewById(R.id.imgLogo).getVisibility());
        assertTrue(video.isShown());
        assertEquals("android.resource://eu.obrelio.iGab/" + R.raw.video_intro, shadowOf(video).getVideoURIString());

        View tooltip = splash.findViewById(R.id.tooltipVideo);
        // Each call flips the tooltip between visible and invisible.
        splash.showOrHideTooltip(null);
        assertEquals(View.VISIBLE, tooltip.getVisibility());
        splash.showOrHideTooltip(null);
        assertEquals(View.INVISIBLE, tooltip.getVisibility());

        // The button row is the second child of the video's parent; its second button goes to Home
        // and stops the intro from playing again.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) video.getParent()).getChildAt(1);
        buttons.getChildAt(1).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.shouldShowVideo());

        // Next start: no video, straight to Home after the logo.
        SplashScreen again = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // After the same three seconds without a video, the splash finishes on its own.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(again.findViewById(R.id.videoViewSplash).isShown());
        assertTrue(again.isFinishing());
    }
}
