/*
 * Four-character code entry screen: every keystroke lands in et5, whose text is mirrored into the
 * four display boxes. Half a second after the fourth character, the code is compared with the pin
 * and duress code read from the Settings table in onCreate. The intent's type extra picks the
 * outcome. Type 2 runs a countdown and returns RESULT_OK to the caller on a match. Type 1 sends a
 * deactivation request through DeActivationTask, which finishes the activity once its dialog is
 * dismissed. The timer is shared by the delayed check and onDestroy, which both cancel it.
 */
package com.ixroza.armor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.ixroza.armor.helper.DataBaseHelper;
import com.ixroza.armor.helper.HelperHttp;
import com.ixroza.armor.helper.UserData;
import com.ixroza.armor.helper.Utils;

import java.util.Hashtable;

public class PassCodeActivity extends Activity implements TextWatcher{
	
	EditText et1,et2,et3,et4,et5;
	
	/**
	 * Both stay empty when Settings has no row, so no four-character entry can match either.
	 */
	String pincode="",duresscode="";
	Intent intent;
	SharedPreferences sp;
	/**
	 * Created only for type 2 and null otherwise, which is why onDestroy tests it before
	 * cancelling.
	 */
	MyCountDownTimer timer;
	/**
	 * Milliseconds between the fourth character showing in the boxes and the code being checked.
	 */
	private static final long PASS_CODE_DISPLAY_LENGTH = 500;
	TextView tvCountDown;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode);
		
		et1=(EditText)findViewById(R.id.editText1);
		et2=(EditText)findViewById(R.id.editText2);
		et3=(EditText)findViewById(R.id.editText3);
		et4=(EditText)findViewById(R.id.editText4);
		et5=(EditText)findViewById(R.id.editText5);
		tvCountDown=(TextView)findViewById(R.id.tvpasscodecountdown);

		et5.addTextChangedListener(this);
		sp=PreferenceManager.getDefaultSharedPreferences(this);
		
		intent=getIntent();
		DataBaseHelper dbh=new DataBaseHelper(this);
    	SQLiteDatabase dbread=dbh.getReadableDatabase();
    	Cursor c=dbread.query("Settings", null, null, null, null, null, null);
    	// Only the first Settings row is read.
    	if(c.moveToFirst()){
    		pincode=c.getString(c.getColumnIndex("mypin"));
    		duresscode=c.getString(c.getColumnIndex("duresscode"));
    	}
    	c.close();
    	dbread.close();
    	// Starting at 31000 ms rather than 30000 makes the first tick, with about 30999 ms left,
    	// display 30 instead of 29.
    	if(intent.getIntExtra("type", 0)==2){
    		//If the passcode for alert screen to be displayed then set the count down timer of 30 seconds
    		timer = new MyCountDownTimer(31000,1000);
    		timer.start();
    	}
	}
	
	@Override
	protected void onResume() {
		 super.onResume();
		 // Focusing et5 sends typing straight into the field that drives the four boxes.
		 et5.requestFocus();
         et5.performClick();
		 AgentsArmor.activityResumed();
	}
	
	@Override
	protected void onPause() {
		  super.onPause();
		  AgentsArmor.activityPaused();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timer!=null){
			timer.cancel();
		}
	}
		
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	/**
	 * Only et5 has this listener. Each length from 0 to 4 rewrites all four boxes, so deleting
	 * characters blanks them too: text "72" fills et1 and et2 and clears et3 and et4. Lengths
	 * above four change nothing.
	 */
	@Override
	public void afterTextChanged(final Editable s) {
		
		if(et5.getText().toString().length()==0){
			et1.setText("");et2.setText("");et3.setText("");et4.setText("");
		}
		if(et5.getText().toString().length()==1){
			et1.setText(""+et5.getText().toString().charAt(0));et2.setText("");et3.setText("");et4.setText("");
		}
		if(et5.getText().toString().length()==2){
			et1.setText(""+et5.getText().toString().charAt(0));et2.setText(""+et5.getText().toString().charAt(1));et3.setText("");et4.setText("");
		}
		if(et5.getText().toString().length()==3){
			et1.setText(""+et5.getText().toString().charAt(0));et2.setText(""+et5.getText().toString().charAt(1));et3.setText(""+et5.getText().toString().charAt(2));et4.setText("");
		}
		if(et5.getText().toString().length()==4){
			et1.setText(""+et5.getText().toString().charAt(0));et2.setText(""+et5.getText().toString().charAt(1));et3.setText(""+et5.getText().toString().charAt(2));et4.setText(""+et5.getText().toString().charAt(3));
			//The code as entered now is checked after the delay
			final String code=et5.getText().toString();
			// Created on the UI thread, so run() executes there and may touch views and finish the
			// activity.
			Handler h=new Handler();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The pin is tested before the duress code, so the pin branch wins if both are
					// equal.
					if(code.equals(pincode)){
						if(intent.getIntExtra("type", 0)==2){
							// Safe to dereference because onCreate starts the timer for every type
							// 2 launch.
							timer.cancel();
							setResult(RESULT_OK,intent);
							finish();
						}else if(intent.getIntExtra("type", 0)==1){
							// For type 1 the activity stays open, and DeActivationTask's dialog
							// finishes it. The second argument 0 marks the request as non-duress.
							new DeActivationTask().execute(UserData.getUserData().getAgentId(),0);
							Utils.setMode(false, PassCodeActivity.this,sp.getString("SessionID", ""));
						}
					}else if(code.equals(duresscode)){
						if(intent.getIntExtra("type", 0)==2){
							timer.cancel();
							Utils.setMode(true, PassCodeActivity.this,sp.getString("SessionID", ""));
							// Lets the caller tell a duress entry from a pin entry, since both
							// return RESULT_OK.
							intent.putExtra("duresscode", 1);
							setResult(RESULT_OK,intent);
							finish();
						}else if(intent.getIntExtra("type", 0)==1){
							new DeActivationTask().execute(UserData.getUserData().getAgentId(),1);
							Utils.setMode(true, PassCodeActivity.this,sp.getString("SessionID", ""));
						}
					}else{
						Utils.showCustomDialog(getText(R.string.error),getText(R.string.codenotrecognized), PassCodeActivity.this);
						// Clearing et5 re-enters afterTextChanged with length 0, which blanks all
						// four boxes for a fresh attempt.
						et5.setText("");
					}
				}
			}, PASS_CODE_DISPLAY_LENGTH);
		}
	}
	
	//Requesting for the de activation of armor to the server and will display message accordingly
	class DeActivationTask extends AsyncTask<Integer, Void, String>{
		
		/**
		 * Created in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog pdg;
		/**
		 * Set in doInBackground from the second parameter and read later by the success dialog's
		 * click handler.
		 */
		boolean isDuressCode=false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdg=Utils.getProgressDialog(PassCodeActivity.this);
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Expects two params, the agent id and a 0/1 duress flag, sent as text under agentid
			// and isdresscode.
			Hashtable<String,String> httpGetParams=new Hashtable<String, String>();
			httpGetParams.put("agentid",params[0].toString());
			httpGetParams.put("isdresscode",params[1].toString());
			isDuressCode=params[1]==1;
			return HelperHttp.getResponseFromURL("https://api.example/app/api/agentdeactive.php", httpGetParams);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdg.dismiss();
			AlertDialog.Builder b=new AlertDialog.Builder(PassCodeActivity.this);
			b.setIcon(R.drawable.ic_launcher);
			b.setTitle(getText(R.string.message));
			b.setCancelable(false);
			// Only the exact body "1" counts as success; null or any other text leads to the
			// failure dialog.
			if(result!=null && result.equals("1")){
				//Now Deactivation is done
				Utils.cancelTimer();
				b.setMessage(getText(R.string.deactivationdone));
				b.setNeutralButton(getText(android.R.string.ok),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Resets the stored session id, armor type and activation time before
						// returning to the caller.
						SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(PassCodeActivity.this);
						sp.edit().putString("SessionID", "").commit();
						sp.edit().putInt("armortype", 0).commit();
						sp.edit().putString("ArmorActivateTime", "").commit();
						Utils.Current_Alert_Type="";
						// The location listener is removed only after a pin deactivation; a duress
						// deactivation leaves it in place.
						if(!isDuressCode){
							Utils.removeLocationListener();
						}
						intent.putExtra("duresscode", 0);
						setResult(RESULT_OK,intent);
						finish();
					}
				});
			}else{
				//Deactivaiton fail
				b.setMessage(getText(R.string.deactivationfail));
				b.setNeutralButton(getText(android.R.string.ok),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Failure returns RESULT_CANCELED and leaves the stored preferences
						// untouched.
						setResult(RESULT_CANCELED,intent);
						finish();
					}
				});
			}
			b.create().show();
		}
		
	}
	
	/**
	 * Shows the whole seconds left in tvCountDown. On expiry it blinks "00" and calls
	 * Utils.setAgentSafe with the stored session id.
	 */
	class MyCountDownTimer extends CountDownTimer{

		
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			
		}

		@Override
		public void onFinish() {
			tvCountDown.setText("00");
			// Fading alpha from 0 to 1 every 500 ms, reversing and repeating without end, makes
			// the text blink indefinitely.
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
	        anim.setDuration(500); //You can manage the blinking time with this parameter
	        anim.setStartOffset(20);
	        anim.setRepeatMode(Animation.REVERSE);
	        anim.setRepeatCount(Animation.INFINITE);
	        tvCountDown.startAnimation(anim);
	        Utils.setAgentSafe(sp.getString("SessionID", ""));
		}

		@Override
		public void onTick(long remaining) {
			// Integer division floors, so 12400 ms shows "12", and %02d pads single digits, so 7
			// shows "07".
			tvCountDown.setText(String.format("%02d", remaining/1000));
		}

	}
}
