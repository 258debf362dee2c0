/*
 * Base activity for the app's screens that ties each screen's lifecycle to the shared Bluetooth
 * link in DataSender. onCreate fixes the orientation, registers the activity as DataSender's
 * current context, and sends the user to device selection when no link is up. onPause clears that
 * context. Unless doNotDisconnectWhenActivityDisapear was set beforehand, onPause also calls
 * DataSender.disconnect, which ends the whole process, so subclasses and the back key set the flag
 * before leaving.
 */
package com.selnodex.p5xs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class ActeonActivity extends Activity {
    private static String TAG = "ActeonActivity";
    /**
     * One-shot flag that onPause reads and then resets. Set it before starting another activity,
     * or the pause will disconnect and kill the process.
     */
    public boolean doNotDisconnectWhenActivityDisapear;
	/**
	 * When true, the first back press is swallowed. Menu sets it.
	 */
	protected boolean isMenu;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {               
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	// On a menu screen the back press is consumed, so back does nothing there.
        	if(isMenu == true){
        		return true;
        	}
            // Indicate that we want to let the system handle the event normally.  
            // (Return true to consume it here.)  
        	doNotDisconnectWhenActivityDisapear = true;
        	// Stops the timer task from sending frames once this screen closes.
        	DataSender.getInstance().needToSendData = false;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	   doNotDisconnectWhenActivityDisapear = false;
	   isMenu = false;
	   
	   if(getResources().getBoolean(R.bool.portrait_only)){
		   Log.d(TAG , "Set requested orientation to portrait");
		   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	   }else{
		   Log.d(TAG , "Set requested orientation to landscape");
		   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	   }

	   super.onCreate(savedInstanceState);
	   // Lets DataSender reach this screen when a write fails.
	   DataSender.currentContext = this;
	   if(DataSender.getConnected() != DataSender.STATE_CONNECTED){
		   // Keeps this screen's own pause, caused by opening device selection, from
		   // disconnecting.
		   doNotDisconnectWhenActivityDisapear = true;
		   Intent myIntent = new Intent(this, SelectDeviceActivity.class);
		   this.startActivity(myIntent);
		}
	}
	
	protected void onResume() {
	   super.onResume();
	}
	
	protected void onPause() {
		DataSender.currentContext = null;
		// disconnect ends the whole process, not just the link.
		if(doNotDisconnectWhenActivityDisapear == false){
			DataSender.getInstance().disconnect();
		}
		// Reset so the flag only ever covers a single pause.
		doNotDisconnectWhenActivityDisapear=false;
		super.onPause();
	}
	
	public void goWeb(View view){
		 String url = "http://www.vendor.example";
		 Intent intent = new Intent(Intent.ACTION_VIEW);
		 intent.setData(Uri.parse(url));
		 startActivity(intent);
	}
}
