/*
 * Home screen that starts one of three armor modes (showing, listing, open house) by posting the
 * agent's id, location, timer minutes and any enabled social-network tokens to a server, then
 * opening the matching mode screen. On creation it opens the local database and, if no agent
 * details are loaded, fetches them in the background. It goes straight into a mode when
 * preferences already hold a nonzero "armortype" and a nonempty "SessionID". Those preferences and
 * "ArmorActivateTime" are written only after the server answers "1", so they tie a restarted app
 * back to its running session. A quick double tap on the emergency button goes through
 * Utils.doubleTapped and, with no session yet, also activates armor.
 */
package com.ixroza.armor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.ixroza.armor.helper.DataBaseHelper;
import com.ixroza.armor.helper.HelperHttp;
import com.ixroza.armor.helper.MyXMLHandler;
import com.ixroza.armor.helper.UserData;
import com.ixroza.armor.helper.Utils;
import com.codegoogle.twitterandroid.TwitterSession;
import com.library.linkedin.LinkedInSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	Button btnSetting;

	Button btnListing;

	Button btnOpenHouse;

	Button btnShowing;

	DataBaseHelper dbh;

	ImageButton ibtnCall911;

	/**
	 * Longest gap in milliseconds allowed from the first press to the second release for two taps
	 * to count as a double tap.
	 */
	static final int MAX_DURATION = 500;

	long startTime;

	long duration;

	/**
	 * Presses counted in the current tap sequence; onTouch resets it to 0 after a second release
	 * or after a slow single tap.
	 */
	int clickCount = 0;

	SharedPreferences sp;

	/**
	 * Filled from the Settings table's gpslocation column in AgentDetailRestoreTask's background
	 * step, then read in its onPostExecute to choose between live location tracking and a fixed
	 * zero location.
	 */
	boolean useLocation;
	
	/**
	 * Sent to the server as is_double_tap: onClick sets it to 0 and the double-tap path sets it to
	 * 1 before starting ActivateArmorTask, which reads it on its background thread.
	 */
	private int	isDoubleTap	= 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		dbh = new DataBaseHelper(this);
		// Runs before any query on the Settings table; an IOException is only printed, so the
		// screen still builds.
		try {
			dbh.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		btnSetting = (Button) findViewById(R.id.btnSetting);
		btnListing = (Button) findViewById(R.id.btnListing);
		btnOpenHouse = (Button) findViewById(R.id.btnOpenHouse);
		btnShowing = (Button) findViewById(R.id.btnShowing);

		btnSetting.setOnClickListener(this);
		btnListing.setOnClickListener(this);
		btnOpenHouse.setOnClickListener(this);
		btnShowing.setOnClickListener(this);
		ibtnCall911 = (ImageButton) findViewById(R.id.btnCall911);
		ibtnCall911.setOnTouchListener(this);

		// Agent details are fetched only when the shared UserData has no name, so coming back to
		// this screen after a load does not repeat the request.
		if (UserData.getUserData().getAgentName() == null) {
			new AgentDetailRestoreTask().execute();
		}

		// A stored nonzero armortype with a nonempty SessionID means an activation from an earlier
		// run is still open; types 1, 2 and 3 map to the showing, listing and open-house screens,
		// the same mapping ActivateArmorTask uses.
		if (sp.getInt("armortype", 0) != 0 && !sp.getString("SessionID", "").equals("")) {
			Intent i = null;
			if (sp.getInt("armortype", 0) == 1) {
				i = new Intent(this, ShowingArmorActivated.class);
			}
			if (sp.getInt("armortype", 0) == 2) {
				i = new Intent(this, ListingActivity.class);
			}
			if (sp.getInt("armortype", 0) == 3) {
				i = new Intent(this, OpenHouseActivity.class);
			}
			i.putExtra("session", sp.getString("SessionID", ""));
			i.putExtra("armortypeid", sp.getInt("armortype", 0));
			// Utils.SESSION is set so shared code sees the restored session, just as
			// ActivateArmorTask sets it for a new one.
			Utils.SESSION = sp.getString("SessionID", "");

			Utils.runLocationThread(this);
			startActivity(i);
		} else {
			Utils.runLocationThread(this);
		}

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
		if (v == btnSetting) {
			Intent i = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(i);
		} else {

			// Arming needs GPS enabled and a network; when either is missing, a dialog offers the
			// matching system settings screen and nothing is sent.
			if (!Utils.getLocationManager(this).isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				buildAlertMessageNoGps(this);

			} else if (!HelperHttp.isNetworkAvailable(this)) {
				buildAlertMessageNoInternet(this);
			} else {

				
				
				// A current location of exactly 0,0 is taken as no fix yet, so the location last
				// saved in preferences by onBackPressed is used instead.
				if (Utils.getCurrentLocation().getLatitude() == 0 && Utils.getCurrentLocation().getLongitude() == 0) {
					Location l =  new Location(LocationManager.GPS_PROVIDER);
					SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					Utils.setCurrentLocation(Utils.getSavedLocation(l, mPrefs));
				}

				SQLiteDatabase dbread = dbh.getReadableDatabase();
				Cursor c = dbread.query("Settings", null, null, null, null, null, null);
				// The Settings table holds the per-mode timer minutes; with no row there is
				// nothing to send, so the user is asked to save settings first.
				if (c.moveToFirst()) {
					int agentId = UserData.getUserData().getAgentId();
					isDoubleTap = 0;

					if (v == btnListing) {
						Utils.Current_Alert_Type = "Listing";
						Utils.Current_Alert_Type_Id = 2;
						// Arguments are armor type id, agent id and timer minutes, in the order
						// doInBackground reads params[0], params[1] and params[2].
						new ActivateArmorTask().execute(2, agentId, c.getInt(c.getColumnIndex("listingmin")));
					}
					if (v == btnOpenHouse) {
						Utils.Current_Alert_Type = "OpenHouse";
						Utils.Current_Alert_Type_Id = 3;
						new ActivateArmorTask().execute(3, agentId, c.getInt(c.getColumnIndex("openhousemin")));

					}
					if (v == btnShowing) {
						Utils.Current_Alert_Type = "Showing";
						Utils.Current_Alert_Type_Id = 1;
						new ActivateArmorTask().execute(1, agentId, c.getInt(c.getColumnIndex("showingmin")));
					}

				} else {

					Utils.showCustomDialog(getText(R.string.savesettingstitle), getText(R.string.savesettings),
							MainActivity.this);

				}
				c.close();
				dbread.close();
			}

		}

	}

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
				// A second release within MAX_DURATION of the first press is a double tap. For
				// example, a press at 1000 ms and a second release at 1400 ms gives time 400,
				// which passes; a release at 1600 ms gives 600, which is ignored.
				if (clickCount == 2) {
					duration = duration + time;
					if (time <= MAX_DURATION) {
						Utils.doubleTapped(MainActivity.this, 0, sp.getString("SessionID", ""));

						// With no saved session, the double tap also starts a fresh activation
						// flagged as a double tap. It uses the last chosen alert type id and the
						// showing timer minutes.
						if (sp.getString("SessionID", "").equals("")) {
							SQLiteDatabase dbread = dbh.getReadableDatabase();
							Cursor c = dbread.query("Settings", null, null, null, null, null, null);
							isDoubleTap = 1;
							if (c.moveToFirst()) {
								new ActivateArmorTask().execute(Utils.Current_Alert_Type_Id,
												UserData.getUserData().getAgentId(), c.getInt(c.getColumnIndex("showingmin")));
							}
							c.close();
							dbread.close();
						}
					}
					clickCount = 0;
					duration = 0;
				} else if (clickCount == 1 && time > MAX_DURATION) {
					clickCount = 0;
					duration = 0;

				}
				break;

		}

		// Returning true consumes every event on the button, so no click handling runs for it.
		return true;
	}

	/**
	 * Posts one activation to the server and, on the reply "1", saves the session to preferences
	 * and opens the mode screen; it is executed with (type id, agent id, timer minutes).
	 */
	class ActivateArmorTask extends AsyncTask<Integer, Void, String> {

		ProgressDialog pdg;
		int type = 0;
		String session = "";
		String currenttime = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog created here is dismissed in onPostExecute whatever the result.
			pdg = Utils.getProgressDialog(MainActivity.this);

		}

		@Override
		protected String doInBackground(Integer... params) {

			type = params[0];
			Date d = new Date();
			// sdf1 gives the readable time sent as currenttime and saved as ArmorActivateTime; sdf
			// gives the digits-only stamp used in the session id.
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

			
			nameValuePairs.add(new BasicNameValuePair("agentid", params[1]  + ""));
			nameValuePairs.add(new BasicNameValuePair("armortypeid", type + ""));
			nameValuePairs.add(new BasicNameValuePair("status", "a"));
			nameValuePairs.add(new BasicNameValuePair("longitude", Utils.getCurrentLocation().getLongitude() + ""));
			nameValuePairs.add(new BasicNameValuePair("latitude", Utils.getCurrentLocation().getLatitude() + ""));
			nameValuePairs.add(new BasicNameValuePair("currenttime", sdf1.format(d)));
			nameValuePairs.add(new BasicNameValuePair("settime", params[2] + ""));
			nameValuePairs.add(new BasicNameValuePair("is_double_tap", isDoubleTap + ""));
			
			
			currenttime = sdf1.format(d);

			// The session id is the agent id followed by the 14 time digits, so agent 42 gives
			// "42" plus those digits. Utils.SESSION takes it here, before the server has accepted
			// it.
			session = params[1] + sdf.format(d);
			nameValuePairs.add(new BasicNameValuePair("sessionid", session));
			Utils.SESSION = session;

			String twToken = "";
			String twSecret = "";
			String liToken = "";
			String liSecret = "";
			String fbToken = "";

			// Each social token is sent only when its preference flag (fb, tw, li) is on, and
			// Twitter and LinkedIn also need a stored access token; otherwise the field is sent
			// empty.
			if (sp.getBoolean("fb", false)) {
				fbToken = sp.getString("access_token", "");
			}

			TwitterSession ts = new TwitterSession(MainActivity.this);

			if (ts.getAccessToken() != null && sp.getBoolean("tw", false)) {
				twToken = ts.getAccessToken().getToken();
				twSecret = ts.getAccessToken().getTokenSecret();
			}

			LinkedInSession ls = new LinkedInSession(MainActivity.this);

			if (ls.getAccessToken() != null && sp.getBoolean("li", false)) {
				liToken = ls.getAccessToken().getToken();
				liSecret = ls.getAccessToken().getTokenSecret();

			}

			nameValuePairs.add(new BasicNameValuePair("tweetacctoken", twToken));
			nameValuePairs.add(new BasicNameValuePair("tweetaccsecrettoken", twSecret));
			nameValuePairs.add(new BasicNameValuePair("fbaccesstoken", fbToken));
			// This activation path always sends duress code 0.
			nameValuePairs.add(new BasicNameValuePair("duresscode", "0"));
			nameValuePairs.add(new BasicNameValuePair("linkedinacctoken", liToken));
			nameValuePairs.add(new BasicNameValuePair("linkedinaccsecrettoken", liSecret));

			return HelperHttp.postData("https://service.example/app/api/agentdetailsave.php", nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdg.dismiss();
			// A null result is shown as a server error; any reply other than "1" is dropped with
			// no message and nothing is saved.
			if (result == null) {
				Utils.showCustomDialog(getText(R.string.error), getText(R.string.servererror), MainActivity.this);
			} else if (result.equals("1")) {

				// These three preferences are what onCreate checks to resume the session after a
				// restart.
				sp.edit().putString("ArmorActivateTime", currenttime).commit();
				sp.edit().putString("SessionID", session).commit();
				sp.edit().putInt("armortype", type).commit();

				Utils.runLocationThread(MainActivity.this);

				if (type == 2) {
					Intent i = new Intent(MainActivity.this, ListingActivity.class);
					i.putExtra("session", session);
					i.putExtra("armortypeid", type);
					startActivity(i);
				}
				if (type == 3) {
					Intent i = new Intent(MainActivity.this, OpenHouseActivity.class);
					i.putExtra("session", session);
					i.putExtra("armortypeid", type);
					startActivity(i);
				}
				if (type == 1) {
					Intent i = new Intent(MainActivity.this, ShowingArmorActivated.class);
					i.putExtra("session", session);
					i.putExtra("armortypeid", type);
					startActivity(i);
				}

			}
		}

	}

	@Override
	public void onBackPressed() {
		// Saves the current location for the 0,0 fallback in onClick, then stops location updates
		// before leaving.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.setSavedLocation(Utils.getCurrentLocation(), mPrefs);
		Utils.removeLocationListener();
		super.onBackPressed();
	}

	/**
	 * Modal prompt that back cannot dismiss; Yes opens the system location settings and No only
	 * closes it.
	 */
	private void buildAlertMessageNoGps(final Context ctx) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(
				"Agents Armor uses your Current Location and your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false).setIcon(R.drawable.ic_launcher)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same modal pattern as the GPS prompt, but Yes opens the wireless settings screen.
	 */
	private void buildAlertMessageNoInternet(final Context ctx) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage("No Network Available, Please do check your Internet Settings").setCancelable(false)
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						ctx.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reads the stored username and password from Settings, fetches the agent details as XML and
	 * parses them with MyXMLHandler; the parsed data is then read back through the static
	 * MyXMLHandler.getUserData.
	 */
	public class AgentDetailRestoreTask extends AsyncTask<Void, Void, String> {

		ProgressDialog pdg;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdg.dismiss();
			if (result == null) {

				Utils.showCustomDialog(getText(R.string.error), getText(R.string.servererror),
						MainActivity.this);

			} else {

				// Location tracking starts here only when the gpslocation setting is 1.
				if (useLocation) {
					Utils.runLocationThread(MainActivity.this);
				} else {
					// location disabled: use a fixed zero location
					Utils.hardFix.setLatitude(0);
					Utils.hardFix.setLongitude(0);
					Utils.setCurrentLocation(Utils.hardFix);
				}

				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// Resolve no external entities
					xr.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});

					System.out.println("Result we get= " + result);

					MyXMLHandler myXMLHandler = new MyXMLHandler();
					xr.setContentHandler(myXMLHandler);
					InputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
					xr.parse(new InputSource(is));

				} catch (Exception e) {
					System.out.println("XML Parsing Exception = " + e);
					// On a parse failure the method returns here and the logging below is skipped.
					return;
				}

				UserData ud = MyXMLHandler.getUserData();

				if (ud != null) {
					Log.v("UserData", "" + ud.getAgentId());
					Log.v("UserData", ud.getAgentCity());
					Log.v("UserData", ud.getAgentCountry());
					Log.v("UserData", ud.getAgentAddress());
					Log.v("UserData", ud.getAgentFax());
					Log.v("UserData", ud.getAgentEmail());
					Log.v("UserData", ud.getAgentName());
					Log.v("UserData", ud.getAgentZip());
					Log.v("UserData", ud.getAgentState());
					Log.v("UserData", ud.getAgentPhone());

				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdg = Utils.getProgressDialog(MainActivity.this);

		}

		@Override
		protected String doInBackground(Void... params) {

			Hashtable<String, String> httpGetParams = new Hashtable<String, String>();
			DataBaseHelper dbh = new DataBaseHelper(MainActivity.this);
			SQLiteDatabase db = dbh.getReadableDatabase();
			Cursor c = db.query("Settings", null, null, null, null, null, null);
			if (c.moveToFirst()) {
				 // This runs on the background thread, and onPostExecute reads useLocation only
				 // after it returns. With no Settings row, no credentials are added and
				 // useLocation keeps its previous value.
				 useLocation = c.getInt(c.getColumnIndex("gpslocation")) == 1;
				httpGetParams.put("agentname", c.getString(c.getColumnIndex("username")));
				httpGetParams.put("agentpassword", c.getString(c.getColumnIndex("password")));
			}
			c.close();
			db.close();

			// onPostExecute treats a null reply as a server error.
			return HelperHttp.getResponseFromURL("https://service.example/app/api/display_agentdetail.php", httpGetParams);

		}

	}

}
