/*
 * Exercises the main screen. It checks the launcher entry and the buttons, and loading the agent's
 * details from the server with the saved account. It also covers arming each armor type with its
 * check-in alarm, the checks that refuse arming, reopening an armed session after a restart, and
 * the 911 double tap. Agent id 7 and the other details asserted here are the sample account's
 * values served by the test server.
 */
package com.ixroza.armor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import com.ixroza.armor.helper.UserData;
import com.ixroza.armor.server.ArmorServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestSupport {

	@Test
	public void launcherFromManifestShowsMainScreen() {
		// Resolved from the manifest's launcher entry rather than named directly, so a change of
		// launcher activity fails here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertEquals("Showing", ((Button) main.findViewById(R.id.btnShowing)).getText().toString());
		assertEquals("Listing", ((Button) main.findViewById(R.id.btnListing)).getText().toString());
		assertEquals("Open House", ((Button) main.findViewById(R.id.btnOpenHouse)).getText().toString());
		assertEquals("Settings", ((Button) main.findViewById(R.id.btnSetting)).getText().toString());
		assertTrue(main.findViewById(R.id.btnCall911).isShown());
	}

	@Test
	public void savedSettingsLoadTheAgentFromTheServer() throws Exception {
		saveSettings("secret", 5, 5, 5);
		signedInMain();
		UserData ud = UserData.getUserData();
		assertEquals(7, ud.getAgentId());
		assertEquals("jdoe", ud.getAgentName());
		assertEquals("Springfield", ud.getAgentCity());
		assertEquals("62701", ud.getAgentZip());
	}

	@Test
	public void agentTextAroundAnEntityIsReadWhole() throws Exception {
		Path accounts = Files.createTempFile("agents", ".txt");
		// One pipe-separated account with an ampersand in the address. The assertion requires the
		// text on both sides of it to come back as a single address.
		Files.write(accounts, "7|jdoe|secret|4 Oak & Elm Ave|j@example.com|1|2|Springfield|IL|USA|62701".getBytes());
		// Replaces the server started before the test with one reading this file. The port
		// changes, so the property is set again.
		server.stop();
		server = new ArmorServer(accounts.toString());
		System.setProperty("armor.server", "http://127.0.0.1:" + server.start(0));
		saveSettings("secret", 5, 5, 5);
		signedInMain();
		assertEquals("4 Oak & Elm Ave", UserData.getUserData().getAgentAddress());
	}

	@Test
	public void wrongPasswordLoadsNoAgent() throws Exception {
		saveSettings("wrong", 5, 5, 5);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With a wrong password the test can only wait for the progress dialog to close. No agent
		// loads, and the id stays at the 0 set before the test.
		waitForAnswer();
		assertNull(UserData.getUserData().getAgentName());
		assertEquals(0, UserData.getUserData().getAgentId());
		assertTrue(!main.isFinishing());
	}

	@Test
	public void eachButtonArmsItsSessionAndSetsItsCheckInAlarm() throws Exception {
		saveSettings("secret", 10, 20, 30);
		MainActivity main = signedInMain();
		int[] buttons = { R.id.btnShowing, R.id.btnListing, R.id.btnOpenHouse };
		Class<?>[] screens = { ShowingArmorActivated.class, ListingActivity.class, OpenHouseActivity.class };
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (int type = 1; type <= 3; type++) {
			Intent armed = activate(main, buttons[type - 1]);
			assertEquals(screens[type - 1].getName(), armed.getComponent().getClassName());
			ArmorServer.Session session = server.session(armed.getStringExtra("session"));
			assertEquals(session.id, server.activeSession("7"));
			assertEquals(type + "", session.opened.get("armortypeid"));
			// The requested check-in time is type * 10 minutes, taken from the saved 10, 20 and
			// 30.
			assertEquals(type * 10 + "", session.opened.get("settime"));
			assertEquals("0", session.opened.get("is_double_tap"));

			Robolectric.buildActivity(screens[type - 1].asSubclass(Activity.class), armed).setup();
			// Integer division truncates, and time passes between scheduling and reading the
			// clock, hence the one-minute tolerance.
			long inMinutes = (shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) / 60000;
			assertTrue(inMinutes + " minutes", Math.abs(inMinutes - type * 10) <= 1);
		}
	}

	@Test
	public void armingNeedsSettingsNetworkAndGps() throws Exception {
		// No Settings row exists here. The failures pile up: by the third press settings, network
		// and GPS are all missing, yet only the GPS message is expected and no screen starts.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForAnswer();
		main.findViewById(R.id.btnShowing).performClick();
		assertEquals(main.getText(R.string.savesettings), dialogMessage());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		main.findViewById(R.id.btnListing).performClick();
		assertTrue(dialogMessage().toString().startsWith("No Network Available"));

		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.findViewById(R.id.btnOpenHouse).performClick();
		assertTrue(dialogMessage().toString().contains("GPS seems to be disabled"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void restartWhileArmedReopensTheArmorScreen() {
		// A stored armor type and session id make the main screen start the matching armor screen
		// at once, passing both on as extras. Type 3 is Open House.
		prefs.edit().putInt("armortype", 3).putString("SessionID", "7session").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent reopened = shadowOf(main).getNextStartedActivity();
		assertEquals(OpenHouseActivity.class.getName(), reopened.getComponent().getClassName());
		assertEquals("7session", reopened.getStringExtra("session"));
		assertEquals(3, reopened.getIntExtra("armortypeid", 0));
	}

	@Test
	public void doubleTapOn911CallsAndArmsWithTheDoubleTapFlag() throws Exception {
		saveSettings("secret", 5, 5, 5);
		MainActivity main = signedInMain();
		View call911 = main.findViewById(R.id.btnCall911);
		tap(call911);
		// Taps 600 ms apart do not make a double tap. The third tap, straight after the second,
		// does: it dials 911 and arms a session flagged is_double_tap "1".
		Thread.sleep(600);
		tap(call911);
		assertNull("taps 600 ms apart", shadowOf(main).getNextStartedActivity());

		tap(call911);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:911", call.getDataString());
		waitFor(() -> server.activeSession("7") != null);
		assertEquals("1", server.session(server.activeSession("7")).opened.get("is_double_tap"));

		// Waits out the progress dialog of the double-tap arming before a normal arming, which
		// must send is_double_tap "0".
		waitForAnswer();
		Intent armed = activate(main, R.id.btnShowing);
		assertEquals("0", server.session(armed.getStringExtra("session")).opened.get("is_double_tap"));
	}
}
