/*
 * Checks the info page's links, Home's tips and info buttons, and both web page activities under
 * Robolectric. assertOpens taps a row and compares the next started screen's class and its url and
 * name extras. The help row's page depends on Locale.getDefault, so the test switches the default
 * and restoreLocale puts the saved one back after each test. The last test builds WebViewActivity
 * and its subclass with the same extras and checks the title, the loaded URL and that a
 * WebViewClient is set.
 */
package eu.obrelio.iGab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.android.vending.billing.StandInBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * The help page for English; Home's sharing tips open it as well.
     */
    static final String FORUM = "https://helpdesk.example/forums/21588598";
    /**
     * The help page the help row opens when the default locale is German.
     */
    static final String GERMAN_FORUM = "https://helpdesk.example/forums/21575091";
    /**
     * Captured when the test instance is created, before any test changes the default.
     */
    final Locale locale = Locale.getDefault();
    InfoActivity info;

    @Before
    public void setUp() {
        AppHost.device(new StandInBillingService());
        info = Robolectric.buildActivity(InfoActivity.class).setup().get();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    void assertOpens(int row, Class<?> screen, String url, String name) {
        info.findViewById(row).performClick();
        // nextScreen skips intents without a component, so this is the first app screen started.
        Intent page = AppHost.nextScreen(info);
        assertEquals(screen.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra("url"));
        assertEquals(name, page.getStringExtra("name"));
    }

    @Test
    public void linksOpenTheirPagesAndHelpFollowsTheLanguage() {
        assertOpens(R.id.first_row, InfoWebViewActivity.class, "https://www.facebook.com/example", "Facebook");
        assertOpens(R.id.first_right_row, InfoWebViewActivity.class, "https://twitter.com/example", "Twitter");
        assertOpens(R.id.second_row, InfoWebViewActivity.class, "http://www.charity-site.example/", "iGab");
        assertOpens(R.id.third_row, InfoWebViewActivity.class, "http://www.developer-studio.example/", "Web");
        // The help row reads the default locale at tap time, so switching the locale between taps
        // changes the page it opens.
        Locale.setDefault(Locale.ENGLISH);
        assertOpens(R.id.fourth_row, InfoWebViewActivity.class, FORUM, "iGab");
        Locale.setDefault(Locale.GERMAN);
        assertOpens(R.id.fourth_row, InfoWebViewActivity.class, GERMAN_FORUM, "iGab");

        info.findViewById(R.id.fifth_row).performClick();
        // The demo row sends a view intent without a component, so it is read with
        // getNextStartedActivity instead of nextScreen.
        Intent demo = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, demo.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=PDC93p_HOcQ"), demo.getData());

        // close, called with no view, finishes the info screen.
        info.close(null);
        assertTrue(info.isFinishing());
    }

    @Test
    public void homeOpensTipsAndInfo() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Billing here is the StandInBillingService bound by setUp.
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.sharingTips).performClick();
        Intent tips = AppHost.nextScreen(home);
        assertEquals(WebViewActivity.class.getName(), tips.getComponent().getClassName());
        assertEquals(FORUM, tips.getStringExtra("url"));
        home.info(null);
        assertEquals(InfoActivity.class.getName(), AppHost.nextScreen(home).getComponent().getClassName());
    }

    @Test
    public void webPagesShowTheirUrlUnderTheirName() {
        // InfoWebViewActivity adds nothing to WebViewActivity, so both must behave alike.
        for (Class<? extends Activity> screen : Arrays.asList(WebViewActivity.class, InfoWebViewActivity.class)) {
            Intent intent = new Intent().putExtra("url", FORUM).putExtra("name", "Help");
            Activity page = Robolectric.buildActivity(screen, intent).setup().get();
            assertEquals("Help", page.getTitle().toString());
            WebView web = (WebView) page.findViewById(R.id.webView);
            assertEquals(FORUM, shadowOf(web).getLastLoadedUrl());
            // A WebViewClient is set, so tapped links load inside the view instead of leaving the
            // app.
            assertNotNull(shadowOf(web).getWebViewClient());
        }
    }
}
