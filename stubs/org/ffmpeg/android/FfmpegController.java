/*
 * Stand-in for org.ffmpeg.android.FfmpegController, which no registry serves. It hands the work
 * on to the machine's ffmpeg program (Debian's ffmpeg package). A command runs on the caller's
 * thread, and every line it prints goes to shellOut there, as its exit code goes to
 * processComplete.
 */
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class FfmpegController {

    private static final String FFMPEG = "ffmpeg";

    private final File tmpDir;

    /**
     * Image clips are paths relative to tmpDir. appRoot is where a device keeps its own ffmpeg
     * binary; the machine's ffmpeg program is used instead.
     */
    public FfmpegController(File tmpDir, File appRoot) throws IOException {
        if (!tmpDir.isDirectory() && !tmpDir.mkdirs()) {
            throw new FileNotFoundException(tmpDir.getPath());
        }
        this.tmpDir = tmpDir;
    }

    /**
     * Converts raw PCM samples in the given sample format, channels and rate to a WAV file.
     */
    public void convertPCMToWav(Clip in, String out, String format, int channels, int rate,
            ShellUtils.ShellCallback callback) {
        run(callback, FFMPEG, "-y", "-f", format, "-ac", String.valueOf(channels),
                "-ar", String.valueOf(rate), "-i", in.path, out);
    }

    /**
     * Makes an MP4 (mpeg4 video, AAC audio) that shows each image for 1/fps s in list order,
     * repeats included, with the audio beside it. The length follows from the images and fps, so
     * the duration text is not needed.
     */
    public void createSlideshowFromImagesAndAudio(Context context, ArrayList<Clip> images,
            Clip audio, Clip out, String duration, int fps, ShellUtils.ShellCallback callback) {
        File frames = new File(tmpDir, "slideshow");
        try {
            File[] old = frames.listFiles();
            if (old != null) {
                for (File file : old) {
                    file.delete();
                }
            }
            frames.mkdirs();
            for (int i = 0; i < images.size(); i++) {
                Files.copy(new File(tmpDir, images.get(i).path).toPath(),
                        new File(frames, String.format("frame_%05d.png", i)).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            callback.shellOut(e.toString());
            callback.processComplete(1);
            return;
        }
        run(callback, FFMPEG, "-y", "-framerate", String.valueOf(fps),
                "-i", new File(frames, "frame_%05d.png").getPath(), "-i", audio.path,
                "-c:v", "mpeg4", "-q:v", "5", "-pix_fmt", "yuv420p", "-c:a", "aac", out.path);
    }

    private void run(ShellUtils.ShellCallback callback, String... command) {
        int exitValue;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                callback.shellOut(line);
            }
            exitValue = process.waitFor();
        } catch (IOException e) {
            callback.shellOut(e.toString());
            exitValue = 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exitValue = 1;
        }
        callback.processComplete(exitValue);
    }
}
