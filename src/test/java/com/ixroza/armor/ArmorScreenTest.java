/*
 * Drives the Showing, Listing and Open House armor screens and the alert screen against the local
 * server. It covers deactivation with the PIN, with the duress code, with a wrong code and with no
 * live session, plus the 911 double tap. Each test either arms through the main screen or builds a
 * screen from an intent carrying a session id. Robolectric records started activities without
 * running them, so the tests build the passcode screen themselves and carry its result back by
 * hand.
 */
package com.ixroza.armor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.ixroza.armor.server.ArmorServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ArmorScreenTest extends AppTestSupport {

	/**
	 * Parallel arrays indexed by armor type minus one: index 0 is Showing (type 1), 1 is Listing
	 * and 2 is Open House.
	 */
	private static final Class<?>[] SCREENS = { ShowingArmorActivated.class, ListingActivity.class,
			OpenHouseActivity.class };
	private static final int[] DEACTIVATE = { R.id.btnDeactivateArmor, R.id.btnDeactivateArmorListing,
			R.id.btnDeactivateArmorOH };
	private static final int[] CALL_911 = { R.id.btnCall911inShowing, R.id.btnCall911inListing,
			R.id.btnCall911inOH };
	private static final int[] ARM = { R.id.btnShowing, R.id.btnListing, R.id.btnOpenHouse };

	private LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Deactivate, then the code on the passcode screen; the passcode screen after the server answered. */
	private PassCodeActivity deactivate(Activity screen, int button, String code) throws InterruptedException {
		screen.findViewById(button).performClick();
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		PassCodeActivity passcode = Robolectric.buildActivity(PassCodeActivity.class, request.intent).setup().get();
		typeCode(passcode, code);
		waitForAnswer();
		return passcode;
	}

	/** OK on the passcode screen's dialog; its result goes back to the armor screen. */
	private void confirm(Activity screen, PassCodeActivity passcode) {
		pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(passcode.isFinishing());
		// Hands the passcode screen's result code and data to the armor screen as the system would
		// on return. The armor screen's finishing is checked only after this.
		shadowOf(screen).receiveResult(passcode.getIntent(), shadowOf(passcode).getResultCode(),
				shadowOf(passcode).getResultIntent());
	}

	@Test
	public void pinDeactivatesEachArmorScreen() throws Exception {
		saveSettings("secret", 10, 20, 30);
		MainActivity main = signedInMain();
		// All three types are armed in turn from one main screen. Each round deactivates before
		// the next arming, and the checks below show the stored session and armor type cleared
		// every time.
		for (int t = 0; t < 3; t++) {
			Intent armed = activate(main, ARM[t]);
			Activity screen = Robolectric.buildActivity(SCREENS[t].asSubclass(Activity.class), armed).setup().get();
			ArmorServer.Session session = server.session(armed.getStringExtra("session"));
			PassCodeActivity passcode = deactivate(screen, DEACTIVATE[t], "1234");
			assertEquals(passcode.getText(R.string.deactivationdone), dialogMessage());
			assertTrue(session.ended);
			// The PIN ends the session with duress flag "0"; the duress code in the next test
			// gives "1".
			assertEquals("0", session.duressFlag);

			confirm(screen, passcode);
			assertTrue(screen.isFinishing());
			// The default "x" tells a missing key apart from one reset to the empty string. The
			// armor type likewise must read 0 rather than the default -1.
			assertEquals("", prefs.getString("SessionID", "x"));
			assertEquals(0, prefs.getInt("armortype", -1));
			assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		}
	}

	@Test
	public void duressCodeDeactivatesOnScreenWhileTheLocationGoesOnToTheServer() throws Exception {
		ShowingArmorActivated screen = armShowing();
		ArmorServer.Session session = server.session(screen.session);
		PassCodeActivity passcode = deactivate(screen, R.id.btnDeactivateArmor, "9999");
		assertEquals(passcode.getText(R.string.deactivationdone), dialogMessage());
		assertTrue(session.ended);
		assertEquals("1", session.duressFlag);
		confirm(screen, passcode);
		assertTrue(screen.isFinishing());

		Location where = new Location(LocationManager.GPS_PROVIDER);
		where.setLatitude(41.5);
		where.setLongitude(-88.1);
		shadowOf(locationManager()).simulateLocation(where);
		// Under duress the screen still closes, yet a later GPS fix reaches the server as an
		// agentlocation call, with the coordinates sent as strings.
		waitFor(() -> !session.calls("agentlocation").isEmpty());
		assertEquals("-88.1", session.calls("agentlocation").get(0).get("longitude"));
	}

	@Test
	public void wrongCodeIsNotRecognizedAndClears() throws Exception {
		ShowingArmorActivated screen = armShowing();
		screen.findViewById(R.id.btnDeactivateArmor).performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		PassCodeActivity passcode = Robolectric.buildActivity(PassCodeActivity.class, request).setup().get();
		typeCode(passcode, "5555");
		assertEquals(passcode.getText(R.string.codenotrecognized), dialogMessage());
		assertEquals("", ((EditText) passcode.findViewById(R.id.editText5)).getText().toString());
		assertFalse(passcode.isFinishing());
		// A wrong code ends nothing: the screen's session is still the active one for agent 7, the
		// sample account's id.
		assertEquals(screen.session, server.activeSession("7"));
	}

	@Test
	public void deactivationRefusedWithoutAnActiveSessionOrServer() throws Exception {
		saveSettings("secret", 10, 20, 30);
		signedInMain();
		// The server never opened a session called "7gone", so it refuses the deactivation.
		Intent i = new Intent(app, ShowingArmorActivated.class).putExtra("session", "7gone").putExtra("armortypeid", 1);
		ShowingArmorActivated screen = Robolectric.buildActivity(ShowingArmorActivated.class, i).setup().get();
		PassCodeActivity passcode = deactivate(screen, R.id.btnDeactivateArmor, "1234");
		assertEquals(passcode.getText(R.string.deactivationfail), dialogMessage());
		pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		// A refused deactivation returns RESULT_CANCELED to the armor screen.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(passcode).getResultCode());

		// With the server stopped, the request fails outright and the same deactivationfail
		// message shows.
		server.stop();
		passcode = deactivate(screen, R.id.btnDeactivateArmor, "1234");
		assertEquals(passcode.getText(R.string.deactivationfail), dialogMessage());
	}

	@Test
	public void doubleTapOn911CallsAndTellsTheServerOnEveryArmorScreen() throws Exception {
		String session = armShowing().session;
		// Rounds 0 to 2 build the armor screens with armortypeid t + 1. Round 3 builds the alert
		// screen, which takes the session under "sessionid". All rounds share one session, so its
		// agentdoubletap calls count up to t + 1.
		for (int t = 0; t < 4; t++) {
			Intent i = t < 3 ? new Intent(app, SCREENS[t]).putExtra("session", session).putExtra("armortypeid", t + 1)
					: new Intent(app, AlertActivity.class).putExtra("sessionid", session);
			Class<? extends Activity> type = (t < 3 ? SCREENS[t] : AlertActivity.class).asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(type, i).setup().get();
			View button = screen.findViewById(t < 3 ? CALL_911[t] : R.id.ivDoubleTapInAlert);
			tap(button);
			// Taps 600 ms apart do not make a double tap. The next two, back to back, do, so
			// exactly one call starts per round.
			Thread.sleep(600);
			tap(button);
			tap(button);
			assertEquals("tel:911", shadowOf(screen).getNextStartedActivity().getDataString());
			final int calls = t + 1;
			waitFor(() -> server.session(session).calls("agentdoubletap").size() == calls);
		}
	}
}
