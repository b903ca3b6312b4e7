/*
 * Tests RecordActivity and RecordSettingsActivity against a simulated microphone fed through
 * Robolectric's ShadowAudioRecord. Microphone yields a fixed pattern of silence and tone at the
 * real sample rate, so the break points the recorder saves can be checked against wall-clock
 * times. Each recording test starts and stops with two clicks on the pause button, then reads the
 * marks, time spent and created-message flag from the application. A thread named AudioRecorder
 * Thread tells whether the recorder is still writing.
 */
package eu.obrelio.iGab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    GekkoApplication app;

    @Before
    public void setUp() {
        AppHost.device(new StandInBillingService());
        app = GekkoApplication.getInstance();
    }

    /** A microphone paced at the real rate: silence, then tone from 0.5 s to 1.5 s and after 3 s. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Taken at the first read, so pacing is measured from when recording begins rather than
         * from construction.
         */
        long start;
        /**
         * Samples handed out so far; it drives both the tone position and the pacing deadline.
         */
        long samples;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
            if (start == 0) {
                start = System.nanoTime();
            }
            for (int i = 0; i < size; i++, samples++) {
                // Position of this sample in seconds: after half a second's worth of samples t is
                // 0.5, where the first tone starts.
                double t = samples / (double) StaticData.RECORDER_SAMPLERATE;
                boolean tone = (t >= 0.5 && t < 1.5) || t >= 3.0;
                buffer[offset + i] = (short) (tone ? 8000 * Math.sin(samples / 10.0) : 0);
            }
            // Deadline at which these samples would have been captured live; after
            // RECORDER_SAMPLERATE samples it is one second after start, and the spin holds the
            // reader until then.
            long due = start + samples * 1000000000L / StaticData.RECORDER_SAMPLERATE;
            while (System.nanoTime() < due) {
                Thread.onSpinWait();
            }
            return size;
        }
    }

    @Test
    public void recordsTheMessageWithItsBreakPoints() throws Exception {
        Gabber bob = new Gabber();
        bob.setGabberName("Bob");
        bob.setPath(PreviewTest.BOB);
        app.setSelectedGabber(bob);
        ShadowAudioRecord.setSource(new Microphone());
        Activity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertEquals("Bob", ((TextView) record.findViewById(R.id.record_avatar_name)).getText().toString());

        // The first click starts recording and the second one below stops it.
        record.findViewById(R.id.record_pause_button).performClick();
        long started = System.currentTimeMillis();
        // 3.6 s covers the first silence, the first tone, the second silence and 0.6 s of the last
        // tone.
        AppHost.await(() -> System.currentTimeMillis() - started > 3600);
        assertTrue(Integer.parseInt(((TextView) record.findViewById(R.id.timer)).getText().toString()) <= 27);
        record.findViewById(R.id.record_pause_button).performClick();
        // The writer thread must already be gone when the stopping click returns.
        assertFalse("the writer has closed the file", writing());

        List<Float> points = app.getSavedBreakPoints();
        // Each mark may be 0.3 s either way, so 1.75 accepts anything from 1.45 to 2.05.
        float[] expected = {0f, 0.5f, 1.75f, 3.0f};
        assertEquals(points.toString(), 5, points.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(points.toString(), expected[i], points.get(i), 0.3f);
        }
        // The fifth mark is the recording's end: time spent is in milliseconds, so 3700 ms must
        // match a mark of 3.7.
        assertEquals(app.getTimeSpent() / 1000f, points.get(4), 0.001f);
        assertTrue(app.hasCreatedMessage());
        assertTrue(record.isFinishing());
        long bytes = new File(StaticData.TMP_PATH_AUDIO + "/audio.pcm").length();
        // More than three seconds of two-byte samples must have reached the file.
        assertTrue(bytes > 3 * 2 * StaticData.RECORDER_SAMPLERATE);
    }

    /**
     * Looks for the recorder's writer thread by name among every live thread in the JVM.
     */
    static boolean writing() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AudioRecorder Thread"));
    }

    /** Records 1 s (tone from 0.5 s) at the given volume setting and returns the marks. */
    static List<Float> recordAt(int setting) throws Exception {
        GekkoApplication.getInstance().setAudioSettings(setting);
        ShadowAudioRecord.setSource(new Microphone());
        Activity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        record.findViewById(R.id.record_pause_button).performClick();
        // One second of recording covers 0.5 s of silence and then 0.5 s of tone.
        Thread.sleep(1000);
        record.findViewById(R.id.record_pause_button).performClick();
        return GekkoApplication.getInstance().getSavedBreakPoints();
    }

    @Test
    public void theVolumeSettingDecidesWhatCountsAsTalk() throws Exception {
        // The tone is loud enough for "quietly" and too soft for "loudly".
        assertEquals(3, recordAt(0).size());
        // The saved marks are still those of the quiet run, whose second mark is where the tone
        // began.
        assertEquals(0.5f, app.getSavedBreakPoints().get(1), 0.3f);
        // At setting 2 the tone does not count, so one mark fewer is saved.
        assertEquals(2, recordAt(2).size());
    }

    @Test
    public void leavingWhileRecordingStopsTheRecorder() throws Exception {
        ShadowAudioRecord.setSource(new Microphone());
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class).setup();
        controller.get().findViewById(R.id.record_pause_button).performClick();
        assertTrue(writing());
        // Leaving through pause, stop and destroy must end the writer thread and leave no message
        // marked as created.
        controller.pause().stop().destroy();
        assertFalse(writing());
        assertFalse(app.hasCreatedMessage());
    }

    @Test
    public void settingsCheckTheSavedLevelAndSaveTheChosenOne() {
        Activity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // The settings menu item must start RecordSettingsActivity.
        shadowOf(record).clickMenuItem(R.id.action_settings);
        assertEquals(RecordSettingsActivity.class.getName(),
                shadowOf(record).getNextStartedActivity().getComponent().getClassName());

        // A saved level of 2 must show as the Loudly button checked.
        app.setAudioSettings(2);
        Activity settings = Robolectric.buildActivity(RecordSettingsActivity.class).setup().get();
        RadioGroup group = settings.findViewById(R.id.radioSpeak);
        assertEquals(R.id.radioLoudly, group.getCheckedRadioButtonId());
        // Clicking Quietly saves 0 straight away.
        settings.findViewById(R.id.radioQuietly).performClick();
        assertEquals(0, app.getAudioSettings());
    }
}
