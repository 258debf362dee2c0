/*
 * Control screen with two seek bars that set irrigation and ultrasound power for the connected
 * device. Each bar change stores the value in the DataSender singleton, whose timer task sends it,
 * and updates a label. An ultrasound level above the insert's maximum shows a warning image.
 * onCreate reads the starting power, irrigation, insert picture and maximum from the launching
 * intent, and only then enables sending.
 */
package com.selnodex.p5xs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ControlActivity extends ActeonActivity implements SeekBar.OnSeekBarChangeListener 
{
	private static String TAG = "Control";

	private TextView irrigationLevelLabel;
	private TextView ultrasoundLevelLabel;
	private SeekBar irrBar; 
	private SeekBar uBar; 

	private int irr= 0;
	private int ultra = 0;
	private int maxUltra = 20;
	private ImageView warning;
	private boolean warningIsDisplayed;

	/**
	 * Empty, so the base class's web link does nothing on this screen.
	 */
	public void goWeb(View view){
	}

	
	public void goPurge(View view) {
		// DataSender then carries the purge value in its next three sent frames.
		DataSender.getInstance().sendPurge();
	}
	
	public void displayIrrigationLevelFromSeekBar(){
		int tmp = irrBar.getProgress();
		// The raw progress (0 to 111) is what gets sent; only the label is shifted. Progress 11 or
		// less shows 0, and progress 50 shows 39.
		DataSender.getInstance().setIrrigation(tmp);
		if(tmp <= 11){
			tmp = 0;
		}else{
			tmp = irrBar.getProgress() - 11;
		}
		irr = tmp;
		irrigationLevelLabel.setText(""+tmp);
	}
	
	public void displayUltrasoundLevelFromSeekBar(){
		// Progress 0 to 19 maps to level 1 to 20.
		ultra = uBar.getProgress()+1;
		ultrasoundLevelLabel.setText(""+ultra);
		DataSender.getInstance().setUltrasound(ultra);
		// For example, with maxPower 15, level 16 shows the warning.
		if(ultra > maxUltra){
			displayWarning();
		}else{
			hideWarning();
		}
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == irrBar) {
			displayIrrigationLevelFromSeekBar();
		}
		if (seekBar == uBar) {
			displayUltrasoundLevelFromSeekBar();
		}

	}
	private void hideWarning(){
		// The flag skips the alpha call when the visible state would not change.
		if(warningIsDisplayed == true){
			warningIsDisplayed = false;
			warning.setAlpha(0);
		}
	}
	private void displayWarning(){
		if(warningIsDisplayed == false){
			warningIsDisplayed = true;
			warning.setAlpha(255);
		}
	}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}

	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG , "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control);
		warning = (ImageView) findViewById(R.id.warning);
		// hideWarning only acts when the flag is true, so forcing it true here makes the image
		// start hidden.
		warningIsDisplayed = true;
		hideWarning();
		
		if(DataSender.getConnected() != DataSender.STATE_CONNECTED){
			Log.d(TAG , "NOT CONNECTED -> select device");
			// The base onCreate has already opened device selection, and the bars are left unset.
			doNotDisconnectWhenActivityDisapear = true;
		}else{
			Intent intent = getIntent();
			String insertName = intent.getStringExtra("insertName");
			Log.d(TAG , "Selected InsertName : --" + insertName + "--");
			if(insertName != null){
				String insertNameForControl = "e5x_"+insertName;
				ImageView iv = (ImageView) findViewById(R.id.insertImageView);
				// Looks up a drawable named "e5x_" plus the insert name. A result of 0 means none
				// exists, and the default image stays.
				int id = this.getResources().getIdentifier(insertNameForControl, "drawable", this.getPackageName());
				if(id != 0){
					iv.setImageDrawable(this.getResources().getDrawable(id));
				}
			}

			// Highest ultrasound level allowed before the warning shows; defaults to 20 when the
			// extra is absent.
			maxUltra = intent.getIntExtra("maxPower", 20);
			irrigationLevelLabel = (TextView)findViewById(R.id.irrigationLevelLabel);
			ultrasoundLevelLabel= (TextView)findViewById(R.id.ultrasoundLevelLabel);

			irrBar = (SeekBar) findViewById(R.id.seekBarIrrig);
			irrBar.setOnSeekBarChangeListener(this);
			uBar = (SeekBar) findViewById(R.id.powerSeekBar);
			uBar.setOnSeekBarChangeListener(this);
			// Max is set before setProgress so the start values are not clamped to the default max
			// of 100; irrigation goes up to 111.
			uBar.setMax(19);
			irrBar.setMax(111);
			
			uBar.setProgress(intent.getIntExtra("power", 1)-1);
			int irrigation = intent.getIntExtra("irrig", 4);
			// Maps the preset irrigation to bar progress. 5 gives 12 (label 1), 40 gives 111
			// (label 100), and the default 4 gives 9, which shows 0.
			irrigation = (int) ((irrigation - 5.0) * 99.0 / 35.0 + 12.0);
			irrBar.setProgress(irrigation);
			Log.d(TAG , "Config : power : "+ uBar.getProgress() + " irrigation " + irrigation +" maxPower "+ maxUltra);
			
			// Called directly because setProgress does not notify the listener when the value is
			// unchanged, for example progress 0 on a new bar.
			displayIrrigationLevelFromSeekBar();
			displayUltrasoundLevelFromSeekBar();
			
			// Sending starts only after irr and ultra hold the start values.
			DataSender.getInstance().needToSendData = true;
		}
	}
}
