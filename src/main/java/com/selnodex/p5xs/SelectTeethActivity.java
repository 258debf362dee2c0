/*
 * Lets the user pick a teeth index for the ring chosen on the previous screen and passes both
 * indices to SelectInsertActivity. onCreate reads the ring index from the intent, defaulting to 1,
 * and enables only the teeth buttons allowed for that ring. goTeeth then forwards the stored ring
 * together with the chosen teeth index.
 */
package com.selnodex.p5xs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

public class SelectTeethActivity extends ActeonActivity {
	private static final String TAG = "SelectTeeth";
	/**
	 * Set in onCreate and read later by goTeeth, so it carries the ring choice from the launching
	 * intent into the next one.
	 */
	protected int selectedRing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_teeth);
		
		
		ImageButton t1 = (ImageButton)findViewById(R.id.teeth1) ;
		ImageButton t2 = (ImageButton)findViewById(R.id.teeth2) ;
		ImageButton t3 = (ImageButton)findViewById(R.id.teeth3) ;
		ImageButton t4 = (ImageButton)findViewById(R.id.teeth4) ;
		ImageButton t5 = (ImageButton)findViewById(R.id.teeth5) ;
		
		Intent intent = getIntent();
		selectedRing = intent.getIntExtra("ringIndex", 1);
		
		// Ring 1 allows only teeth 2; ring 2 allows teeth 3 to 5; ring 3 allows teeth 1 and 5;
		// ring 4 allows only teeth 5. For any other ring value no branch runs, and the buttons
		// keep their layout state.
		if (selectedRing == 1) {
			t1.setClickable(false);
			// The enabled state is copied from the clickable flag, so each button's drawn state
			// matches whether it responds to taps.
			t1.setEnabled(t1.isClickable());
			
			t2.setClickable(true);
			t2.setEnabled(t2.isClickable());
			
			t3.setClickable(false);
			t3.setEnabled(t3.isClickable());
			
			t4.setClickable(false);
			t4.setEnabled(t4.isClickable());
			
			t5.setClickable(false);
			t5.setEnabled(t5.isClickable());
		} 
		
		if (selectedRing == 2) {
			t1.setClickable(false);
			t1.setEnabled(t1.isClickable());
			
			t2.setClickable(false);
			t2.setEnabled(t2.isClickable());
			
			t3.setClickable(true);
			t3.setEnabled(t3.isClickable());
			
			t4.setClickable(true);
			t4.setEnabled(t4.isClickable());
			
			t5.setClickable(true);
			t5.setEnabled(t5.isClickable());
		}
	
		if (selectedRing == 3) {
			t1.setClickable(true);
			t1.setEnabled(t1.isClickable());
			
			t2.setClickable(false);
			t2.setEnabled(t2.isClickable());
			
			t3.setClickable(false);
			t3.setEnabled(t3.isClickable());
			
			t4.setClickable(false);
			t4.setEnabled(t4.isClickable());
			
			t5.setClickable(true);
			t5.setEnabled(t5.isClickable());
		}
		
		if (selectedRing == 4) {
			t1.setClickable(false);
			t1.setEnabled(t1.isClickable());
			
			t2.setClickable(false);
			t2.setEnabled(t2.isClickable());
			
			t3.setClickable(false);
			t3.setEnabled(t3.isClickable());
			
			t4.setClickable(false);
			t4.setEnabled(t4.isClickable());
			
			t5.setClickable(true);
			t5.setEnabled(t5.isClickable());
		}
	}
	
	@Override
	public void goWeb(View v) {
		// intentionally does nothing on this screen
	}

	
	/**
	 * Both indices go out as extras, and SelectInsertActivity reads each with a default of 1.
	 */
	public void goTeeth(int teethIndex){
		doNotDisconnectWhenActivityDisapear=true;
        Intent myIntent = new Intent(SelectTeethActivity.this, SelectInsertActivity.class);
        Log.d(TAG,"Put in intent ringIndex = "+selectedRing+" with teethIndex "+teethIndex);
        myIntent.putExtra("ringIndex", selectedRing);
        myIntent.putExtra("teethIndex", teethIndex);
        startActivity(myIntent);
	}
	
	/**
	 * Each handler takes a View so it can serve as a click callback, and passes a fixed teeth
	 * index from 1 to 5.
	 */
	public void goTeeth1(View v){
		goTeeth(1);
	}
	public void goTeeth2(View v){
		goTeeth(2);
	}
	public void goTeeth3(View v){
		goTeeth(3);
	}
	public void goTeeth4(View v){
		goTeeth(4);
	}
	public void goTeeth5(View v){
		goTeeth(5);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_select_teeth, menu);
		return true;
	}

}
