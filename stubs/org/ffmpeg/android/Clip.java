/*
 * Stand-in for org.ffmpeg.android.Clip, which no registry serves: a media file handed to
 * FfmpegController by its path.
 */
package org.ffmpeg.android;

public class Clip {

    public String path;

    public Clip(String path) {
        this.path = path;
    }
}
