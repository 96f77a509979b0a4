/*
 * Shared base for the app's Robolectric tests. Before each test it starts an ArmorServer on a free
 * local port, using the sample accounts file. It points the app at that server through the
 * armor.server property and clears the static agent state. After each test it stops the server.
 * The helpers drive the app as a user would: they seed the Settings table, click buttons, tap
 * views, type passcodes and press dialog buttons. Server answers come back on the main looper, so
 * the waiting helpers sleep in short steps and idle that looper until a condition holds or about
 * ten seconds pass.
 */
package com.ixroza.armor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ixroza.armor.helper.DataBaseHelper;
import com.ixroza.armor.helper.MyXMLHandler;
import com.ixroza.armor.helper.UserData;
import com.ixroza.armor.helper.Utils;
import com.ixroza.armor.server.ArmorServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs each test against a fresh server replacement, which the app reaches through armor.server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected ArmorServer server;
	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		server = new ArmorServer("stubs/agents.txt");
		// Port 0 lets start pick a free port and return its number, so each test gets its own
		// server and its own URL in the property.
		System.setProperty("armor.server", "http://127.0.0.1:" + server.start(0));
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// UserData and MyXMLHandler.ud are static and outlive a test in the same JVM. signedInMain
		// waits for the agent name to turn non-null, so the name must start null here or that wait
		// would pass at once.
		UserData.getUserData().setAgentName(null);
		UserData.getUserData().setAgentId(0);
		MyXMLHandler.ud = null;
		Utils.setMode(false, app, "");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The Settings row of the sample account (stubs/agents.txt), PIN 1234 and duress code 9999. */
	protected void saveSettings(String password, int showingMin, int listingMin, int openHouseMin) {
		ContentValues cv = new ContentValues();
		cv.put("username", "jdoe");
		cv.put("password", password);
		cv.put("mypin", "1234");
		cv.put("duresscode", "9999");
		cv.put("gpslocation", 1);
		cv.put("showingmin", showingMin);
		cv.put("listingmin", listingMin);
		cv.put("openhousemin", openHouseMin);
		new DataBaseHelper(app).getWritableDatabase().insert("Settings", null, cv);
	}

	/** Runs the main looper, where answers from the server arrive, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of a 10 ms sleep plus a looper idle, about ten seconds. The
		// condition is checked before each round, so one that is already true costs nothing.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits until no progress dialog shows: the screen's request has been answered. */
	protected static void waitForAnswer() throws InterruptedException {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// No dialog at all, a dialog of another kind, or a dismissed one all count as
			// answered. Only a ProgressDialog that is still showing keeps the loop waiting.
			return !(d instanceof ProgressDialog && d.isShowing());
		});
	}

	protected static CharSequence dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when there is no alert dialog or the newest one is dismissed, so a closed dialog
		// from an earlier step never matches an expected message.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage();
	}

	/** The main screen with the sample agent's details loaded from the server (settings saved). */
	protected MainActivity signedInMain() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> UserData.getUserData().getAgentName() != null);
		return main;
	}

	/** Arms a Showing session from the main screen (settings 10, 20, 30 minutes) and opens its screen. */
	protected ShowingArmorActivated armShowing() throws InterruptedException {
		saveSettings("secret", 10, 20, 30);
		Intent armed = activate(signedInMain(), R.id.btnShowing);
		return Robolectric.buildActivity(ShowingArmorActivated.class, armed).setup().get();
	}

	/** Presses the main screen's button and gives the armor screen that it starts once armed. */
	protected static Intent activate(MainActivity main, int buttonId) throws InterruptedException {
		// Drains activities already started from this main screen, such as an armor screen from an
		// earlier round, so the intent read below belongs to this click.
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		main.findViewById(buttonId).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	/** A finger's touch down and up on the view, at once. */
	protected static void tap(View v) {
		// Down and up carry the same time and position (0, 0), so the pair reads as one quick tap.
		// A double tap needs two such taps; the tests put a real pause before the pair.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Presses the button of the dialog on top. */
	protected static void pressDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the code on the passcode screen and lets its check run. */
	protected static void typeCode(PassCodeActivity passcode, String code) {
		((EditText) passcode.findViewById(R.id.editText5)).setText(code);
		// Moves the main looper's clock forward 500 ms so that work the passcode screen schedules
		// on the main thread within that time runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
