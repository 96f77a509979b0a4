/*
 * Tests the settings screen and what it feeds: the saved account, codes, GPS choice and check-in
 * times, the time picker, input validation, and the contact list picked from the phone. Contacts
 * come from PhoneContacts, a content provider registered under the contacts authority. It answers
 * the name, phone and email queries the contact screen makes. The picked contacts are then checked
 * on the server for agent 7.
 */
package com.ixroza.armor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixroza.armor.helper.DataBaseHelper;
import com.ixroza.armor.helper.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestSupport {

	private static void fill(Activity settings, String user, String password, String pin, String duress) {
		((EditText) settings.findViewById(R.id.etUserId)).setText(user);
		((EditText) settings.findViewById(R.id.etPassword)).setText(password);
		((EditText) settings.findViewById(R.id.etPinCode)).setText(pin);
		((EditText) settings.findViewById(R.id.etDuressCode)).setText(duress);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsAreSavedShownAgainAndUsedByTheNextArming() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("", text(settings, R.id.etUserId));
		fill(settings, "jdoe", "secret", "1234", "9999");
		((RadioButton) settings.findViewById(R.id.rbtnYes)).setChecked(true);

		settings.findViewById(R.id.btnShowingTime).performClick();
		IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		// The picker opens with the current Showing time, 5 minutes when nothing has been saved
		// yet.
		assertEquals(5, request.intent.getIntExtra("value", 0));
		SetTimer timer = Robolectric.buildActivity(SetTimer.class, request.intent).setup().get();
		ListView times = (ListView) timer.findViewById(R.id.lvtimerpick);
		// Clicking row 2 and then Set returns 20 minutes, which the button shows as "Showings: 20
		// Minutes".
		times.performItemClick(times.getAdapter().getView(2, null, times), 2, 2);
		timer.findViewById(R.id.ivsettimer).performClick();
		shadowOf(settings).receiveResult(request.intent, shadowOf(timer).getResultCode(), shadowOf(timer).getResultIntent());
		assertEquals("Showings: 20 Minutes", text(settings, R.id.btnShowingTime));

		settings.findViewById(R.id.btnAddContacts).performClick();
		assertEquals(ContactMenuActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// Save starts the main screen and finishes. The started intent is kept so the main screen
		// can be built from it at the end.
		settings.findViewById(R.id.btnsave).performClick();
		Intent toMain = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		assertTrue(settings.isFinishing());

		SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("jdoe", text(reopened, R.id.etUserId));
		assertEquals("9999", text(reopened, R.id.etDuressCode));
		assertTrue(((RadioButton) reopened.findViewById(R.id.rbtnYes)).isChecked());
		assertEquals("Showings: 20 Minutes", text(reopened, R.id.btnShowingTime));
		assertEquals("Listings: 5 Minutes", text(reopened, R.id.btnListingTime));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		// Agent id 7 shows the saved account reached the server. Arming then requests the newly
		// picked 20 minutes.
		waitFor(() -> UserData.getUserData().getAgentId() == 7);
		Intent armed = activate(main, R.id.btnShowing);
		assertEquals("20", server.session(armed.getStringExtra("session")).opened.get("settime"));
	}

	@Test
	public void setWithNothingCheckedAsksForATime() {
		SetTimer timer = Robolectric.buildActivity(SetTimer.class).setup().get();
		timer.findViewById(R.id.ivsettimer).performClick();
		// With no row checked, Set only shows a toast and the picker stays open.
		assertEquals("Please Select the Check In Time", ShadowToast.getTextOfLatestToast());
		assertFalse(timer.isFinishing());
	}

	@Test
	public void mistakesAreShownAndNothingIsSaved() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each case breaks one rule and is matched by index with the message below. The cases are
		// an empty user, password, PIN or duress code, a three-digit PIN, a non-digit duress code,
		// and a duress code equal to the PIN.
		String[][] cases = { { "", "secret", "1234", "9999" }, { "jdoe", "", "1234", "9999" },
				{ "jdoe", "secret", "", "9999" }, { "jdoe", "secret", "1234", "" }, { "jdoe", "secret", "123", "9999" },
				{ "jdoe", "secret", "1234", "99a9" }, { "jdoe", "secret", "1234", "1234" } };
		int[] messages = { R.string.enterusername, R.string.enterpassword, R.string.enterpin, R.string.enterduresscode,
				R.string.pinshouldbe4, R.string.duressshouldbe4, R.string.cannotbesame };
		for (int i = 0; i < cases.length; i++) {
			fill(settings, cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
			settings.findViewById(R.id.btnsave).performClick();
			assertEquals(settings.getText(messages[i]), dialogMessage());
		}
		assertFalse(settings.isFinishing());
		assertEquals(0, DatabaseUtils.queryNumEntries(new DataBaseHelper(app).getReadableDatabase(), "Settings"));
	}

	/** The phone's contacts provider, holding the test's own people; contact id = index. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Each row holds a name, comma-separated phone numbers and an email. An empty email yields
		 * no email row.
		 */
		static final String[][] PEOPLE = { { "Ann Lee", "555-0001,555-0002", "ann@example.com" },
				{ "Bob Roe", "555-0003", "" }, { "Cy Day", "555-0004", "" }, { "Di Fox", "555-0005", "" },
				{ "Ed Gale", "555-0006", "" }, { "Flo Hart", "555-0007", "" }, { "Gus Ives", "555-0008", "" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A contacts URI ends with the contact id, which indexes PEOPLE to give the display
			// name.
			if (uri.getPathSegments().get(0).equals("contacts")) {
				MatrixCursor name = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME });
				name.addRow(new Object[] { PEOPLE[Integer.parseInt(uri.getLastPathSegment())][0] });
				return name;
			}
			MatrixCursor data = new MatrixCursor(new String[] { Phone.DATA });
			// Other queries pass the contact id as the first selection argument. The phone URI
			// reads column 1 and any other URI reads column 2, one cursor row per comma-separated
			// value; an empty value adds no row.
			for (String value : PEOPLE[Integer.parseInt(args[0])][uri.equals(Phone.CONTENT_URI) ? 1 : 2].split(",")) {
				if (!value.isEmpty())
					data.addRow(new Object[] { value });
			}
			return data;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Add, then the person picked in the phone's contacts app. */
	private static void pick(ContactMenuActivity menu, int person) {
		menu.findViewById(R.id.ivaddbtn).performClick();
		IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		// Returns the contact's URI as the picked result; it ends with the index the provider
		// reads.
		shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person)));
	}

	@Test
	public void contactsPickedFromThePhoneReachTheServer() throws Exception {
		saveSettings("secret", 5, 5, 5);
		signedInMain();
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		ContactMenuActivity menu = Robolectric.buildActivity(ContactMenuActivity.class).setup().get();
		waitForAnswer();
		pick(menu, 0);
		// The first person has two numbers, so the screen asks which one to use; item 1 picks
		// 555-0002.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pick(menu, 1);
		assertEquals(2, menu.contacts.size());
		assertEquals("555-0002", menu.contacts.get(0).getNumber());
		assertEquals("ann@example.com", menu.contacts.get(0).getEmail());
		pick(menu, 1);
		assertEquals("Contact Already Exists", dialogMessage().toString());

		((ListView) menu.findViewById(R.id.lvContacts)).setItemChecked(0, true);
		// With the first row checked, the edit button removes it. Leaving with back then sends the
		// list, and only the second person reaches the server.
		menu.findViewById(R.id.iveditbtn).performClick();
		menu.onBackPressed();
		waitFor(menu::isFinishing);
		assertEquals(1, server.contacts("7").size());
		// The server keeps each contact as an array of three strings; for this person the middle
		// one is empty.
		assertArrayEquals(new String[] { "Bob Roe", "", "555-0003" }, server.contacts("7").get(0));

		ContactMenuActivity reopened = Robolectric.buildActivity(ContactMenuActivity.class).setup().get();
		waitForAnswer();
		// The reopened screen loads the one saved contact back from the server.
		assertEquals(1, ((ListView) reopened.findViewById(R.id.lvContacts)).getAdapter().getCount());
		assertEquals("Bob Roe", reopened.contacts.get(0).getName());
		// Five more picks on top of the saved contact: the sixth contact is refused, which caps
		// the list at 5.
		for (int person = 2; person <= 6; person++)
			pick(reopened, person);
		assertEquals("You can choose only 5 Contacts, Please delete one", dialogMessage().toString());
		assertEquals(5, reopened.contacts.size());
	}
}
