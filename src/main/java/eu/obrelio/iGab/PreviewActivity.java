/*
 * Builds and plays a preview movie of the selected avatar speaking the recorded audio. On creation
 * it sets up an ffmpeg controller, removes old WAV and MP3 outputs, and reads the pause break
 * points and recording time from the application singleton. If the last saved movie file still
 * exists, it just plays it. Otherwise a chain of background steps runs: CopyFilesTask trims the
 * cache and calls createVideo, which converts the raw PCM to WAV and, on success, starts
 * ProcessVideoTask. That task builds a frame list from the avatar's plist and passes it with the
 * WAV to ffmpeg; when that succeeds, the movie is shown and DeleteFilesTask trims the cache again.
 */
package eu.obrelio.iGab;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class PreviewActivity extends ActionBarActivity {
	
	private GekkoInstaller installer;
	private TextView titlePopup;
	private VideoView videoView;
	private MediaController mediaController;
	private ProgressBar progressBar;
	private Button cancelButton;
	/**
	 * Defaults for the frame plan: two passes over the image order, and a six-second movie when
	 * there is no recording. FPS is overwritten from the avatar plist and capped before it is
	 * used.
	 */
	int PREVIEW_IMAGE_LOOPS = 2;
	int MOVIE_LENGTH_NO_AUDIO = 6;
	int FPS = 4;
	
    private String audioOutputFile;
    private String audioMp3OutputFile;
    private String pcmOutputFile;
    /**
     * Times in seconds, read as start/end pairs of pauses. isInPauseRange drops a trailing
     * unpaired entry from this list in place.
     */
    private List<Float> audioBreakPoints = new ArrayList<Float>();
    /**
     * Recording length in milliseconds; ProcessVideoTask divides it by 1000 to size the frame
     * list.
     */
    private long timeSpent = 0;
	protected PListXMLParser parser;
	/**
	 * Folder for generated movies; the name stored on the application singleton is appended to it
	 * for playing, cancelling and the existence check.
	 */
	private String videoPath = Environment.getExternalStorageDirectory() + "/iGab/";
	/**
	 * Used for the PCM-to-WAV conversion and for the slideshow build; stays null if its
	 * constructor throws.
	 */
	private FfmpegController fc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		
		// VIDEO
		videoView = (VideoView) findViewById(R.id.videoView);
		
		// MEDIA CONTROLLER
		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		
		// Controls are shown as soon as the player is ready, so the user can pause or seek the
		// preview straight away.
		MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
			
			public void onPrepared(MediaPlayer mp) {
				mediaController.show();
			}
			
		};
		videoView.setOnPreparedListener(preparedListener);
		
		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

			// Playing the preview to the end counts as accepting it: the singleton flag is set and
			// the caller receives RESULT_OK.
			public void onCompletion(MediaPlayer mp) {
				GekkoApplication.getInstance().setPreviewGabber(true);
				setResult(RESULT_OK);
				finish();
			}
		};
		videoView.setOnCompletionListener(completionListener);
		
		// CANCEL BUTTON
		cancelButton = (Button) findViewById(R.id.cancel_preview_button);
		cancelButton.setTypeface(Typeface.create("MarkerFelt-Wide", Typeface.BOLD));
		cancelButton.setTextSize(18);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When no name is stored, the concatenation gives a path ending in "null"; the
				// exists check guards the delete, and the name is cleared either way.
				File file = new File(videoPath + GekkoApplication.getInstance().getLastVideoName());
				if ( file.exists()) {
					file.delete();
				}
				GekkoApplication.getInstance().setLastVideoName(null);
				finish();
			}
		});
		
		// OTHERS
		progressBar = (ProgressBar) findViewById(R.id.preview_progressbar);
		titlePopup   = (TextView)findViewById(R.id.title_popup);

		getSupportActionBar().setTitle(R.string.preview_igab);
		
        if ( StaticData.IS_DEBUG ) {
            Log.i(StaticData.TAG, "getCacheDir(): " + getApplicationInfo().nativeLibraryDir);
        }
        
        if ( StaticData.IS_DEBUG ) {
            Log.i(StaticData.TAG, "getApplicationInfo().dataDir: " + getApplicationInfo().dataDir);
        }         
        
        if ( StaticData.IS_DEBUG ) {
            Log.i(StaticData.TAG, "getApplicationInfo().publicSourceDir: " + getApplicationInfo().publicSourceDir);
        } 
        
        if ( StaticData.IS_DEBUG ) {
            Log.i(StaticData.TAG, "getApplicationInfo().sourceDir: " + getApplicationInfo().sourceDir);
        } 
        
        // Instantiate FFMPEG controller
        File fileTmp = new File(StaticData.TMP_PATH);
        File fileAppRoot = getFilesDir();
        
        try {
            fc = new FfmpegController(fileTmp, fileAppRoot);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // NEW FILE AUDIO MP3 OUTPUT (DELETING PREVIOUS ONE - IF EXISTS)
    	audioMp3OutputFile = StaticData.TMP_PATH_AUDIO + "/audio.mp3";
    	// Old outputs are removed so ffmpeg writes fresh files; the PCM recording beside them is
    	// the input and is left in place.
    	File audioMp3File = new File(audioMp3OutputFile);
    	if ( audioMp3File.exists()) {
    		audioMp3File.delete();
    	}
    	
    	// PCM INPUT FILE (KEPT, RECORDED BEFORE)
    	pcmOutputFile = StaticData.TMP_PATH_AUDIO + "/audio.pcm";
    	
    	// NEW FILE AUDIO WAV OUTPUT (DELETING PREVIOUS ONE - IF EXISTS)
    	audioOutputFile = StaticData.TMP_PATH_AUDIO + "/audio.wav";
    	File audioWavFile = new File(audioOutputFile);
    	if ( audioWavFile.exists()) {
    		audioWavFile.delete();
    	}
		
		// Get pause break points
		audioBreakPoints = GekkoApplication.getInstance().getSavedBreakPoints();
		
		// Get time spent on record activity
		timeSpent = GekkoApplication.getInstance().getTimeSpent();
		
		// Created before either branch, because CopyFilesTask and DeleteFilesTask both call its
		// trimCache.
		installer = new GekkoInstaller(getAssets(), getPackageName());
		
		// Check if the user already have a movie file...
		boolean existsVideo = false;
		String lastVideoName = GekkoApplication.getInstance().getLastVideoName(); 
		// A stored name is not enough on its own. ProcessVideoTask stores the name before ffmpeg
		// finishes, so after a failed build the file is missing and a new movie is generated.
		if ( lastVideoName != null ) {
			File videoFile = new File(videoPath, lastVideoName);
			existsVideo = videoFile.exists();
		}
		
		if ( existsVideo ) {
			// if user has a movie, just show it, 
			// otherwise generate a new one
			showVideo();
		} else {
			CopyFilesTask copyFilesTask = new CopyFilesTask();
			copyFilesTask.execute();
		}
	}
	
	/**
	 * The comparison is strict at both ends. With break points [1.0, 2.0, 3.5], the odd 3.5 is
	 * removed for good; 1.5 then returns true, while 1.0 and 2.0 return false.
	 */
	public boolean isInPauseRange(float currentVideoTime) {
		boolean res = false;
		if ( ( audioBreakPoints.size() % 2 ) != 0 ) {
			audioBreakPoints.remove(audioBreakPoints.size() - 1);
		}
		for (int i = 0; i < audioBreakPoints.size(); i+=2) {
			float t1 = audioBreakPoints.get(i);
			float t2 = audioBreakPoints.get(i+1);
			if ( ( t1 < currentVideoTime ) && (  t2 > currentVideoTime ) ) {
				res = true;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Each list slot is one frame, 1/FPS seconds after the previous one. With FPS 4 and a pause
	 * pair (1.0, 2.0), slots 5, 6 and 7 (1.25 s to 1.75 s) become the pause image, and slots 4 and
	 * 8 keep their frames.
	 */
	public void replaceImagesAtBreakPoints(List<String> images, String path) {
		float frameTime = 1f / FPS;
		float currentVideoTime = 0;
		for (int i = 0; i < images.size(); i++) {
			if ( isInPauseRange(currentVideoTime) ) {
				images.set(i, path);
			}
			currentVideoTime += frameTime;
		}
	}
	
	/**
	 * Order entries must be plist string elements; any other type makes the cast throw, and
	 * ProcessVideoTask's generic catch reports it.
	 */
	private String getValue(Array imageOrder, int i) {
		return ((com.longevitysoft.android.xml.plist.domain.String)imageOrder.get(i)).getValue();
	}
	
	public void createVideo() {
		
		// NEXT STEP. CONVERT PCM TO WAV WITH FFMPEG
        Clip pcmClip = new Clip(pcmOutputFile);
        // The raw recording is read as signed 16-bit little-endian, mono at
        // StaticData.RECORDER_SAMPLERATE, as RecordActivity recorded it. The video step runs only
        // after a zero exit, so a failed conversion leaves the progress popup up with no video.
        fc.convertPCMToWav(pcmClip, audioOutputFile, "s16le", 1, StaticData.RECORDER_SAMPLERATE,  new ShellUtils.ShellCallback() {
            public void shellOut(String shellLine) {}

            public void processComplete(int exitValue) {
                if ( exitValue != 0 ) {
                    if ( StaticData.IS_DEBUG ) Log.e(StaticData.TAG, "concat non-zero exit on convertPCMToWav: " + exitValue);
                } else {
                	ProcessVideoTask processVideoTask = new ProcessVideoTask();
                	processVideoTask.execute();
                }
            }
        });
	}
	
	/**
	 * Clearing the popup removes the progress bar and title before the video view appears; the
	 * path is rebuilt from the singleton each time.
	 */
	public void showVideo() {
		LinearLayout popup = (LinearLayout)findViewById(R.id.preview_popup);
		popup.removeAllViews();
		videoView.setVisibility(View.VISIBLE);
		String path = videoPath + GekkoApplication.getInstance().getLastVideoName();
		videoView.setVideoPath(path);
		videoView.start();
	}

    /**
     * Runs in the background; every failure below is only printed, which leaves the progress popup
     * on screen and produces no video.
     */
    private class ProcessVideoTask extends AsyncTask<Void, Integer, Void> {
    	
		@Override
		protected Void doInBackground(Void... arg0) {
			
			try {
				
				// PROGRESS UPDATE
				publishProgress(10);
				
				String avatarPath = GekkoApplication.getInstance().getSelectedGabber().getPath();

				parser = new PListXMLParser(); 
				PListXMLHandler includeHandler = new PListXMLHandler(); 

				parser.setHandler(includeHandler); 
							
				try {
					// The avatar folder under assets must hold avatar.plist with an integer "fps"
					// value and an "Order" array of image names given without extension.
					parser.parse(getAssets().open(avatarPath + "/avatar.plist"));
					PList actualPList = ((PListXMLHandler) parser.getHandler()).getPlist();
					Dict rootDict = (Dict) actualPList.getRootElement();
					String fps = rootDict.getConfiguration("fps").getValue();
					FPS = Integer.valueOf(fps);
					
					Array imageOrder = rootDict.getConfigurationArray("Order");
					
					if ( StaticData.IS_DEBUG ) {
						Log.i(StaticData.TAG, "FPS: " + fps);
					}
					
					if ( StaticData.IS_DEBUG ) {
						
						for ( PListObject order : imageOrder) {
							Log.i(StaticData.TAG, "ORDER: " + ((com.longevitysoft.android.xml.plist.domain.String)order).getValue());
						}
					}
					
					// The cap is applied after parsing, so the frame count, the trailing pause and
					// the credits all use the capped rate.
					if ( FPS > StaticData.MAX_MOVIE_FRAME_RATE)  {
						FPS = StaticData.MAX_MOVIE_FRAME_RATE;
					}
					
					// Only the count of these files is used: every asset name containing ".png"
					// except thumb.png sets how many passes are planned.
					String files[] = getAssets().list(avatarPath);
					List<String> filesNeeded = new ArrayList<String>();
					for (String file : files) {
						if ( file.contains(".png") && ( !file.equals("thumb.png") ) ){
							filesNeeded.add(file);
						} 
					}
					
					int avatarImages = filesNeeded.size();
					float neededImages = FPS * MOVIE_LENGTH_NO_AUDIO;
					int loops = PREVIEW_IMAGE_LOOPS;
					
					File audioFile = new File(pcmOutputFile);
					if ( StaticData.IS_DEBUG ) Log.i(StaticData.TAG, "Audio file created?: " + ( ( audioFile.exists() ) ? "1" : "0" ) );
					
					float secsDuration = 0;
					if ( audioFile.exists() ) {
						// Time spent is in milliseconds.
						secsDuration = (float)timeSpent / 1000;
						if ( StaticData.IS_DEBUG ) Log.i(StaticData.TAG, "Audio file duration: " + secsDuration);
						// With FPS 4 and 6500 ms recorded: secsDuration 6.5, neededImages
						// floor(26.0) = 26, and with 10 png files, loops floor(2.6) + 1 = 3.
						// Without audio it stays FPS × 6 with two loops.
						neededImages = (float) Math.floor(FPS * secsDuration);
						loops = (int) Math.floor(neededImages / avatarImages) + 1;
					}
					
					int noMovieImages = (int) neededImages;
					
					if ( StaticData.IS_DEBUG ) {
						Log.i(StaticData.TAG, "noMovieImages: " + noMovieImages);
					}
					
					if ( StaticData.IS_DEBUG ) {
						Log.i(StaticData.TAG, "loops: " + loops);
					}
					
					List<String> imageArray = new ArrayList<String>();
					int imageCount = 0;
					publishProgress(30);
					// The first Order entry doubles as the pause image, used both inside pause
					// ranges and for the trailing second.
					String pauseImagePath = avatarPath + "/" + getValue(imageOrder, 0) + ".png";
					// Passes walk the Order array while the pass count comes from the png file
					// count. Frames stop at noMovieImages, so the total is the smaller of
					// noMovieImages and loops × Order size; with 3 loops, 8 entries and 26 needed,
					// that gives 24.
					for (int i = 0; i < loops && imageCount < noMovieImages; i++) {
						for (int j = 0; j < imageOrder.size(); j++) {
							String imageName = getValue(imageOrder, j) + ".png";
							String imgPath = avatarPath + "/" + imageName;
							imageArray.add(imgPath);
							imageCount++;
							if ( imageCount >= noMovieImages) {
								break;
							}
						}
					}
					
					// An empty list means no frames were planned, for example an empty Order or a
					// zero frame target; nothing is sent to ffmpeg.
					if ( imageArray.size() == 0 ) {
						if ( StaticData.IS_DEBUG ) Log.e(StaticData.TAG, "COULD_NOT_READ_AVATAR_IMAGES");
					} else {
						// Pause frames are swapped in before the tail is appended, so only the
						// speaking frames are timed against the break points.
						replaceImagesAtBreakPoints(imageArray, pauseImagePath);
						// Insert one second of PAUSE at the end of the imageArray
						for (int i = 0; i < FPS; i++) {
							imageArray.add(pauseImagePath);
						}
						
						// After the second of pause come nine credit frames, then
						// powered_by_010.png is held for another second; with FPS 4, the tail adds
						// 4 + 9 + 4 = 17 frames.
						imageArray.add("powered_by_001.png");
						imageArray.add("powered_by_002.png");
						imageArray.add("powered_by_003.png");
						imageArray.add("powered_by_004.png");
						imageArray.add("powered_by_005.png");
						imageArray.add("powered_by_006.png");
						imageArray.add("powered_by_007.png");
						imageArray.add("powered_by_008.png");
						imageArray.add("powered_by_009.png");
						for (int i = 0; i < FPS; i++) {
							imageArray.add("powered_by_010.png");
						}
						
						// Create clip list for FFMPEG
			    		ArrayList<Clip> clips = new ArrayList<Clip>();
			    		for (String imagePath : imageArray) {
			    			if ( StaticData.IS_DEBUG ) Log.i(StaticData.TAG, "FINAL IMAGES: " + (StaticData.TMP_PATH + imagePath) );
			    			clips.add(new Clip(imagePath));
			    		}
			    		
			            String iGabPath = Environment.getExternalStorageDirectory() + "/iGab/";
			            // Creates iGab folder (if not exists)
			            File iGabFolder = new File(iGabPath);
			            if (!iGabFolder.exists()) {
			            	// mkdir creates only the last folder, which is enough because the
			            	// external storage root already exists.
			            	iGabFolder.mkdir();
			            }
			            // The name is the build time to the second, such as fourteen digits plus
			            // ".mp4", so two builds within the same second use the same file.
			            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			            String timestamp  = sdf.format(new Date());
			            String lastVideoName = timestamp + ".mp4";
			            GekkoApplication.getInstance().setLastVideoName(lastVideoName);
			            Clip clipMixOut = new Clip(iGabPath + lastVideoName);
			            Clip audioClip = new Clip(audioOutputFile);
			            // The duration argument joins the frame count and the whole seconds, for
			            // example "26.0/6.0" in the case above.
			            fc.createSlideshowFromImagesAndAudio(PreviewActivity.this, clips , audioClip, clipMixOut, neededImages + "/" + Math.floor(secsDuration), FPS, new ShellUtils.ShellCallback() {
			                public void shellOut(String shellLine) {
			                	// This ffmpeg output line is the only progress sign during the
			                	// build; it switches the title to the audio step.
			                	if ( shellLine.equals("mpeg1video -> mpeg4") ) {
			                		publishProgress(70);
			                	}
			                }
			                public void processComplete(int exitValue) {
			                    if ( exitValue != 0 ) {
			                        if ( StaticData.IS_DEBUG ) Log.e(StaticData.TAG, "concat non-zero exit on createSlideshowFromImagesAndAudio: " + exitValue);
			                    } else {

			                    	// showVideo reads the name stored just above through the
			                    	// application singleton, so that name must be set before
			                    	// ffmpeg finishes. It changes views, so it runs on the UI thread.
			                    	runOnUiThread(new Runnable() {
			                    		public void run() {
			                    			showVideo();
			                    		}
			                    	});
			                        
			            			// Clear cache
			            			DeleteFilesTask deleteFilesTask = new DeleteFilesTask();
			            			// The cache is trimmed only after a successful build; on
			            			// failure the files are left as they are.
			            			deleteFilesTask.execute();
			                    }
			                }
			            });
	        
					}
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only 10 and 70 change the title; the 30 published while frames are planned has no
			// branch and leaves the text unchanged.
			if ( values[0] == 10 ) {
				titlePopup.setText(R.string.export_movie);
			} else if ( values[0] == 70 ) {
				titlePopup.setText(R.string.add_audio);
			}
		}  
    }
    
    private class DeleteFilesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if ( StaticData.IS_DEBUG ) Log.i(StaticData.TAG, "DELETING CACHE DIRECTORIES");
			installer.trimCache(PreviewActivity.this);
			return null;
		}
    }
	
	/**
	 * The cache is trimmed before building, and createVideo runs after it in the background, so
	 * the ffmpeg conversion never holds up the UI thread.
	 */
	private class CopyFilesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if ( StaticData.IS_DEBUG ) Log.i(StaticData.TAG, "CREATING AND COPY DIRECTORIES");
			installer.trimCache(PreviewActivity.this);
        	createVideo();
			return null;
		}
		
	}

}
