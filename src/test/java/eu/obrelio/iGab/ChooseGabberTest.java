/*
 * Checks ChooseGabberActivity's gabber table and ChooseGabberLayout's paging under Robolectric,
 * with StandInBillingService bound before each test. The table alternates a header row and a strip
 * row, so section s has its header at child 2s and its strip inside child 2s+1; both sections and
 * gabber rely on that layout. The tests cover the category order and names, selecting an ordinary
 * gabber, paging a strip by a fling, and the charity gabber, which opens the buy screen until its
 * SKU is marked purchased.
 */
package eu.obrelio.iGab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChooseGabberTest {

    /**
     * Both fields are rebuilt by setUp before each test.
     */
    GekkoApplication app;
    ChooseGabberActivity choose;

    @Before
    public void setUp() {
        // Billing is bound before the activity is built, so creation finds a service for the
        // billing intent.
        AppHost.device(new StandInBillingService());
        app = GekkoApplication.getInstance();
        choose = Robolectric.buildActivity(ChooseGabberActivity.class).setup().get();
    }

    /** Each section's title followed by the names in its strip. */
    static List<List<String>> sections(ChooseGabberActivity choose) {
        ViewGroup table = (ViewGroup) choose.findViewById(R.id.gabbers_table);
        List<List<String>> sections = new ArrayList<>();
        // Steps by two because each section takes a header row and a strip row.
        for (int i = 0; i < table.getChildCount(); i += 2) {
            List<String> section = new ArrayList<>();
            section.add(((TextView) table.getChildAt(i).findViewById(R.id.header_title)).getText().toString());
            // The strip is the first child of the row that follows the header.
            ViewGroup strip = (ViewGroup) ((ViewGroup) table.getChildAt(i + 1)).getChildAt(0);
            for (int j = 0; j < strip.getChildCount(); j++) {
                section.add(((TextView) strip.getChildAt(j).findViewById(R.id.title)).getText().toString());
            }
            sections.add(section);
        }
        return sections;
    }

    static View gabber(ChooseGabberActivity choose, int section, int index) {
        ViewGroup table = (ViewGroup) choose.findViewById(R.id.gabbers_table);
        // For example, section 2 (Sad) reads its strip from table child 5.
        ViewGroup strip = (ViewGroup) ((ViewGroup) table.getChildAt(2 * section + 1)).getChildAt(0);
        // Returns the image view, the part that takes the click.
        return strip.getChildAt(index).findViewById(R.id.image);
    }

    @Test
    public void showsTheCategoriesInOrderAndSelectsTheTappedGabber() {
        // Bob appears in three categories, so one gabber can belong to several sections.
        assertEquals(Arrays.asList(Arrays.asList("Charity", "Terra Mater"), Arrays.asList("Happy", "Ann", "Bob"),
                Arrays.asList("Sad", "Bob"), Arrays.asList("Angry", "Bob")), sections(choose));

        // Set before the tap to show that choosing a gabber clears the created message, as the
        // last assert checks.
        app.setMessageCreated(true);
        // Section 2, index 0 is Bob in Sad; the path asserted next carries that category.
        gabber(choose, 2, 0).performClick();
        assertTrue(choose.isFinishing());
        assertEquals("iGab-Gabber/AVATAR_CATEGORY_SAD/Bob - sad", app.getSelectedGabber().getPath());
        assertEquals("Bob", app.getSelectedGabber().getGabberName());
        assertTrue(app.hasChosenGabber() && !app.hasCreatedMessage());
    }

    @Test
    public void aFlingFromRightToLeftPagesTheStripForward() {
        List<Gabber> bobs = new ArrayList<>();
        // Eight copies of one gabber give the strip more than one page to scroll.
        for (int i = 0; i < 8; i++) {
            bobs.add(new Gabber());
            bobs.get(i).setPath(PreviewTest.BOB);
        }
        ChooseGabberLayout strip = new ChooseGabberLayout(choose, bobs);
        // An exact 300 by 300 size makes one page 300 pixels wide.
        int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        strip.measure(size, size);
        strip.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // Sends a down at x 250, a move at 150 and an up at 50, 10 ms apart, on y 290: a fast
            // right-to-left drag of 200 pixels.
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 250 - 100 * i, 290, 0));
        }
        // Advances a second of looper time so the scroll animation can finish before computeScroll
        // applies it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        strip.computeScroll();
        // One page forward equals the strip's 300-pixel width.
        assertEquals(300, strip.getScrollX());
    }

    @Test
    public void theCharityGabberIsSoldUntilBought() {
        // While the charity gabber is unbought, the tap starts CharityBuyActivity for a result and
        // selects nothing.
        gabber(choose, 0, 0).performClick();
        assertEquals(CharityBuyActivity.class.getName(),
                shadowOf(choose).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(app.getSelectedGabber());

        // Marking the SKU purchased in the app is enough for the next tap to select the gabber
        // directly.
        app.setItemPurchased(app.getString(R.string.purchase_sku), true);
        gabber(choose, 0, 0).performClick();
        assertEquals("Terra Mater", app.getSelectedGabber().getGabberName());
        // Once bought, no buy screen is started.
        assertNull(shadowOf(choose).getNextStartedActivityForResult());
    }
}
