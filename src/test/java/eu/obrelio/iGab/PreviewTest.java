/*
 * Drives PreviewActivity under Robolectric after setUp selects the gabber at BOB and marks a
 * message as created. One test feeds a recording and its break points through the app, then checks
 * the built movie, its WAV source, its frames and what happens when playback ends. The other
 * plants an existing movie and checks that it is replayed and that cancelling removes it. Movie
 * checks run ffprobe as a process, so that program must be on the path.
 */
package eu.obrelio.iGab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    static final String BOB = "iGab-Gabber/AVATAR_CATEGORY_HAPPY/Bob - happy";
    GekkoApplication app;

    @Before
    public void setUp() {
        // Hands AppHost a billing service that reports nothing owned and refuses every purchase,
        // before the application instance is fetched.
        AppHost.device(new StandInBillingService());
        app = GekkoApplication.getInstance();
        Gabber bob = new Gabber();
        bob.setPath(BOB);
        app.setSelectedGabber(bob);
        app.setMessageCreated(true);
    }

    @Test
    public void buildsThePreviewMovieFromTheRecordingAndPlaysIt() throws Exception {
        // 2 s of recording at 4 fps: 8 gabber frames; a pause from 0.3 s to 0.8 s closes frames 2, 3.
        try (FileOutputStream pcm = new FileOutputStream(StaticData.TMP_PATH_AUDIO + "/audio.pcm")) {
            // Two seconds of two-byte mono samples: 2 s times RECORDER_SAMPLERATE samples times 2
            // bytes each.
            byte[] samples = new byte[2 * StaticData.RECORDER_SAMPLERATE * 2];
            for (int i = 0; i < samples.length; i += 2) {
                // Only the odd byte of each two-byte sample is set, which is the high byte in
                // little-endian order, so the wave peaks near 40 × 256 = 10240.
                samples[i + 1] = (byte) (40 * Math.sin(i / 20.0));
            }
            pcm.write(samples);
        }
        // Time spent is in milliseconds, and the last break point, 2.0 s, matches it.
        app.saveTimeSpent(2000);
        app.saveBreakPoints(new ArrayList<Float>(Arrays.asList(0.3f, 0.8f, 2.0f)));

        Activity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        VideoView video = preview.findViewById(R.id.videoView);
        // Waits until the activity shows the video view, which the checks below treat as the movie
        // being ready.
        AppHost.await(() -> video.getVisibility() == View.VISIBLE);

        File movie = new File(Environment.getExternalStorageDirectory(), "iGab/" + app.getLastVideoName());
        assertEquals(movie.getPath(), shadowOf(video).getVideoPath());
        // The generated name is fourteen digits followed by .mp4.
        assertTrue(app.getLastVideoName().matches("\\d{14}\\.mp4"));
        try (RandomAccessFile wav = new RandomAccessFile(StaticData.TMP_PATH_AUDIO + "/audio.wav", "r")) {
            // In a WAV header byte 22 holds the channel count and byte 24 the sample rate, both
            // little-endian, while RandomAccessFile reads big-endian, hence the byte reversal.
            wav.seek(22);
            assertEquals(1, Short.reverseBytes(wav.readShort()));
            assertEquals(StaticData.RECORDER_SAMPLERATE, Integer.reverseBytes(wav.readInt()));
        }
        // 8 gabber frames, one second of pause, powered_by_001..009 and one second of 010.
        assertEquals("25", probe(movie, "v:0", "stream=nb_read_packets", "-count_packets"));
        // The audio track must be AAC, as the slideshow command encodes it.
        assertEquals("aac", probe(movie, "a:0", "stream=codec_name"));
        // Indices 0 to 7 are the gabber frames and index 8 is the first pause frame; at 4 fps the
        // packet count above is 8 + 4 + 9 + 4 = 25.
        String[] expected = {"mouth_closed", "mouth_half", "mouth_closed", "mouth_closed", "mouth_closed",
                "mouth_half", "mouth_open", "mouth_half", "mouth_closed"};
        for (int i = 0; i < expected.length; i++) {
            // The slideshow folder holds a copy of each image in list order, so byte equality
            // shows which gabber image sat at each position.
            assertArrayEquals("frame " + i, read(new File(StaticData.TMP_PATH, BOB + "/" + expected[i] + ".png")),
                    read(new File(StaticData.TMP_PATH, String.format("slideshow/frame_%05d.png", i))));
        }

        // Ends playback by calling the completion listener directly; the activity must then keep
        // the previewed gabber, return RESULT_OK and finish.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(app.hasPreviewGabber());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void replaysAnExistingMovieAndCancelDeletesIt() throws Exception {
        // An empty file whose name is saved in the app is enough for the activity to replay it
        // instead of building a new movie.
        File movie = new File(Environment.getExternalStorageDirectory(), "iGab/old.mp4");
        movie.getParentFile().mkdirs();
        movie.createNewFile();
        app.setLastVideoName("old.mp4");

        Activity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        VideoView video = preview.findViewById(R.id.videoView);
        assertEquals(movie.getPath(), shadowOf(video).getVideoPath());
        // A single .mp4 in the folder shows that no new movie was built.
        assertEquals(1, movie.getParentFile().list((dir, name) -> name.endsWith(".mp4")).length);

        preview.findViewById(R.id.cancel_preview_button).performClick();
        assertFalse(movie.exists());
        assertNull(app.getLastVideoName());
        assertFalse(app.hasPreviewGabber());
    }

    /**
     * Returns the first line ffprobe prints for one stream; csv=p=0 prints the value alone, such
     * as 25 for the packet count, and extra flags like -count_packets go before the file path.
     */
    static String probe(File file, String stream, String entry, String... more) throws Exception {
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-select_streams", stream,
                "-show_entries", entry, "-of", "csv=p=0"));
        cmd.addAll(Arrays.asList(more));
        cmd.add(file.getPath());
        Process p = new ProcessBuilder(cmd).start();
        return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
