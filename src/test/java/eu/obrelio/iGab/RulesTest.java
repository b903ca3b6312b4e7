/*
 * Checks two pieces of logic directly: the break-point level and category-title lookups in
 * StaticData, and PreviewActivity's rule for which slideshow frames fall into a pause. The second
 * test saves an existing movie name first, so the preview activity is built without making a
 * movie, and then calls its helpers on a list of placeholder frames.
 */
package eu.obrelio.iGab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void breakPointLevelsAndCategoryTitles() {
        // Both -1 and 3 give 1.5, unlike the levels 0.09 and 0.18 at indices 0 and 2.
        assertEquals(1.5f, StaticData.getAudioBreakPointAtIndex(-1), 0f);
        assertEquals(0.09f, StaticData.getAudioBreakPointAtIndex(0), 0f);
        assertEquals(0.18f, StaticData.getAudioBreakPointAtIndex(2), 0f);
        assertEquals(1.5f, StaticData.getAudioBreakPointAtIndex(3), 0f);

        Context context = GekkoApplication.getInstance();
        List<String> titles = new ArrayList<>();
        for (String category : StaticData.AVATAR_CATEGORIES) {
            titles.add(context.getString(StaticData.getString(category)));
        }
        // Titles come out in the order of AVATAR_CATEGORIES.
        assertEquals(Arrays.asList("Charity", "Happy", "Sad", "Angry"), titles);
        // An unknown category gives resource id 0.
        assertEquals(0, StaticData.getString("AVATAR_CATEGORY_UNKNOWN"));
    }

    /** Frames at 4 fps inside (start, end) pairs become the pause frame; the edges keep theirs. */
    @Test
    public void pauseFramesFallStrictlyInsideWholePairs() throws Exception {
        AppHost.device(new StandInBillingService());
        GekkoApplication app = GekkoApplication.getInstance();
        File movie = new File(Environment.getExternalStorageDirectory(), "iGab/old.mp4");
        movie.getParentFile().mkdirs();
        movie.createNewFile();
        app.setLastVideoName("old.mp4");
        // At 4 fps frame i sits at i/4 s; the pairs are (1.0, 2.0) and (2.4, 2.9), and 3.0 has no
        // partner.
        List<Float> breakPoints = new ArrayList<>(Arrays.asList(1.0f, 2.0f, 2.4f, 2.9f, 3.0f));
        app.saveBreakPoints(breakPoints);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();

        List<String> frames = new ArrayList<>(Collections.nCopies(13, "talk"));
        preview.replaceImagesAtBreakPoints(frames, "pause");
        List<String> expected = new ArrayList<>(Collections.nCopies(13, "talk"));
        // Frames 5 to 7 (1.25 to 1.75 s) and 10, 11 (2.5, 2.75 s) lie strictly inside; frames 4
        // and 8, at exactly 1.0 and 2.0 s, keep their image.
        for (int i : new int[] {5, 6, 7, 10, 11}) {
            expected.set(i, "pause");
        }
        assertEquals(expected, frames);
        // After the call the list passed to saveBreakPoints holds four entries.
        assertEquals(4, breakPoints.size());
        // 2.9 is an end point and so outside the range, while 2.6 lies between 2.4 and 2.9.
        assertFalse(preview.isInPauseRange(2.9f));
        assertTrue(preview.isInPauseRange(2.6f));
    }
}
