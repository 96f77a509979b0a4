/*
 * Full-screen alert, shown over the lock screen, that gives the agent 31 seconds to confirm they
 * are fine. A CountDownTimer shows the seconds left; when it runs out it starts a blinking
 * animation and calls Utils.setAgentSafe, and from then on the non-null anim field marks that the
 * deadline passed. Tapping the OK image opens PassCodeActivity with request 127. On success,
 * AgentIsOkTask reports the current session as ok if the deadline has not passed, while
 * ReActivateArmorTask starts a fresh session if it has. Both success paths reschedule the Utils
 * timer and close the screen through super.onBackPressed, because this class's own Back handler
 * does nothing. A double tap on a separate image calls Utils.doubleTapped.
 */
package com.ixroza.armor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroza.armor.helper.DataBaseHelper;
import com.ixroza.armor.helper.HelperHttp;
import com.ixroza.armor.helper.UserData;
import com.ixroza.armor.helper.Utils;
import com.codegoogle.twitterandroid.TwitterSession;
import com.library.linkedin.LinkedInSession;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AlertActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	ImageView imgImOk;
	TextView tvCountDown;
	MyCountDownTimer mcd;
	Animation anim;
	SharedPreferences sp;
	String sessionid = "";
	/**
	 * clickCount and startTime track a tap sequence for onTouch; MAX_DURATION is the 500 ms window
	 * both taps must fall in.
	 */
	int clickCount = 0;
	long startTime, duration;
	static final int MAX_DURATION = 500;
	ImageView ivDoubleTap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert);
		// The window flags let the alert appear above the keyguard, turn the display on and keep
		// it on while the countdown runs.
		wakeUpTheScreen();
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		Typeface tp = Typeface.createFromAsset(getAssets(), "fonts/futurabt.ttf");
		tvCountDown = (TextView) findViewById(R.id.tvCountDown);
		tvCountDown.setTypeface(tp);
		imgImOk = (ImageView) findViewById(R.id.ivImOk);
		imgImOk.setOnClickListener(this);
		ivDoubleTap = (ImageView) findViewById(R.id.ivDoubleTapInAlert);
		ivDoubleTap.setOnTouchListener(this);
		sessionid = getIntent().getStringExtra("sessionid");
		// Only a launch carrying receiverstart set to true shows the attention dialog and plays
		// the notification sound.
		if (getIntent().hasExtra("receiverstart")) {
			if (getIntent().getBooleanExtra("receiverstart", false)) {
				Utils.showCustomDialog("Agents Armor", "Agents Armor requires your attention!", this);
				playSound();
			}
		}
		// The countdown is 31000 ms with 1000 ms ticks; onTick shows whole seconds by integer
		// division, so 14500 ms left displays "14".
		mcd = new MyCountDownTimer(1000 * 31, 1000);
		mcd.start();
	}

	private void wakeUpTheScreen() {
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	public void onClick(View v) {
		if (v == imgImOk) {
			Intent intent = new Intent(AlertActivity.this, PassCodeActivity.class);
			intent.putExtra("type", 2);
			startActivityForResult(intent, 127);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer-index bits so multi-touch events still match ACTION_DOWN and
		// ACTION_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// a tap too late for the last one starts a new sequence
			if (clickCount == 0 || System.currentTimeMillis() - startTime > MAX_DURATION) {
				startTime = System.currentTimeMillis();
				clickCount = 0;
			}
			clickCount += 1;
			break;
		case MotionEvent.ACTION_UP:
			long time = System.currentTimeMillis() - startTime;
			if (clickCount == 2) {
				duration = duration + time;
				if (time <= MAX_DURATION) {
					// Double Tapped
					Utils.doubleTapped(AlertActivity.this, 1, sessionid);
				}
				clickCount = 0;
				duration = 0;
			} else if (clickCount == 1) {
				// A single press held longer than the window is dropped, so it cannot pair with a
				// later tap.
				if (time > MAX_DURATION) {
					clickCount = 0;
					duration = 0;
				}
			}
			break;
		}
		// Consuming every event is what keeps ACTION_UP coming to this listener after ACTION_DOWN.
		return true;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 127) {
			if (resultCode == RESULT_OK) {
				// anim is null until the countdown's onFinish runs, so this choice separates the
				// in-time path from the reactivation path.
				if (anim == null) {
					int duresscode = data.getIntExtra("duresscode", 0);
					new AgentIsOkTask().execute(sessionid, duresscode + "");
				} else {
					int duresscode = data.getIntExtra("duresscode", 0);
					// The saved armor type and agent id seed the new session. Clearing anim makes
					// a later pass-code success take the in-time path again.
					new ReActivateArmorTask().execute(sp.getInt("armortype", 0), UserData.getUserData().getAgentId(), duresscode);
					anim = null;
				}
			}
		}
	}

	/**
	 * Back is ignored so the alert cannot be dismissed without the pass code; the tasks close it
	 * through AlertActivity.super.onBackPressed.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Expects params in the order armor type, agent id, duress code. It keeps type, session and
	 * currenttime so onPostExecute can store them.
	 */
	class ReActivateArmorTask extends AsyncTask<Integer, Void, String> {

		ProgressDialog pdg;
		int type = 0;
		String session = "";
		String currenttime = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdg = Utils.getProgressDialog(AlertActivity.this);
		}

		@Override
		protected String doInBackground(Integer... params) {

			type = params[0];
			Date d = new Date();
			// sdf1 gives the readable time that is sent and saved; sdf gives the compact 14-digit
			// form that is appended to the agent id to build the new session id, for example agent
			// 42 followed by those 14 digits.
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			List<NameValuePair> valuesList = new ArrayList<NameValuePair>(5);
			/* passing post parameters in list */
			valuesList.add(new BasicNameValuePair("agentid", params[1] + ""));
			valuesList.add(new BasicNameValuePair("armortypeid", type + ""));
			valuesList.add(new BasicNameValuePair("status", "a"));
			valuesList.add(new BasicNameValuePair("longitude", Utils.getCurrentLocation().getLongitude() + ""));
			valuesList.add(new BasicNameValuePair("latitude", Utils.getCurrentLocation().getLatitude() + ""));
			valuesList.add(new BasicNameValuePair("currenttime", sdf1.format(d)));

			DataBaseHelper dbh = new DataBaseHelper(AlertActivity.this);
			Cursor c = dbh.getReadableDatabase().query("Settings", null, null, null, null, null, null);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AlertActivity.this);
			// settime stays 5 when the Settings table has no row or the saved type is not 1, 2 or
			// 3; types 1 to 3 read the showingmin, listingmin or openhousemin column of the first
			// row.
			int alert = 5;
			if (c.moveToFirst()) {

				if (sp.getInt("armortype", 0) == 1)
					alert = c.getInt(c.getColumnIndex("showingmin"));

				if (sp.getInt("armortype", 0) == 2)
					alert = c.getInt(c.getColumnIndex("listingmin"));

				if (sp.getInt("armortype", 0) == 3)
					alert = c.getInt(c.getColumnIndex("openhousemin"));

				valuesList.add(new BasicNameValuePair("settime", alert + ""));
			} else {
				valuesList.add(new BasicNameValuePair("settime", "5"));
			}
			c.close();
			dbh.close();
			currenttime = sdf1.format(d);
			session = params[1] + sdf.format(d);
			valuesList.add(new BasicNameValuePair("sessionid", session));

			String twToken = "";
			String twSecret = "";
			String liToken = "";
			String liSecret = "";
			String fbToken = "";

			// Each social token is sent empty unless its preference flag is on; two of them also
			// need a stored access token.
			if (sp.getBoolean("fb", false))
				fbToken = sp.getString("access_token", "");

			TwitterSession ts = new TwitterSession(AlertActivity.this);
			if (ts.getAccessToken() != null && sp.getBoolean("tw", false)) {
				twToken = ts.getAccessToken().getToken();
				twSecret = ts.getAccessToken().getTokenSecret();
			}

			LinkedInSession ls = new LinkedInSession(AlertActivity.this);
			if (ls.getAccessToken() != null && sp.getBoolean("li", false)) {
				liToken = ls.getAccessToken().getToken();
				liSecret = ls.getAccessToken().getTokenSecret();
			}

			valuesList.add(new BasicNameValuePair("tweetacctoken", twToken));
			valuesList.add(new BasicNameValuePair("tweetaccsecrettoken", twSecret));
			valuesList.add(new BasicNameValuePair("fbaccesstoken", fbToken));
			valuesList.add(new BasicNameValuePair("linkedinacctoken", liToken));
			valuesList.add(new BasicNameValuePair("linkedinaccsecrettoken", liSecret));

			valuesList.add(new BasicNameValuePair("duresscode", params[2] + ""));

			// sending http post request
			return HelperHttp.postData("https://backend.example/app/api/agentdetailsave.php", valuesList);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdg.dismiss();
			// A null result or "0" shows a server error. Only "1" saves the new start time,
			// session id and type, restarts the timer on the new session and closes the screen.
			// Any other reply leaves the screen open with no message.
			if (result == null)
				Utils.showCustomDialog(getText(R.string.error), getText(R.string.servererror), AlertActivity.this);
			else if (result.equals("0"))
				Utils.showCustomDialog(getText(R.string.error), getText(R.string.servererror), AlertActivity.this);
			else if (result.equals("1")) {
				sp.edit().putString("ArmorActivateTime", currenttime).commit();
				sp.edit().putString("SessionID", session).commit();
				sp.edit().putInt("armortype", type).commit();
				Utils.cancelTimer();
				Utils.scheduleTimer(AlertActivity.this, session);
				AlertActivity.super.onBackPressed();
			}
		}
	}

	/**
	 * Expects params in the order session id, duress code, and adds the current time in readable
	 * form.
	 */
	public class AgentIsOkTask extends AsyncTask<String, Void, String> {

		ProgressDialog pdg;

		@Override
		protected String doInBackground(String... params) {
			Hashtable<String, String> httpGetParams = new Hashtable<String, String>();

			httpGetParams.put("agentid", UserData.getUserData().getAgentId() + "");
			httpGetParams.put("sessionid", params[0]);
			httpGetParams.put("duresscode", params[1]);
			Date d = new Date();
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			httpGetParams.put("currenttime", sdf1.format(d));

			return HelperHttp.getResponseFromURL("https://backend.example/app/api/agentok.php", httpGetParams);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdg.dismiss();
			if (result == null)
				Utils.showCustomDialog(getText(R.string.error), getText(R.string.servererror), AlertActivity.this);
			else {
				// The countdown is cancelled so onFinish cannot fire after the agent has
				// confirmed; the timer is rescheduled on the same session id.
				if (result != null && result.equals("1")) {
					mcd.cancel();
					Utils.cancelTimer();
					Utils.scheduleTimer(AlertActivity.this, sessionid);
					AlertActivity.super.onBackPressed();
				}
				if (result != null && result.equals("0")) {
					Utils.showCustomDialog(getText(R.string.error), getText(R.string.servererror), AlertActivity.this);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdg = Utils.getProgressDialog(AlertActivity.this);
		}
	}

	class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			tvCountDown.setText("00");
			// A fade from transparent to opaque over 500 ms, reversed forever, makes the "00"
			// blink. Setting anim here also switches the next pass-code success to reactivation.
			anim = new AlphaAnimation(0.00f, 1.00f);
			anim.setDuration(500);
			anim.setStartOffset(20);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(Animation.INFINITE);
			tvCountDown.startAnimation(anim);
			Utils.setAgentSafe(sessionid);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The digits are updated only while AgentsArmor reports the app visible, but the
			// countdown keeps running either way.
			if (AgentsArmor.isActivityVisible())
				tvCountDown.setText(String.format("%02d", millisUntilFinished / 1000));
		}

	}

	/**
	 * Plays the default notification tone once. The player is released on completion or on any
	 * setup exception, so each call frees its own player.
	 */
	private void playSound() {
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(this, alert);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (SecurityException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
		}
	}
}
