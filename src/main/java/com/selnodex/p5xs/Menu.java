/*
 * Start menu screen where the back key is swallowed. Its two buttons open the direct control
 * screen or the ring selection screen, each first setting the flag so leaving does not disconnect.
 */
package com.selnodex.p5xs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class Menu extends ActeonActivity {
    
	private static final String TAG = "Menu";
	
	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, which resets it to false.
		isMenu = true;
		setContentView(R.layout.activity_menu);
	}
	public void goDirect(View view){
		// Without this, the pause caused by opening the next screen would end the process.
		doNotDisconnectWhenActivityDisapear = true;
		Intent myIntent = new Intent(this, ControlActivity.class);
		this.startActivity(myIntent);
	}
	public void goPreset(View view){
		doNotDisconnectWhenActivityDisapear = true;
		Intent myIntent = new Intent(this, SelectRingActivity.class);
		this.startActivity(myIntent);
	}
}
