package com.selnodex.p5xs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

/**
 * First selection step; the chosen ring index (1 to 4) is passed on to SelectTeethActivity.
 */
public class SelectRingActivity extends ActeonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_ring);
	}
	
	@Override
	public void goWeb(View v) {
		// intentionally does nothing on this screen
	}

	
	/**
	 * The "ringIndex" key must match what SelectTeethActivity and SelectInsertActivity read.
	 */
	public void goRing(int ringIndex){
		doNotDisconnectWhenActivityDisapear=true;
        Intent myIntent = new Intent(SelectRingActivity.this, SelectTeethActivity.class);
        myIntent.putExtra("ringIndex", ringIndex);
        startActivity(myIntent);
	}
	
	public void goRing1(View v){
		goRing(1);
	}
	public void goRing2(View v){
		goRing(2);
	}
	public void goRing3(View v){
		goRing(3);
	}
	public void goRing4(View v){
		goRing(4);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_select_ring, menu);
		return true;
	}

}
