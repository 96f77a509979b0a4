/*
 * Covers the check-in cycle. An armed session schedules an alarm, and firing it starts the alert
 * screen. The agent then answers with the PIN, with the duress code, or not at all. The tests fire
 * the alarm's PendingIntent themselves and feed the passcode result back to the alert screen. They
 * read the server's recorded agentok, agentsafe and agentlocation calls to see what the app
 * reported. The last tests check how many minutes ahead Utils.scheduleTimer sets the alarm for
 * each armor type.
 */
package com.ixroza.armor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.ixroza.armor.helper.Utils;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class CheckInTest extends AppTestSupport {

	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** Fires the check-in alarm and opens the alert screen that the receiver starts. */
	private AlertActivity fireAlarm() throws Exception {
		// Sends the PendingIntent of the earliest scheduled alarm. Idling lets the receiver run
		// and start the alert screen, which the application context records.
		shadowOf(alarms()).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		return Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
	}

	/** I'm OK, then the code on the passcode screen, whose result goes back to the alert. */
	private void checkIn(AlertActivity alert, String code) {
		alert.findViewById(R.id.ivImOk).performClick();
		IntentForResult request = shadowOf(alert).getNextStartedActivityForResult();
		PassCodeActivity passcode = Robolectric.buildActivity(PassCodeActivity.class, request.intent).setup().get();
		typeCode(passcode, code);
		assertTrue(passcode.isFinishing());
		shadowOf(alert).receiveResult(request.intent, shadowOf(passcode).getResultCode(),
				shadowOf(passcode).getResultIntent());
	}

	@Test
	public void pinAtTheAlertChecksInAndSetsTheAlarmAgain() throws Exception {
		String session = armShowing().session;
		AlertActivity alert = fireAlarm();
		assertEquals(session, alert.sessionid);
		checkIn(alert, "1234");
		waitFor(alert::isFinishing);
		List<Map<String, String>> checkIns = server.session(session).calls("agentok");
		assertEquals(1, checkIns.size());
		// A plain PIN check-in reports duresscode "0", and a new alarm is then scheduled for the
		// next check-in.
		assertEquals("0", checkIns.get(0).get("duresscode"));
		assertTrue(shadowOf(alarms()).peekNextScheduledAlarm() != null);
	}

	@Test
	public void duressCodeAtTheAlertChecksInUnderDuressAndSendsTheLocation() throws Exception {
		String session = armShowing().session;
		AlertActivity alert = fireAlarm();
		checkIn(alert, "9999");
		waitFor(alert::isFinishing);
		assertEquals("1", server.session(session).calls("agentok").get(0).get("duresscode"));

		Location where = new Location(LocationManager.GPS_PROVIDER);
		where.setLatitude(39.78);
		where.setLongitude(-89.65);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(where);
		waitFor(() -> !server.session(session).calls("agentlocation").isEmpty());
		assertEquals("39.78", server.session(session).calls("agentlocation").get(0).get("latitude"));
	}

	@Test
	public void missedCheckInTellsTheServerAndTheLatePinArmsANewSession() throws Exception {
		String session = armShowing().session;
		AlertActivity alert = fireAlarm();
		// Moving the clock 32 s lets the alert's countdown reach "00" with no answer, after which
		// the app reports agentsafe to the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
		assertEquals("00", ((TextView) alert.findViewById(R.id.tvCountDown)).getText().toString());
		waitFor(() -> !server.session(session).calls("agentsafe").isEmpty());

		checkIn(alert, "1234");
		waitFor(alert::isFinishing);
		String renewed = prefs.getString("SessionID", "");
		// A PIN given after the countdown ran out arms a fresh session. It becomes agent 7's
		// active one, opened as armor type 1 with the saved Showing time of 10 minutes and no
		// duress.
		assertEquals(renewed, server.activeSession("7"));
		assertEquals("1", server.session(renewed).opened.get("armortypeid"));
		assertEquals("10", server.session(renewed).opened.get("settime"));
		assertEquals("0", server.session(renewed).opened.get("duresscode"));
	}

	@Test
	public void checkInRefusedByTheServerKeepsTheAlert() throws Exception {
		saveSettings("secret", 10, 20, 30);
		signedInMain();
		// The server has no session "7notarmed", so it refuses the check-in. The alert stays open
		// and shows the server error.
		Intent i = new Intent(app, AlertActivity.class).putExtra("sessionid", "7notarmed");
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, i).setup().get();
		checkIn(alert, "1234");
		waitForAnswer();
		assertEquals(alert.getText(R.string.servererror), dialogMessage());
		assertFalse(alert.isFinishing());
	}

	@Test
	public void checkInAlarmMinutesFollowTheArmorType() {
		prefs.edit().putInt("armortype", 2).commit();
		// With no Settings row the alarm falls back to 5 minutes. With the row, types 1, 2 and 3
		// take 10, 20 and 30 minutes, and type 0 falls back to 5 again.
		assertEquals("no settings", 5, scheduledMinutes());
		saveSettings("secret", 10, 20, 30);
		for (int type = 1; type <= 3; type++) {
			prefs.edit().putInt("armortype", type).commit();
			assertEquals(type * 10, scheduledMinutes());
		}
		prefs.edit().putInt("armortype", 0).commit();
		assertEquals("no armor type", 5, scheduledMinutes());

		Utils.scheduleTimer(app, "7s");
		// cancelTimer takes no context, yet it removes the alarm that was just scheduled.
		Utils.cancelTimer();
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
	}

	private long scheduledMinutes() {
		Utils.scheduleTimer(app, "7s");
		long inMillis = shadowOf(alarms()).getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		// Rounded rather than truncated because a little time passes between scheduling and
		// reading the clock: 599,990 ms gives 9.9998, which rounds to 10.
		return Math.round(inMillis / 60000.0);
	}

	@Test
	public void passcodeCountdownEndingTellsTheServer() throws Exception {
		String session = armShowing().session;
		// A passcode screen opened with type 2 runs its own countdown. When the countdown shows
		// "00", the app reports agentsafe carrying the armed session's id.
		Intent i = new Intent(app, PassCodeActivity.class).putExtra("type", 2);
		PassCodeActivity passcode = Robolectric.buildActivity(PassCodeActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
		assertEquals("00", ((TextView) passcode.findViewById(R.id.tvpasscodecountdown)).getText().toString());
		waitFor(() -> !server.session(session).calls("agentsafe").isEmpty());
		assertEquals(session, server.session(session).calls("agentsafe").get(0).get("sessionid"));
	}
}
