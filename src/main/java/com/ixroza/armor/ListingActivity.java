/*
 * Session screen that keeps the session id and armor type from its intent, starts the session
 * timer through Utils.scheduleTimer and forwards both values to the image, voice and notes
 * screens. Leaving needs a passcode: deactivate starts PassCodeActivity for a result and only an
 * OK result finishes the screen, while back does nothing. The call button reacts only to a double
 * tap, which it reports through Utils.doubleTapped.
 */
package com.ixroza.armor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.ixroza.armor.helper.Utils;

public class ListingActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
	ImageButton ibtnCall911;
	Button btnDeactivate,btnImageCapture,btnVoiceNotes,btnAddNotes;
	int armortype=0;
	String session="";
	long startTime, duration;
    /**
     * Milliseconds allowed from the first press of a double tap to the release of the second.
     */
    static final int MAX_DURATION=500;
    int clickCount=0;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listingmain);
		btnDeactivate=(Button)findViewById(R.id.btnDeactivateArmorListing);
		btnImageCapture=(Button)findViewById(R.id.btnImageCaptureListing);
		btnVoiceNotes=(Button)findViewById(R.id.btnVoiceNotesListing);
		btnAddNotes=(Button)findViewById(R.id.btnAddNotesListing);
		btnDeactivate.setOnClickListener(this);
		btnImageCapture.setOnClickListener(this);
		btnVoiceNotes.setOnClickListener(this);
		btnAddNotes.setOnClickListener(this);
		ibtnCall911=(ImageButton)findViewById(R.id.btnCall911inListing);
		ibtnCall911.setOnTouchListener(this);
		armortype=getIntent().getIntExtra("armortypeid", 0);
		session=getIntent().getStringExtra("session");
		Utils.scheduleTimer(this, session);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AgentsArmor.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AgentsArmor.activityPaused();
	}
	
	@Override
	public void onClick(View v) {
		if(v==btnDeactivate){
			Intent i=new Intent(this,PassCodeActivity.class);
			i.putExtra("type", 1);
			// Request code 122 marks the passcode result checked in onActivityResult; type 1 is
			// passed on to PassCodeActivity.
			startActivityForResult(i, 122);
		}
		if(v==btnImageCapture){
			Intent i=new Intent(this,CaptureImageActivity.class);
			i.putExtra("session", session);
			i.putExtra("armortypeid", armortype);
			startActivity(i);
		}
		if(v==btnVoiceNotes){
			Intent i=new Intent(this,AudioRecordingActivity.class);
			i.putExtra("session", session);
			i.putExtra("armortypeid", armortype);
			startActivity(i);
		}
		if(v==btnAddNotes){
			Intent i=new Intent(this,AddNotesActivity.class);
			i.putExtra("session", session);
			i.putExtra("armortypeid", armortype);
			startActivity(i);
		}
		
	}
	
	// Back navigation is disabled on this screen
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed passcode leaves the session screen open.
		if(requestCode==122 && resultCode==RESULT_OK){
			finish();
		}
	}
	
	@Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK)
        {
	        case MotionEvent.ACTION_DOWN:
	        {
	            // a tap too late for the last one starts a new sequence
	            if(clickCount==0 || System.currentTimeMillis()-startTime>MAX_DURATION){
	                startTime = System.currentTimeMillis();
	                clickCount=0;
	            }
	
	            clickCount++;
	            break;
	        }
	        case MotionEvent.ACTION_UP:
	        {
	            // Time from the first press of the sequence to this release.
	            long time = System.currentTimeMillis() - startTime;
	
	            if(clickCount==2)
	            {
	                duration=duration+time;
	
	                // Presses at 0 and 300 ms with the second release at 380 ms fire the action; a
	                // second release at 520 ms does not, and either way the sequence resets.
	                if(time<=MAX_DURATION)
	                    Utils.doubleTapped(ListingActivity.this, 1,session);
	                clickCount = 0;
	                duration = 0;
	            }
	            else
	            {
	                // A single press held past the limit can no longer begin a double tap, so it
	                // is dropped.
	                if (clickCount==1 && time>MAX_DURATION)
	                {
	                	clickCount=0;
	                    duration=0;
	                }
	            }
	        }
	    }
	 
	    // Consuming every event keeps the button's own touch handling from running.
	    return true;
	}
}
