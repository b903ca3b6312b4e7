/*
 * Process-wide application object that holds the user's progress through the app and prepares the
 * tools the app uses. onCreate stores the singleton and then initializes it: it loads the
 * "pref_key" preferences, runs GekkoInstaller once on the first launch, recreates the temp folders
 * and loads the FFmpeg binary. Flags such as the chosen gabber, message, preview, share, purchases
 * and audio setting are saved to preferences. The selected gabber, audio break points, time spent
 * and charity flag live only in memory and are lost when the process ends. Most preference
 * accessors need initializeInstance to have run first.
 */
package eu.obrelio.iGab;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class GekkoApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before the application has been created.
     */
    private static GekkoApplication sInstance;
    public static FFmpeg fFmpeg;
    /**
     * Loaded at the start of initializeInstance; only isFirstRun and shouldShowVideo check it for
     * null.
     */
    SharedPreferences mPref;

    /**
     * Chunk size for pipeStreams: 4 * 1024 = 4096 bytes per read.
     */
    private static final int IO_BUFFER_SIZE = 4 * 1024;
    List<Float> audioBreakPoints = new ArrayList<Float>();
    long timeSpent = 0;
    /**
     * Held only in memory, so after a process restart getSelectedGabber returns null even when
     * gabber_chosen is still true in preferences.
     */
    Gabber gabber = null;

    boolean showCharity = false;

    public boolean hasChosenGabber() {
        return mPref.getBoolean("gabber_chosen", false);
    }

    public boolean hasCreatedMessage() {
        return mPref.getBoolean("message_created", false);
    }

    public boolean hasPreviewGabber() {
        return mPref.getBoolean("preview_gabber", false);
    }

    public boolean hasShareGabber() {
        return mPref.getBoolean("share_gabber", false);
    }

    public String getLastVideoName() {
        return mPref.getString("last_video_name", null);
    }

    /**
     * commit() writes synchronously, so this and the other setters block until the value is saved.
     */
    public void setChosenGabber(boolean chosen) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean("gabber_chosen", chosen);
        edit.commit();
    }

    public void setMessageCreated(boolean messageCreated) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean("message_created", messageCreated);
        edit.commit();
    }

    public void setPreviewGabber(boolean preview) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean("preview_gabber", preview);
        edit.commit();
    }

    public void setShareGabber(boolean shared) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean("share_gabber", shared);
        edit.commit();
    }

    public void setLastVideoName(String lastVideoName) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putString("last_video_name", lastVideoName);
        edit.commit();
    }

    public static GekkoApplication getInstance() {
        return sInstance;
    }

    public void onCreate() {
        super.onCreate();
        // Assigned before initialization, so getInstance already returns this object while the
        // instance is set up.
        sInstance = this;
        sInstance.initializeInstance();
    }

    private void initializeInstance() {
        mPref = getApplicationContext().getSharedPreferences("pref_key", Context.MODE_PRIVATE);

        // setRunned runs only after install returns, so an exception from install leaves the
        // first-run flag set and the install runs again on the next start.
        if (isFirstRun()) {
            GekkoInstaller installer = new GekkoInstaller(getAssets(), getPackageName());
            installer.install();
            setRunned();
        }

        // Any existing entry at the temp path is deleted before mkdirs recreates the folder chain.
        File f = new File(StaticData.TMP_PATH);
        if (f.exists()) {
            f.delete();
        }

        // mkdirs reports false when it created nothing, so the log shows whether the folder was
        // made on this run.
        boolean created = f.mkdirs();

        Log.i(StaticData.TAG, "CREATED TMP PATH?: " + ( created ? "yes" : "no"));

        f = new File(StaticData.TMP_PATH_AUDIO);
        if (f.exists()) {
            f.delete();
        }

        created = f.mkdirs();

        Log.i(StaticData.TAG, "CREATED TMP PATH?: " + ( created ? "yes" : "no"));

        // fFmpeg is assigned even when loadBinary later throws; a device without support is only
        // logged.
        fFmpeg = FFmpeg.getInstance(getApplicationContext());

        try {
            fFmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the raw libffmpeg resource into the app files folder only when that file is absent,
     * and then marks the file executable on every call.
     */
    private void installFfmpegLib() {

        File dir = getFilesDir();

        if (!dir.exists()) {
            dir.mkdir();
        }

        File ffmpegFile = new File(dir, "libffmpeg.so");

        Log.d(StaticData.TAG, "ffmpeg install path: " + ffmpegFile);

        if (!ffmpegFile.exists())
        {
            try
            {
                ffmpegFile.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(StaticData.TAG, "Failed to create new file!", e);
            }
            installBinaryFromRaw(this,
                    R.raw.libffmpeg,
                    ffmpegFile
            );
        }
        else
        {
            Log.d(StaticData.TAG, "It was installed");
        }

        boolean exe = ffmpegFile.setExecutable(true);

        Log.d(StaticData.TAG, "ffmpeg is exe?: " + exe);

    }

    /**
     * The copy and the chmod run only when both streams opened; if either one is null, nothing is
     * written.
     */
    public static void installBinaryFromRaw(Context context, int resourceId, File destination)
    {
        InputStream binFile = context.getResources().openRawResource(resourceId);

        OutputStream outFileStream = getFileOutputStream(destination);

        if(binFile != null && outFileStream != null)
        {
            pipeStreams(binFile, outFileStream);
            try
            {
                binFile.close();
                outFileStream.close();
            }
            catch (IOException e)
            {
                Log.e(StaticData.TAG, "Failed to close streams!", e);
            }

            // Integer.toString(777) gives the text "777", so the command run is "chmod 777
            // <path>".
            doChmod(destination, 777);

        }
    }

    /**
     * Returns null instead of throwing when the file can't be opened for writing.
     */
    public static OutputStream getFileOutputStream(File destination)
    {
        OutputStream returnStream = null;
        try{
            returnStream = new FileOutputStream(destination);
        }
        catch(FileNotFoundException ffe){
            Log.e(StaticData.TAG, "File not found attempting to stream file.", ffe);
        }
        return returnStream;
    }

    public static void pipeStreams(InputStream input, OutputStream output){
        int bytesRead;
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        try{
            // The loop stops when read returns 0 or -1; on an IOException, the bytes already
            // written stay in the output.
            while( (bytesRead = input.read(buffer)) > 0){
                output.write(buffer, 0, bytesRead);
            }
        }
        catch(IOException ioe){
            Log.e(StaticData.TAG, "Error writing stream.", ioe);
        }
    }

    /**
     * Builds the command "chmod <value> <absolute path>" from the decimal text of the value.
     */
    public static void doChmod(File file, int chmodValue){

        StringBuilder cmd = new StringBuilder();
        cmd.append("chmod");
        cmd.append(' ');
        cmd.append(Integer.toString(chmodValue));
        cmd.append(' ');
        cmd.append(file.getAbsolutePath());

        try{
            // exec starts the process but doesn't wait for it, so the mode change may finish after
            // this method returns.
            Runtime.getRuntime().exec(cmd.toString());
        }
        catch(IOException ioe){
            Log.e(StaticData.TAG, "Error performing chmod", ioe);
        }

    }

    /**
     * Returns false when the preferences aren't loaded yet, and true when the key has never been
     * written.
     */
    public boolean isFirstRun() {
        if (mPref == null) return false;
        return mPref.getBoolean("is_first_run", true);
    }

    public void setRunned() {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean("is_first_run", false);
        edit.commit();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void saveBreakPoints(List<Float> audioBreakPoints) {
        this.audioBreakPoints = audioBreakPoints;
    }

    public void saveTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public List<Float> getSavedBreakPoints() {
        return audioBreakPoints;
    }

    public long getTimeSpent() {
        return timeSpent;
    }

    /**
     * Saves the chosen flag to preferences but keeps the gabber itself only in memory.
     */
    public void setSelectedGabber(Gabber gabber) {
        setChosenGabber(true);
        this.gabber  = gabber;
    }

    public Gabber getSelectedGabber() {
        return gabber;
    }

    /**
     * The value goes under "not_show_video", and shouldShowVideo returns exactly the value stored
     * here.
     */
    public void setShowVideo(boolean notShow) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean("not_show_video", notShow);
        edit.commit();
    }

    public boolean shouldShowVideo() {
        // Defaults to true when the preferences aren't loaded or the key has never been set.
        return mPref != null ? mPref.getBoolean("not_show_video", true) : true;
    }

    public void setItemPurchased(String sku, boolean purchased) {
        SharedPreferences.Editor edit = mPref.edit();
        // One key per SKU, made by prefixing "purchased": for example, SKU "x" is stored as
        // "purchasedx".
        edit.putBoolean("purchased" + sku, purchased);
        edit.commit();
    }

    public boolean isItemPurchased(String sku) {
        return mPref.getBoolean("purchased" + sku, false);
    }

    public void setShowCharity(boolean showCharity) {
        this.showCharity = showCharity;
    }

    public boolean shouldShowCharity() {
        return this.showCharity;
    }

    /**
     * Goes through the singleton, which is this same object once onCreate has run.
     */
    public void clearAppState() {
        GekkoApplication.getInstance().setChosenGabber(false);
        GekkoApplication.getInstance().setMessageCreated(false);
        GekkoApplication.getInstance().setPreviewGabber(false);
        GekkoApplication.getInstance().setShareGabber(false);
        // Putting a null string removes the key, so getLastVideoName then returns its null
        // default.
        GekkoApplication.getInstance().setLastVideoName(null);
    }

    public int getAudioSettings() {
        // Defaults to 1 when no audio setting has been saved.
        return mPref.getInt("audio_settings", 1);
    }

    public void setAudioSettings(int idx) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putInt("audio_settings", idx);
        edit.commit();
    }
}
