/*
 * Lets the user choose one of three speaking-volume levels in a radio group and saves the chosen
 * position through GekkoApplication.setAudioSettings. On opening, a stored 0, 1 or 2 checks
 * quietly, normally or loudly, and any other value leaves nothing checked.
 */
package eu.obrelio.iGab;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class RecordSettingsActivity extends Activity {
	
	private RadioButton radioSettingsQuietly;
	private RadioButton radioSettingsNormally;
	private RadioButton radioSettingsLoudly;
	private RadioGroup radioSettingsGroup;
	float breakpointValue=0.2f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_settings);
		radioSettingsGroup = (RadioGroup) findViewById(R.id.radioSpeak);
		radioSettingsQuietly = (RadioButton) findViewById(R.id.radioQuietly);
		radioSettingsNormally = (RadioButton) findViewById(R.id.radioNormally);
		radioSettingsLoudly = (RadioButton) findViewById(R.id.radioLoudly);

		int prevAudioIdx = GekkoApplication.getInstance().getAudioSettings();
		if(prevAudioIdx==0){
			radioSettingsGroup.check(radioSettingsQuietly.getId());
		}else if(prevAudioIdx==1){
			radioSettingsGroup.check(radioSettingsNormally.getId());
		}else if(prevAudioIdx==2){
			radioSettingsGroup.check(radioSettingsLoudly.getId());
		}
		
		radioSettingsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonID = radioSettingsGroup.getCheckedRadioButtonId();
				View radioButton = radioSettingsGroup.findViewById(radioButtonID);
				// The index is the child's position in the group, so the order of the buttons in
				// the layout decides which value is saved.
				int idx = radioSettingsGroup.indexOfChild(radioButton);
				
				breakpointValue = StaticData.getAudioBreakPointAtIndex(idx);
				
				// Save audio settings
				GekkoApplication.getInstance().setAudioSettings(idx);
				
			}
		});
		
	}

}
