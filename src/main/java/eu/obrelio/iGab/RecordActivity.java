/*
 * Records microphone audio as raw 16-bit PCM into a temporary file and marks where the speaker
 * pauses and starts talking again, then passes those marks and the total duration to the
 * application object. A single button switches between startRecording and stopRecording.
 * startRecording starts an AudioRecord and a background thread running writeAudioDataToFile, which
 * loops while isRecording is true, writing every buffer and, about every 50 ms, smoothing the
 * buffer's RMS to detect a pause or a resumption. A timer ticking once per second counts down from
 * 30 and calls stopRecording at zero. stopRecording adds the total length as the last mark, saves
 * the results, releases the recorder and finishes with RESULT_OK.
 */
package eu.obrelio.iGab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends ActionBarActivity {
	
	private boolean MESSAGE_CREATED = false;

	private ImageButton recordPauseButton;
	private TextView timerLabel;
	
	/**
	 * Seconds left on the countdown shown in timerLabel; stopRecording resets it to
	 * MAX_RECORD_TIME.
	 */
	private int timerTime = 30;

	/**
	 * Samples per read; with BytesPerElement of 2, each pass of the writer loop writes 2048 bytes.
	 */
	private int BufferElements2Rec = 1024; 
	private int BytesPerElement = 2;
	private int MAX_RECORD_TIME = 30;
	// detect start/stop talking every 50 ms
	private float PEAK_LEVEL_TIMER_INTERVAL = 0.05f;
	private float AUDIO_BREAK_POINT_DB = 0.2f;
	private float AUDIO_TALK_DIFF_DB = 0.03f;
    
	private AudioRecord recorder = null;
	private Thread recordingThread = null;

	volatile boolean isRecording = false;
    long startRecordingTime;
    /**
     * Holds the start timestamp in ms while recording; stopRecording overwrites it with the
     * elapsed ms.
     */
    long timeSpent =0;
    float audioTimeCounter=0f;
    
    /**
     * Pause and talk boundaries in seconds, added to by the recording thread and closed by
     * stopRecording with the total length.
     */
    List<Float> audioBreakPoints = new ArrayList<Float>();
    /**
     * Smoothed RMS kept across checks, so each new reading is averaged with the previous state.
     */
    double lowPassResults = 0;
    float audioBreakPointValue = 0f;
    /**
     * True while inside a pause, so each pause and each resumption is recorded only once.
     */
    boolean breakPointAdded = false;

	private String pcmOutputFile = null;
	
	Timer timer = new Timer();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);

		getSupportActionBar().setTitle(R.string.record);

		pcmOutputFile = StaticData.TMP_PATH_AUDIO + "/audio.pcm";
		
		// Any previous recording is deleted so the new one starts from an empty file.
		File pcmFile = new File(pcmOutputFile);
		if(pcmFile.exists()){
			pcmFile.delete();
		}
		try {
			pcmFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
        Typeface face=Typeface.createFromAsset(getAssets(),"fonts/OCR A Std.ttf");
        
		recordPauseButton = (ImageButton)findViewById(R.id.record_pause_button);
		
		recordPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isRecording) {
					startRecording();
				} else {
					stopRecording();
				}
			}
		});
		
		timerLabel = (TextView)findViewById(R.id.timer);
        timerLabel.setTypeface(face);
		timerLabel.requestLayout();
		
		float ydpi = getResources().getDisplayMetrics().ydpi;
		
		int audioIdx = GekkoApplication.getInstance().getAudioSettings();
		// The stored index is the settings screen's: 0 (quietly) gives 0.09, 1 gives 0.14 and 2
		// (loudly) gives 0.18.
		audioBreakPointValue = StaticData.getAudioBreakPointAtIndex(audioIdx);
		
		Gabber gabber = GekkoApplication.getInstance().getSelectedGabber();
		if(gabber!=null){
			InputStream istr;
			try {
				ImageView avatar = (ImageView) findViewById(R.id.record_avatar);
				// The thumbnail comes from assets under the gabber's path; if it fails, only the
				// trace is printed and the avatar name is not set either.
				istr = getAssets().open(gabber.getPath()+"/thumb.png");
				Drawable d = Drawable.createFromStream(istr, null);
				istr.close();
				avatar.setImageDrawable(d);

				TextView avatarName = (TextView) findViewById(R.id.record_avatar_name);
				avatarName.setText(gabber.getGabberName());
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void updateTimer(){
		// Runs first at delay 0 and then every 1000 ms on the timer thread; the decrement and any
		// stopRecording call are posted to the UI thread, and ticks count only while isRecording
		// is true.
		timer.schedule(new TimerTask() {
		    @Override
		    public void run() {
		    	if(isRecording){
		    		runOnUiThread(new Runnable(){
		    			@Override
						public void run(){
		    				timerTime--;
		    				timerLabel.setText(""+timerTime);
		    				if(timerTime==0){
		    					stopRecording();
		    				}
		    			}
		    		});
		    	}
		    }
		}, 0, 1000);
	}

	
	public void startRecording() {
		
		recordPauseButton.setImageResource(R.drawable.rec_stop);
		
		updateTimer();
		
		// The minimum internal buffer for 44100 Hz mono 16-bit; the writer thread reads
		// 1024-sample chunks out of it.
		int minBufferSize = AudioRecord.getMinBufferSize(StaticData.RECORDER_SAMPLERATE,StaticData.RECORDER_CHANNELS, StaticData.RECORDER_AUDIO_ENCODING);

		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				StaticData.RECORDER_SAMPLERATE, StaticData.RECORDER_CHANNELS,
				StaticData.RECORDER_AUDIO_ENCODING, minBufferSize);
		
	    // The writer thread subtracts this start time to get the current offset into the
	    // recording.
	    timeSpent = System.currentTimeMillis();
		recorder.startRecording();
		
		// Must be set before the thread starts, because its loop exits as soon as it sees false.
		isRecording = true;
		
		recordingThread = new Thread(new Runnable() {
			public void run() {
				writeAudioDataToFile();
			}
		}, "AudioRecorder Thread");

		recordingThread.start();
	}


	public void stopRecording() {

		timerTime = MAX_RECORD_TIME;
		timer.cancel();
		
		recordPauseButton.setImageResource(R.drawable.rec_rec);

		// Without a recorder the call only resets the countdown and the button image.
		if (null != recorder) {
			stopWriter();
			audioTimeCounter =0;
		    timeSpent = System.currentTimeMillis() - timeSpent;
		    // The elapsed time becomes the final mark in seconds; for example, 12500 ms becomes
		    // 12.5.
		    audioBreakPoints.add(timeSpent/1000f);
			File f = new File(pcmOutputFile);
			Log.i(StaticData.TAG, "Audio file size="+f.length()/1024f/1024f+" MB");

			GekkoApplication.getInstance().saveBreakPoints(audioBreakPoints);

			GekkoApplication.getInstance().saveTimeSpent(timeSpent);
			
			GekkoApplication.getInstance().setMessageCreated(true);

			recorder.stop();
			recorder.release();

			recorder = null;
			recordingThread = null;
			
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Clearing the flag makes the writer thread leave its loop and close the file; waiting for it
	 * keeps it from adding marks or reading the recorder after this point.
	 */
	private void stopWriter() {
		isRecording = false;
		try {
			recordingThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole PCM file into memory and hands it to a streaming mono AudioTrack in one
	 * write call, then stops and releases the track.
	 */
	public void playRecorded() throws IOException {
		
		File file = new File(pcmOutputFile);
		byte[] byteData = new byte[(int) file.length()];
		
		try {
			FileInputStream in = new FileInputStream(file);
			in.read(byteData);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		int minBufferSize = AudioTrack.getMinBufferSize(StaticData.RECORDER_SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO,
				StaticData.RECORDER_AUDIO_ENCODING);

		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				StaticData.RECORDER_SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO,
				StaticData.RECORDER_AUDIO_ENCODING, minBufferSize, AudioTrack.MODE_STREAM);

		audioTrack.setPlaybackRate(StaticData.RECORDER_SAMPLERATE);
		
		audioTrack.play();
		audioTrack.write(byteData, 0, byteData.length);
		audioTrack.stop();
		audioTrack.release();
	}

	private void writeAudioDataToFile() {
		// Reused on every pass; short2byte zeroes it after each conversion.
		short sData[] = new short[BufferElements2Rec];

		FileOutputStream os = null;
		
		try {
			os = new FileOutputStream(pcmOutputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		long initTime =System.currentTimeMillis();
		while (isRecording) {
			// gets the voice output from microphone
			int read = recorder.read(sData, 0, BufferElements2Rec);

			long newTime = System.currentTimeMillis();
			// Analysis runs at most once per 50 ms; one 1024-sample read is about 23 ms at 44100
			// Hz, so this happens roughly every second or third buffer.
			if((newTime-initTime)>=(PEAK_LEVEL_TIMER_INTERVAL*1000f)){

				initTime = newTime;
				if (null != recorder && recorder.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING) {
				    // Seconds since the start, with their fraction; for example, 2750 ms gives 2.75.
				    audioTimeCounter = (System.currentTimeMillis()-timeSpent)/1000f;
				}
				// Compares the buffer's last sample with full scale 32768; a zero sample is mapped
				// to -32768 because log10(0) is undefined.
				double lastLevel = sData[sData.length - 1];
				int decibel;
				if (lastLevel == 0) {
	                decibel = -32768;
				}else
	            {
	                decibel = (int)(20.0 * Math.log10(lastLevel / 32768.0));
	            }
				
				double[] dData = new double[sData.length];
				for(int i = 0; i < sData.length; i++){
				    dData[i] = sData[i];
				}
				// Converts the buffer to doubles so volumeRMS can measure its loudness.
				double rms = volumeRMS(dData);

	            if(StaticData.IS_DEBUG){
	            	Log.i(StaticData.TAG,"decibel: "+ rms);
	            }

	            double ALPHA = 0.5;
				Math.pow(10.0, 0.05 * decibel);
				// lp filter
				lowPassResults = (rms*ALPHA)+((1.0-ALPHA)*lowPassResults);
	            // Starts a pause once, below the volume setting's fraction of full scale 32768; if the
	            // list is still empty, the first mark is 0 rather than the current offset.
	            if(lowPassResults < audioBreakPointValue * 32768 && !breakPointAdded){
	                if(StaticData.IS_DEBUG){
	                	Log.i(StaticData.TAG,"pause at " +(audioTimeCounter) + " sec");
	                }
	                breakPointAdded =true;
	                if(audioBreakPoints.size()==0){
		                audioBreakPoints.add(0f);
	                }else{
		                audioBreakPoints.add(audioTimeCounter);
	                }
	                
	            }
	            // next value after a pause
	            if(lowPassResults > audioBreakPointValue * 32768 && breakPointAdded){
	                if(StaticData.IS_DEBUG){
	                	Log.i(StaticData.TAG,"talk at " + (audioTimeCounter) + " sec");
	                }
	                breakPointAdded =false;
	                audioBreakPoints.add(audioTimeCounter);
	            }
			}

			try {
				// converting short into byte.
				byte bData[] = short2byte(sData);
				// Writes only the samples the read returned; an error code writes nothing.
				os.write(bData, 0, Math.max(read, 0) * BytesPerElement);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Packs each sample little-endian, low byte first; for example, 0x1234 becomes 0x34 then 0x12.
	 * The source array is cleared as it goes.
	 */
	private byte[] short2byte(short[] sData) {
		int shortArrsize = sData.length;
		byte[] bytes = new byte[shortArrsize * 2];

		for (int i = 0; i < shortArrsize; i++) {
			bytes[i * 2] = (byte) (sData[i] & 0xff);
			bytes[i * 2 + 1] = (byte) (sData[i] >> 8);
			sData[i] = 0;
		}

		return bytes;

	}
	
	/**
	 * Returns the standard deviation of the samples, which is the RMS after the mean (DC offset)
	 * is removed; an empty array returns 0.
	 */
	public double volumeRMS(double[] raw){
	      double sum = 0d;
	      if (raw.length==0) {
	        return sum;
	      } else {
	        for (int ii=0; ii<raw.length; ii++) {
	          sum += raw[ii];
	        }
	      }
	      double average = sum/raw.length;


	      double sumMeanSquare = 0d;
	      for (int ii=0; ii<raw.length; ii++) {
	        sumMeanSquare += Math.pow(raw[ii]-average,2d);
	      }
	      double averageMeanSquare = sumMeanSquare/raw.length;

	      return Math.sqrt(averageMeanSquare);
	  }


	/**
	 * Leaving the screen, with back or otherwise, stops the countdown and, while recording, the
	 * writer thread and the recorder, without saving the message.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
		if (null != recorder) {
			stopWriter();
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.record_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// The settings action opens the volume choice screen without closing this one.
		case R.id.action_settings:
			Intent intent = new Intent(this, RecordSettingsActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
