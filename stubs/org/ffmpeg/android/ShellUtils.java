/*
 * Stand-in for org.ffmpeg.android.ShellUtils, which no registry serves: the callback through
 * which FfmpegController reports a command's output and its exit code.
 */
package org.ffmpeg.android;

public class ShellUtils {

    public interface ShellCallback {
        void shellOut(String shellLine);

        void processComplete(int exitValue);
    }
}
