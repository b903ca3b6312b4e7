package eu.obrelio.iGab;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the frames a movie is made of (the gabber tree and the powered_by_*.png files) out of
 * the assets into StaticData.TMP_PATH, keeping their relative paths, where PreviewActivity and
 * the FfmpegController look for them.
 */
public class GekkoInstaller {

    private AssetManager assets;
    private String packageName;

    public GekkoInstaller(AssetManager assets, String packageName) {
        this.assets = assets;
        this.packageName = packageName;
    }

    public void install() {
        Log.i(StaticData.TAG, "Installing the frames of " + packageName);
        try {
            copyAsset(StaticData.MAIN_BUNDLE_AVATAR_FOLDER_NAME);
            for (String name : assets.list("")) {
                if (name.startsWith("powered_by_") && name.endsWith(".png")) {
                    copyAsset(name);
                }
            }
        } catch (IOException e) {
            Log.e(StaticData.TAG, "Failed to install the frames", e);
        }
    }

    /**
     * A path that lists children is a folder and is copied recursively; any other is a file.
     */
    private void copyAsset(String path) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            for (String child : children) {
                copyAsset(path + "/" + child);
            }
            return;
        }
        File destination = new File(StaticData.TMP_PATH, path);
        destination.getParentFile().mkdirs();
        InputStream input = assets.open(path);
        OutputStream output = GekkoApplication.getFileOutputStream(destination);
        if (output != null) {
            GekkoApplication.pipeStreams(input, output);
            output.close();
        }
        input.close();
    }

    /**
     * Empties the app's cache folder.
     */
    public void trimCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
    }

    private static void deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        file.delete();
    }
}
