/*
 * Screen shown while armor is active. Its buttons open the passcode, voice-note, image-capture and
 * note screens, and pass on the session and armor type read from the launching intent. The back
 * key is ignored, so the screen closes only when the passcode screen returns RESULT_OK for request
 * 121. Two presses on the call button within MAX_DURATION milliseconds of the first press hand the
 * session to Utils.doubleTapped.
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

public class ShowingArmorActivated extends Activity implements Button.OnClickListener,Button.OnTouchListener {

	/**
	 * Window in milliseconds, measured from the first press of a sequence, in which the second
	 * release must come to count as a double tap.
	 */
	static final int MAX_DURATION = 500;
	long startTime;
	long duration;
	int armortype = 0;

	Button btnDeActiveArmor,btnVoiceNotes,btnAddNotes,btnImageCapture;
	ImageButton ibtnCall911;
	String session="";
	int clickCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showingmain);
		btnDeActiveArmor=(Button)findViewById(R.id.btnDeactivateArmor);
		btnVoiceNotes=(Button)findViewById(R.id.btnVoiceNotes);
		btnAddNotes=(Button)findViewById(R.id.btnAddNotes);
		btnImageCapture=(Button)findViewById(R.id.btnImageCapture);

		
		btnDeActiveArmor.setOnClickListener(this);
		btnVoiceNotes.setOnClickListener(this);
		btnAddNotes.setOnClickListener(this);
		btnImageCapture.setOnClickListener(this);
		
		ibtnCall911 = (ImageButton) findViewById(R.id.btnCall911inShowing);
		ibtnCall911.setOnTouchListener(this);
		
		// Forwarded unchanged to the voice, image and note screens; armortype falls back to 0 when
		// the extra is absent.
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
		if (v == btnDeActiveArmor) {			
			Intent i =new Intent(this,PassCodeActivity.class); 
			i.putExtra("type", 1);
			startActivityForResult(i, 121);
		}
		
		 if (v == btnVoiceNotes) {			
				Intent i1 = new Intent(this,AudioRecordingActivity.class);
				i1.putExtra("session", session);
	    		i1.putExtra("armortypeid", armortype);			
    			startActivity(i1);
		}
		 
		 if (v == btnImageCapture) {
				Intent i1 = new Intent(this, CaptureImageActivity.class);
				i1.putExtra("session", session);
				i1.putExtra("armortypeid", armortype);			
	    		startActivity(i1);
			}
		 
		 if (v == btnAddNotes) {
				Intent i1 = new Intent(this, AddNotesActivity.class);
				i1.putExtra("session", session);
				i1.putExtra("armortypeid", armortype);	
		    	startActivity(i1);
			}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);		
		if (requestCode == 121 && resultCode == RESULT_OK) {
			// Calls the superclass handler because this class's own onBackPressed does nothing;
			// the base Activity version finishes the screen.
			super.onBackPressed();			
		} 		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN: {
			// a tap too late for the last one starts a new sequence
			if (clickCount == 0 || System.currentTimeMillis() - startTime > MAX_DURATION) {
				startTime = System.currentTimeMillis();
				clickCount = 0;
			}

			clickCount++;
			break;
		}
		case MotionEvent.ACTION_UP: {
			long time = System.currentTimeMillis() - startTime;
			// Example: a press at 0 ms, a release, a press at 300 ms and a release at 400 ms give
			// a time of 400, so the alert fires; a release at 600 ms resets the count without
			// firing.
			if (clickCount == 2) {
				duration = duration + time;
				// a quick double tap triggers the alert
				if (time <= MAX_DURATION) {
					Utils.doubleTapped(ShowingArmorActivated.this,1,session);
				}
				duration = 0;
				clickCount = 0;
			} else if (clickCount == 1 && time > MAX_DURATION) {
				clickCount = 0;
				duration = 0;
			}
		}

			break;
		}
		// Returning true consumes every event, so the ImageButton's own touch handling never runs.
		return true;
	
	}
}
