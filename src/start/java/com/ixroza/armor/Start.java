/*
 * The app's start here: runs the server replacement from stubs/ and launches the manifest's launcher
 * activity under Robolectric (the app's host here), then prints what its screen shows. The README's
 * start command runs it: mvn -q test -Dtest=Start (-Darmor.port=... picks the server's port).
 */
package com.ixroza.armor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixroza.armor.server.ArmorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs as a JUnit test, so Robolectric supplies the Android framework, the resources and the
 * manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ArmorServer server = new ArmorServer("stubs/agents.txt");
		// The armor.port property picks the port, 8765 when it is absent; the returned port is the
		// one the app is pointed at.
		int port = server.start(Integer.getInteger("armor.port", 8765));
		// Set before any screen starts, because HelperHttp.target reads it on every request.
		System.setProperty("armor.server", "http://127.0.0.1:" + port);
		System.out.println("[server] listening on http://127.0.0.1:" + port + "/app/api/");
		try {
			Application app = RuntimeEnvironment.getApplication();
			// The launcher activity is read from the manifest rather than named here, so changing
			// the launcher needs no change in this class.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup takes the activity through create, start and resume and makes it visible, so
			// its onResume has already run.
			Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
			// The screen's request to the server is answered while its progress dialog shows.
			for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
					&& ShadowDialog.getLatestDialog().isShowing(); i++) {
				// At most 500 rounds of 10 ms, about 5 s. Idling the main looper lets the
				// request's result callback run and dismiss the dialog, which ends the loop.
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("[app] " + launcher.getSimpleName() + " (" + app.getText(R.string.app_name) + ") shows:");
			print(screen.findViewById(android.R.id.content));
			// Shows the dialog the screen opened last, for example after a failed request.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing())
				System.out.println("[app] dialog: " + shadowOf(dialog).getMessage());
		} finally {
			// Stops the server even when the launch or printing fails.
			server.stop();
		}
	}

	private static void print(View v) {
		// Hidden and gone views are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Groups are walked depth first in child order, so the printed lines follow the layout
		// order.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		} else if (v instanceof TextView) {
			System.out.println("[app]   " + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
		} else if (v instanceof ImageView) {
			// Image views have no text, so the resource entry name of their id identifies them;
			// getResourceEntryName throws for a view without an id.
			System.out.println("[app]   " + v.getClass().getSimpleName() + " "
					+ v.getResources().getResourceEntryName(v.getId()) + " (double tap: 911)");
		}
	}
}
