/*
 * Edits the settings row that is read elsewhere for the account, PIN, duress code, GPS choice and
 * check-in minutes. onCreate fills the fields from the first row, if there is one. Each minutes
 * button opens SetTimer with the current value and request code 1, 2 or 3. onActivityResult stores
 * the returned value and relabels the buttons. save validates the fields through checkFields, then
 * writes them by updating every row, or by inserting one when the table is empty, and returns to
 * MainActivity.
 */
package com.ixroza.armor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ixroza.armor.helper.DataBaseHelper;
import com.ixroza.armor.helper.UserData;
import com.ixroza.armor.helper.Utils;

/**
 * The agent's settings: account, PIN and duress code, GPS use and the check-in minutes of each
 * armor type, kept in the one row of the Settings table.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	EditText etUserId, etPassword, etPinCode, etDuressCode;
	RadioButton rbtnYes, rbtnNo;
	Button btnShowingTime, btnListingTime, btnOpenHouseTime, btnAddContacts, btnSave;
	/**
	 * These are used when the table has no row yet, so each button then reads 5 Minutes.
	 */
	int showingMin = 5, listingMin = 5, openHouseMin = 5;
	DataBaseHelper dbh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		etUserId = (EditText) findViewById(R.id.etUserId);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPinCode = (EditText) findViewById(R.id.etPinCode);
		etDuressCode = (EditText) findViewById(R.id.etDuressCode);
		rbtnYes = (RadioButton) findViewById(R.id.rbtnYes);
		rbtnNo = (RadioButton) findViewById(R.id.rbtnNo);
		btnShowingTime = (Button) findViewById(R.id.btnShowingTime);
		btnListingTime = (Button) findViewById(R.id.btnListingTime);
		btnOpenHouseTime = (Button) findViewById(R.id.btnOpenHouseTime);
		btnAddContacts = (Button) findViewById(R.id.btnAddContacts);
		btnSave = (Button) findViewById(R.id.btnsave);
		btnShowingTime.setOnClickListener(this);
		btnListingTime.setOnClickListener(this);
		btnOpenHouseTime.setOnClickListener(this);
		btnAddContacts.setOnClickListener(this);
		btnSave.setOnClickListener(this);

		dbh = new DataBaseHelper(this);
		// Only the first row is read; save updates every row at once, so after a save all rows
		// hold the same values.
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor c = db.query("Settings", null, null, null, null, null, null);
		if (c.moveToFirst()) {
			etUserId.setText(c.getString(c.getColumnIndex("username")));
			etPassword.setText(c.getString(c.getColumnIndex("password")));
			etPinCode.setText(c.getString(c.getColumnIndex("mypin")));
			etDuressCode.setText(c.getString(c.getColumnIndex("duresscode")));
			// Any stored value other than 1 selects No.
			if (c.getInt(c.getColumnIndex("gpslocation")) == 1)
				rbtnYes.setChecked(true);
			else
				rbtnNo.setChecked(true);
			showingMin = c.getInt(c.getColumnIndex("showingmin"));
			listingMin = c.getInt(c.getColumnIndex("listingmin"));
			openHouseMin = c.getInt(c.getColumnIndex("openhousemin"));
		}
		c.close();
		db.close();
		// Runs whether or not a row was found, so the buttons always show the minutes held in the
		// fields.
		showMinutes();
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

	private void showMinutes() {
		btnShowingTime.setText(getText(R.string.showings) + ": " + showingMin + " Minutes");
		btnListingTime.setText(getText(R.string.listings) + ": " + listingMin + " Minutes");
		btnOpenHouseTime.setText(getText(R.string.openhouses) + ": " + openHouseMin + " Minutes");
	}

	private void pickMinutes(int requestCode, int minutes) {
		Intent i = new Intent(this, SetTimer.class);
		i.putExtra("value", minutes);
		// The request code tells onActivityResult which of the three minute values to replace.
		startActivityForResult(i, requestCode);
	}

	@Override
	public void onClick(View v) {
		if (v == btnShowingTime)
			pickMinutes(1, showingMin);
		if (v == btnListingTime)
			pickMinutes(2, listingMin);
		if (v == btnOpenHouseTime)
			pickMinutes(3, openHouseMin);
		if (v == btnAddContacts)
			startActivity(new Intent(this, ContactMenuActivity.class));
		if (v == btnSave)
			save();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the minutes unchanged, and data is read only after this check.
		if (resultCode != RESULT_OK)
			return;
		// Falls back to 5 when SetTimer returns no "value" extra; a request code other than 1 to 3
		// changes nothing but the relabel.
		int minutes = data.getIntExtra("value", 5);
		if (requestCode == 1)
			showingMin = minutes;
		if (requestCode == 2)
			listingMin = minutes;
		if (requestCode == 3)
			openHouseMin = minutes;
		showMinutes();
	}

	/** The message for the first mistake in the fields, or 0 when they can be saved. */
	int checkFields(String user, String password, String pin, String duress) {
		// Empty checks come first, in field order. For example, an empty user name together with a
		// bad PIN gives enterusername.
		if (user.length() == 0)
			return R.string.enterusername;
		if (password.length() == 0)
			return R.string.enterpassword;
		if (pin.length() == 0)
			return R.string.enterpin;
		if (duress.length() == 0)
			return R.string.enterduresscode;
		// This needs exactly four digits: "123" and "12a4" fail, while "0042" passes.
		if (!pin.matches("\\d{4}"))
			return R.string.pinshouldbe4;
		if (!duress.matches("\\d{4}"))
			return R.string.duressshouldbe4;
		// The two codes are compared as strings, and only after both have passed the four-digit
		// check.
		if (pin.equals(duress))
			return R.string.cannotbesame;
		return 0;
	}

	private void save() {
		// Only the user name is trimmed. The password, PIN and duress code are checked and stored
		// as typed, so a PIN with a trailing space fails the four-digit check.
		String user = etUserId.getText().toString().trim();
		String password = etPassword.getText().toString();
		String pin = etPinCode.getText().toString();
		String duress = etDuressCode.getText().toString();
		int mistake = checkFields(user, password, pin, duress);
		if (mistake != 0) {
			Utils.showCustomDialog(getText(R.string.error), getText(mistake), this);
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("username", user);
		cv.put("password", password);
		cv.put("mypin", pin);
		cv.put("duresscode", duress);
		cv.put("gpslocation", rbtnYes.isChecked() ? 1 : 0);
		cv.put("showingmin", showingMin);
		cv.put("listingmin", listingMin);
		cv.put("openhousemin", openHouseMin);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// With no where clause, update touches every row. A count of 0 means the table is empty,
		// so the first row is inserted.
		if (db.update("Settings", cv, null, null) == 0)
			db.insert("Settings", null, cv);
		db.close();

		// The main screen loads the agent's details again, with the account just saved.
		UserData.getUserData().setAgentName(null);
		Intent i = new Intent(this, MainActivity.class);
		// CLEAR_TOP finishes the screens above an existing MainActivity instead of stacking a
		// second one; finish then also closes this screen.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}
