/*
 * Static helpers shared by the screens, which hold process-wide state: the last GPS fix, the
 * check-in alarm and whether duress mode is on. scheduleTimer reads the armor type from the
 * default preferences and the minutes from the Settings row, then sets a one-shot alarm that
 * broadcasts to StartAlertBroadCastReceiver; cancelTimer drops that alarm. setMode(true) starts
 * GPS updates, and while duress mode stays on, each fix is sent to the server for that session.
 * Server notices go through send, which runs a GET on its own thread.
 */
package com.ixroza.armor.helper;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixroza.armor.BuildConfig;
import com.ixroza.armor.R;
import com.ixroza.armor.StartAlertBroadCastReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Shared helpers of the screens: dialogs, the agent's location, the check-in alarm and the calls
 * that tell the server what happens during an armor session.
 */
public class Utils {

	public static String SESSION = "";
	public static String Current_Alert_Type = "Showing";
	public static int Current_Alert_Type_Id = 1;
	public static Location hardFix = new Location(LocationManager.GPS_PROVIDER);

	private static final String API = "https://backend.example/app/api/";
	/**
	 * Indexed by armor type 1 to 3; checkInMinutes rejects type 0 before any entry is read.
	 */
	private static final String[] MINUTES_COLUMNS = { "", "showingmin", "listingmin", "openhousemin" };

	/**
	 * An empty fix until the first update replaces it.
	 */
	private static Location currentLocation = new Location(LocationManager.GPS_PROVIDER);
	private static LocationManager locationManager;
	private static AlarmManager alarmManager;
	/**
	 * Kept so that cancelTimer cancels the same alarm; alarmManager and alarmIntent stay null
	 * until scheduleTimer runs.
	 */
	private static PendingIntent alarmIntent;
	private static boolean duressMode = false;
	private static String duressSession = "";

	private static final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setCurrentLocation(location);
			// Every fix updates the current location, but it is sent to the server only in duress
			// mode, as one request per fix.
			if (duressMode) {
				Hashtable<String, String> params = sessionParams(duressSession);
				params.put("latitude", location.getLatitude() + "");
				params.put("longitude", location.getLongitude() + "");
				send("agentlocation.php", params);
			}
		}
	};

	public static void showCustomDialog(CharSequence title, CharSequence message, Context ctx) {
		new AlertDialog.Builder(ctx).setIcon(R.drawable.ic_launcher).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

	public static ProgressDialog getProgressDialog(Context ctx) {
		ProgressDialog pdg = new ProgressDialog(ctx);
		// Not cancelable, so the caller must dismiss it, as ImageUploadTask does in onPostExecute.
		pdg.setMessage(ctx.getText(R.string.pleasewait));
		pdg.setCancelable(false);
		pdg.show();
		return pdg;
	}

	public static void printLog(String tag, String message) {
		// Nothing is logged in release builds, so there a failed server call leaves no trace.
		if (BuildConfig.DEBUG)
			Log.d(tag, message);
	}

	public static LocationManager getLocationManager(Context ctx) {
		return (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Starts GPS updates; each one becomes the current location. */
	public static void runLocationThread(Context ctx) {
		// Removing first leaves a single registration even when this is called again.
		removeLocationListener();
		locationManager = getLocationManager(ctx.getApplicationContext());
		// Updates come at least 10000 ms apart with no minimum distance, and the callbacks run on
		// the main thread.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListener,
				Looper.getMainLooper());
	}

	public static void removeLocationListener() {
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
	}

	public static Location getCurrentLocation() {
		return currentLocation;
	}

	public static void setCurrentLocation(Location location) {
		currentLocation = location;
	}

	public static void setSavedLocation(Location location, SharedPreferences sp) {
		// Stored as strings because SharedPreferences has no double type; commit writes
		// synchronously.
		sp.edit().putString("savedlatitude", location.getLatitude() + "")
				.putString("savedlongitude", location.getLongitude() + "").commit();
	}

	public static Location getSavedLocation(Location location, SharedPreferences sp) {
		// Fills in and returns the Location that was passed in; with nothing saved, both
		// coordinates become 0. A saved value that is not a number throws NumberFormatException.
		location.setLatitude(Double.parseDouble(sp.getString("savedlatitude", "0")));
		location.setLongitude(Double.parseDouble(sp.getString("savedlongitude", "0")));
		return location;
	}

	/** Sets the check-in alarm after the minutes saved for the armor type in use. */
	public static void scheduleTimer(Context ctx, String session) {
		// 0 when no armor type was saved; checkInMinutes turns that into the default 5.
		int type = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("armortype", 0);
		Intent i = new Intent(ctx, StartAlertBroadCastReceiver.class);
		i.setAction("com.ixroza.armor.START_ALERT_ACTIVITY");
		i.putExtra("sessionid", session);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new schedule
		// replaces the earlier alarm and updates its session extra.
		alarmIntent = PendingIntent.getBroadcast(ctx, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// For example, 15 minutes gives now plus 900000 ms; the long literal makes the product a
		// long.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + checkInMinutes(ctx, type) * 60000L,
				alarmIntent);
	}

	/** The minutes that the Settings table gives for the armor type; 5 without settings. */
	static int checkInMinutes(Context ctx, int type) {
		int minutes = 5;
		DataBaseHelper dbh = new DataBaseHelper(ctx);
		Cursor c = dbh.getReadableDatabase().query("Settings", null, null, null, null, null, null);
		// Without a settings row, or with a type outside 1 to 3, the default 5 stays.
		if (c.moveToFirst() && type >= 1 && type < MINUTES_COLUMNS.length)
			minutes = c.getInt(c.getColumnIndex(MINUTES_COLUMNS[type]));
		c.close();
		// Closing the helper closes the database it opened.
		dbh.close();
		return minutes;
	}

	public static void cancelTimer() {
		if (alarmManager != null && alarmIntent != null)
			alarmManager.cancel(alarmIntent);
	}

	/** The alert's countdown ran out with no PIN entered. */
	public static void setAgentSafe(String session) {
		send("agentsafe.php", sessionParams(session));
	}

	/** While duress mode is on, every location update goes to the server for the session. */
	public static void setMode(boolean duress, Context ctx, String session) {
		duressMode = duress;
		duressSession = session;
		if (duress)
			runLocationThread(ctx);
	}

	/** The 911 button was double tapped: call 911, and on an armor screen (type 1) tell the server. */
	public static void doubleTapped(Context ctx, int type, String session) {
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:911"));
		call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(call);
		// The call starts whatever the type is; only the server notice depends on type 1.
		if (type == 1)
			send("agentdoubletap.php", sessionParams(session));
	}

	private static Hashtable<String, String> sessionParams(String session) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("agentid", UserData.getUserData().getAgentId() + "");
		params.put("sessionid", session);
		// The phone's local time, formatted with no time zone.
		params.put("currenttime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return params;
	}

	/** Sends the request on a background thread; the answer, or a failure, is only logged. */
	private static void send(final String name, final Hashtable<String, String> params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each notice gets its own thread, so several notices may reach the server out of
				// order.
				printLog("Utils", name + " " + params + ": " + HelperHttp.getResponseFromURL(API + name, params));
			}
		}).start();
	}
}
