/*
 * Lets the agent view and save a free-text note tied to the current session. onCreate reads the
 * session and armor type from the launching intent and at once runs LoadNotes, which fetches any
 * saved text with a GET and fills the edit box. Tapping either the add or the edit image posts the
 * box's whole content through AddNotes. Each task opens its own progress dialog in onPreExecute
 * and dismisses it in onPostExecute, so the dialog field belongs to the task, not the activity.
 * The resume and pause hooks report visibility to AgentsArmor.
 */
package com.ixroza.armor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixroza.armor.helper.HelperHttp;
import com.ixroza.armor.helper.UserData;
import com.ixroza.armor.helper.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddNotesActivity extends Activity implements View.OnClickListener {

	EditText etNotes;
	ImageView ivAdd, ivEdit;
	int armortype = 0;
	String session = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_notes);
		ivAdd = (ImageView) findViewById(R.id.ivaddbtn);
		ivEdit = (ImageView) findViewById(R.id.iveditbtn);
		ivAdd.setOnClickListener(this);
		ivEdit.setOnClickListener(this);
		etNotes = (EditText) findViewById(R.id.etNotes);
		armortype = getIntent().getIntExtra("armortypeid", 0);
		// The session extra is reused unchanged as the sessionid parameter of both requests, so
		// both refer to the same session.
		session = getIntent().getStringExtra("session");
		new LoadNotes().execute();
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
		// Add and edit share one path: both post the full current text, so the server always
		// receives the whole note, never a change.
		if (v == ivAdd || v == ivEdit) {
			// Only a completely empty box is refused; a note made only of spaces is still sent.
			if (etNotes.getText().toString().equals(""))
				Utils.showCustomDialog(getText(R.string.app_name), "Cannot send a blank note. Enter some text first.", this);
			else {
				if (HelperHttp.isNetworkAvailable(this)) {
					new AddNotes().execute();
				} else
					Toast.makeText(this, "No Internet Connectivity, Please Check Settings", Toast.LENGTH_LONG).show();
			}
		}
	}

	class AddNotes extends AsyncTask<Void, Void, String> {

		ProgressDialog pdg;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdg.dismiss();
			// Only the exact reply "1" counts as saved; a null result or any other body shows the
			// not-added dialog.
			if (result != null && result.equals("1")) {
				Utils.showCustomDialog(getText(R.string.message), getText(R.string.notesadded), AddNotesActivity.this);
			} else {
				Utils.showCustomDialog(getText(R.string.error), getText(R.string.notesnotadded), AddNotesActivity.this);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdg = Utils.getProgressDialog(AddNotesActivity.this);
		}

		@Override
		protected String doInBackground(Void... param) {

			List<NameValuePair> valuesList = new ArrayList<NameValuePair>(5);

			/* passing post parameters in list */
			valuesList.add(new BasicNameValuePair("agentid", UserData.getUserData().getAgentId() + ""));
			valuesList.add(new BasicNameValuePair("notes", etNotes.getText().toString()));
			// The fixed isnote value "1" and the empty document value go with every post from this
			// screen.
			valuesList.add(new BasicNameValuePair("isnote", "1"));
			valuesList.add(new BasicNameValuePair("document", ""));
			valuesList.add(new BasicNameValuePair("sessionid", session));

			// sending http post request
			return HelperHttp.postData("https://backend.example/app/api/agentnotes.php", valuesList);
		}

	}

	class LoadNotes extends AsyncTask<Void, Void, String> {

		ProgressDialog pdg;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdg.dismiss();
			// A null result or a reply of "0" leaves the box as it is; any other body replaces its
			// contents wholesale.
			if (result != null && !result.equals("0")) {
				etNotes.setText(result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdg = Utils.getProgressDialog(AddNotesActivity.this);
		}

		@Override
		protected String doInBackground(Void... param) {
			Hashtable<String, String> httpGetParams = new Hashtable<String, String>();
			httpGetParams.put("agentid", UserData.getUserData().getAgentId() + "");
			httpGetParams.put("type", "a");
			httpGetParams.put("sessionid", session);
			// sending http get request
			return HelperHttp.getResponseFromURL("https://backend.example/app/api/displaydocument.php", httpGetParams);
		}

	}
}
