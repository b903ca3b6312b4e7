/*
 * Holds shared constants: the audio format used for recording and playback, storage paths on
 * external storage, file and folder names, and two lookups. One lookup maps a volume-setting index
 * to a breakpoint value; the other maps an avatar category key to its string resource id.
 */
package eu.obrelio.iGab;

import android.media.AudioFormat;
import android.os.Environment;

public class StaticData {
	
	/**
	 * RecordActivity uses these for both AudioRecord and AudioTrack, so the PCM file is played
	 * back with the same rate and format it was recorded with.
	 */
	public static final int RECORDER_SAMPLERATE = 44100;
	public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Maps 0, 1 and 2 to 0.09, 0.14 and 0.18; any other index, including -1, returns 1.5.
	 */
	public static float getAudioBreakPointAtIndex(int index){
		float[] breakPoints = {0.09f, 0.14f, 0.18f};
		float bp = 1.5f; 
		if(index<3 && index>=0){
			bp = breakPoints[index];
		}
		return bp;
	}

	public static String TAG="i-Gab";
    public static final boolean IS_DEBUG_ALL = false;  // Debug all
	/**
	 * Not final; it gates the RMS and pause or talk logging in RecordActivity.
	 */
	public static boolean IS_DEBUG=true;
	public static final boolean IS_DEBUG_XML =false;
	public static String APP_ID = "APP_ID_PLACEHOLDER";
	
	/**
	 * These paths are computed once, when the class is first loaded, from the external storage
	 * root.
	 */
	public static String HOME_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static String EXE_PATH = Environment.getExternalStorageDirectory()+"/iGab/exe/";
	public static String TMP_PATH = Environment.getExternalStorageDirectory()+"/iGab/tmp/";
	public static String TMP_PATH_AUDIO = Environment.getExternalStorageDirectory()+"/iGab/audio/";
	public static String FINAL_MOVIE_FILE_NAME = "audio_video_movie.mp4";
	public static String MY_MOVIE_FOLDER_NAME = "My_Movies";
	public static String MY_AUDIO_FOLDER_NAME = "My_Audio_Messages";
	public static String MY_AUDIO_FILE_MAP_PATH = StaticData.MY_AUDIO_FOLDER_NAME+"AUDIO_FILE_MAPplist";
	public static String MY_VIDEO_PATH = StaticData.HOME_DIR+"/"+StaticData.MY_MOVIE_FOLDER_NAME;
	public static String MAIN_BUNDLE_AVATAR_FOLDER_NAME = "iGab-Gabber";
	public static String MY_AVATAR_FOLDER_NAME = "My_Avatars";
	public static String AVATAR_THUMB_ENDING = "thumb.png";
	public static String[] AVATAR_CATEGORIES = {"AVATAR_CATEGORY_CHARITY","AVATAR_CATEGORY_HAPPY","AVATAR_CATEGORY_SAD","AVATAR_CATEGORY_ANGRY"};
	
	public static String MESSAGE_VIDEO_FILENAME = "message_video";
	public static int MAX_MOVIE_FRAME_RATE = 12;
	public static String APP_FONT_NAME = "MarkerFelt-Thin";
	public static String APP_FONT_NAME_BOLD = "MarkerFelt-Wide";
	public static String HOME_SCREEN_FONT_NAME = "Skia";
	
	/**
	 * Returns the string resource id for a category key, or 0 for an unknown key; the keys are
	 * distinct, so at most one check matches.
	 */
	public static int getString(String string) {
		int resId = 0;
		if(string.equals(AVATAR_CATEGORIES[0])){
			resId = R.string.AVATAR_CATEGORY_CHARITY;
		}
		if(string.equals(AVATAR_CATEGORIES[1])){
			resId = R.string.AVATAR_CATEGORY_HAPPY;
		}
		if(string.equals(AVATAR_CATEGORIES[2])){
			resId = R.string.AVATAR_CATEGORY_SAD;
		}
		if(string.equals(AVATAR_CATEGORIES[3])){
			resId = R.string.AVATAR_CATEGORY_ANGRY;
		}
		
		return resId;
	}
	
}
