/*
 * Screen for an active open-house session. It keeps the session id and armor type from the intent,
 * starts the session timer with Utils.scheduleTimer, and passes both values to the image,
 * voice-note and note screens. Deactivation goes through PassCodeActivity with request code 123,
 * and only an OK result finishes this screen; the back button does nothing. A double tap on the
 * emergency button calls Utils.doubleTapped with 1 and the session.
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

public class OpenHouseActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	Button btnDeactivate;

	Button btnImageCapture;

	Button btnVoiceNotes;

	Button btnAddNotes;

	ImageButton ibtnCall911;

	int armortype = 0;
	String session = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openhousemain);

		btnDeactivate = (Button) findViewById(R.id.btnDeactivateArmorOH);
		btnImageCapture = (Button) findViewById(R.id.btnImageCaptureOH);
		btnVoiceNotes = (Button) findViewById(R.id.btnVoiceNotesOH);
		btnAddNotes = (Button) findViewById(R.id.btnAddNotesOH);

		btnDeactivate.setOnClickListener(this);
		btnImageCapture.setOnClickListener(this);
		btnVoiceNotes.setOnClickListener(this);
		btnAddNotes.setOnClickListener(this);

		ibtnCall911 = (ImageButton) findViewById(R.id.btnCall911inOH);
		ibtnCall911.setOnTouchListener(this);

		// Defaults to 0 if the extra is missing; session is then null as well, since
		// getStringExtra returns null for a missing key.
		armortype = getIntent().getIntExtra("armortypeid", 0);

		session = getIntent().getStringExtra("session");

		// The timer starts on every creation of this screen, keyed by the session from the intent.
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

		if (v == btnDeactivate) {

			Intent i = new Intent(OpenHouseActivity.this, PassCodeActivity.class);
			i.putExtra("type", 1);
			// Request code 123 is matched in onActivityResult; the type extra of 1 goes to
			// PassCodeActivity with it.
			startActivityForResult(i, 123);

		}
		if (v == btnImageCapture) {
			Intent i = new Intent(OpenHouseActivity.this, CaptureImageActivity.class);
			i.putExtra("session", session);
			i.putExtra("armortypeid", armortype);
			startActivity(i);
		}
		if (v == btnVoiceNotes) {
			Intent i = new Intent(OpenHouseActivity.this, AudioRecordingActivity.class);
			i.putExtra("session", session);
			i.putExtra("armortypeid", armortype);
			startActivity(i);
		}
		if (v == btnAddNotes) {
			Intent i = new Intent(OpenHouseActivity.this, AddNotesActivity.class);
			i.putExtra("session", session);
			i.putExtra("armortypeid", armortype);
			startActivity(i);
		}

	}

	// Back button is disabled
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from request 123 closes the screen; a cancelled passcode entry leaves
		// the session screen open.
		if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	static final int MAX_DURATION = 500;

	long startTime;

	long duration;

	int clickCount = 0;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Handle touch events here...

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Start timing at the first tap of a sequence; a tap too late for the last one starts anew
				if (clickCount == 0 || System.currentTimeMillis() - startTime > MAX_DURATION) {
					startTime = System.currentTimeMillis();
					clickCount = 0;
				}
				clickCount++;
				break;

			case MotionEvent.ACTION_UP:
				long time = System.currentTimeMillis() - startTime;
				// Same double-tap rule as the home screen: a second release within 500 ms of the
				// first press raises the alert with this screen's session.
				if (clickCount == 2) {
					duration = duration + time;
					if (time <= MAX_DURATION) {
						Utils.doubleTapped(OpenHouseActivity.this, 1,session);
					}
					clickCount = 0;
					duration = 0;
				} else if (clickCount == 1 && time > MAX_DURATION) {
					clickCount = 0;
					duration = 0;

				}
				break;

		}

		// Every touch on the button is consumed, so it never receives click handling.
		return true;
	}

}
