/*
 * Keeps an agent's list of up to five contacts in step between the local Contacts table, an
 * on-screen list and a server. On creation GetContactsTask fetches the server's copy, replaces the
 * table with it and fills the shared contacts list that the adapter displays. The add button opens
 * the system contact picker, and onActivityResult gathers the picked contact's name, phones and
 * emails, asking the user to choose when there are several, before storing a row. The delete
 * button removes the checked row from both table and list, and pressing back uploads the whole
 * list through SaveContactsTask before the screen closes.
 */
package com.ixroza.armor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixroza.armor.helper.Contact;
import com.ixroza.armor.helper.ContactXMLHandler;
import com.ixroza.armor.helper.DataBaseHelper;
import com.ixroza.armor.helper.HelperHttp;
import com.ixroza.armor.helper.UserData;
import com.ixroza.armor.helper.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ContactMenuActivity extends Activity implements View.OnClickListener {
	ImageView ivAdd, ivDelete;
	/**
	 * Shared by the adapter, both tasks and every add and delete path; each change must be
	 * followed by notifyDataSetChanged for the list view to show it.
	 */
	ArrayList<Contact> contacts = new ArrayList<Contact>();
	ArrayAdapter<Contact> contactsAdapter = null;
	/**
	 * Request code that ties the picker's answer back to onActivityResult.
	 */
	private static final int CONTACT_PICKER_RESULT=1001;
	ListView lvcontacts;
	/**
	 * onClick and onActivityResult open writable databases from this helper; the dialog handlers
	 * and the fetch task build their own helpers instead.
	 */
	DataBaseHelper dbh;
	SQLiteDatabase db;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);
		ivAdd=(ImageView)findViewById(R.id.ivaddbtn);
		ivDelete=(ImageView)findViewById(R.id.iveditbtn);
		ivAdd.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		lvcontacts=(ListView)findViewById(R.id.lvContacts);
		// Single choice lets delete read exactly one checked row from getCheckedItemPosition.
		lvcontacts.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dbh=new DataBaseHelper(ContactMenuActivity.this); 
		contactsAdapter=new ContactAdapter(this, R.layout.contactitemchecked, contacts);
		lvcontacts.setAdapter(contactsAdapter);
		// Loads the server's contacts asynchronously; until it finishes the list shows only what
		// contacts already holds, which starts empty.
		new GetContactsTask().execute();
		
		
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
 /**
  * Renders each Contact as one checkable row backed by the same list the activity changes, so
  * items always reflects adds and removes.
  */
 public class ContactAdapter extends ArrayAdapter<Contact>{ 
	 List<Contact> items;
	 public ContactAdapter(Context context, int textViewResourceId,
			List<Contact> objects) {
		super(context, textViewResourceId, objects);
		items=objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		View v = convertView;
		// A recycled row already carries its ViewHolder in its tag, so only fresh rows are
		// inflated and searched.
		if (convertView == null) {
			holder=new ViewHolder();
			LayoutInflater inflater = getLayoutInflater();
			v = inflater.inflate(R.layout.contactitemchecked, null);
			holder.tvContact=(CheckedTextView)v.findViewById(R.id.tvEmail);
			v.setTag(holder);
		}else{
			holder=(ViewHolder) v.getTag();
		}
		// Shows name, number and email on three lines; a phone or email stored as an empty string
		// leaves its line blank.
		holder.tvContact.setText(items.get(position).getName()+"\n"+items.get(position).getNumber()+"\n"+items.get(position).getEmail());
		return v;
	}
	public class ViewHolder{
		public CheckedTextView tvContact;
	}
}

	@Override
	public void onClick(View v) {
		// Launches the system contact picker; the chosen contact's URI comes back in
		// onActivityResult under CONTACT_PICKER_RESULT.
		if(v==ivAdd){
			Intent contactPickerIntent=new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
		}
		if(v==ivDelete){
			// INVALID_POSITION means no row is checked, which leads to one of the two toasts
			// below.
			int position=lvcontacts.getCheckedItemPosition();
			SQLiteDatabase db=dbh.getWritableDatabase();
			if(position!=AdapterView.INVALID_POSITION){
			// The row is matched on all three values, so every stored row with the same name,
			// email and phone is removed together, while only the single list entry at position is
			// dropped.
			String data[]={contacts.get(position).getName(),contacts.get(position).getEmail(),contacts.get(position).getNumber()};
			db.delete("Contacts", "name=? and email=? and phone=?", data);
			contacts.remove(position);
			Utils.printLog("Contacts while Delete", data[0]+"$"+data[1]+"$"+data[2]);
			}
			else{
				if(contacts.size()==0){
				Toast.makeText(ContactMenuActivity.this, "No Contacts Exists", Toast.LENGTH_LONG).show();
			}
				else{
					Toast.makeText(ContactMenuActivity.this, "Select a contact to Delete", Toast.LENGTH_LONG).show();
				}
				
		}
			// Refreshing and clearing the choice in both branches keeps no stale check on a
			// shifted or removed position.
			contactsAdapter.notifyDataSetChanged();
			lvcontacts.clearChoices();
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		// A cancelled pick returns a result other than RESULT_OK and is ignored.
		if(resultCode==RESULT_OK){		
		Cursor cursor = null;
        String name = "";
        ArrayList<String> alEmail=new ArrayList<String>();
        ArrayList<String> alPhone=new ArrayList<String>();
        switch (requestCode){
		case CONTACT_PICKER_RESULT:
			SQLiteDatabase db=dbh.getWritableDatabase();
			// The limit counts table rows only: with five rows count is 5 and the pick is refused,
			// with four it goes ahead, so this path stores at most five.
			Cursor countC=db.query("Contacts", null, null, null, null, null, null);
			int count=countC.getCount();
			if(count>=5){
				Utils.showCustomDialog(getText(R.string.app_name), "You can choose only 5 Contacts, Please delete one",this);
				countC.close();
				db.close();
				break;
			}
			countC.close();
			db.close();
			try {
                Uri contactData = data
                        .getData();
                cursor = getContentResolver()
                        .query(contactData, null,null, null,
                                null);
                // The name stays empty if the picked URI yields no row.
                if (cursor.moveToFirst()) {
                    name = cursor
                            .getString(cursor
                                    .getColumnIndex(Contacts.DISPLAY_NAME));
                }
                final Contact c = new Contact();
                c.setName(name);
                db=dbh.getWritableDatabase();
                // The last segment of the picked contact URI is the contact id that filters the
                // email and phone queries below.
                String id = contactData.getLastPathSegment();
                cursor.close();
                cursor = getContentResolver().query(
                        Email.CONTENT_URI,
                        null,
                        Email.CONTACT_ID + "=?",
                        new String[] { id }, null);
                // Collects every email for that contact in the provider's order; the list may be
                // empty.
                while (cursor.moveToNext()) {
                   String email =
                      cursor.getString(
                                cursor.getColumnIndex(Email.DATA));
                   alEmail.add(email);
                }
                cursor.close();
                cursor = getContentResolver().query(Phone.CONTENT_URI,
                               null, Phone.CONTACT_ID + "=?",
                               new String[] { id }, null);
                Utils.printLog("Column count and row count", "Column"+cursor.getColumnCount()+"Row"+cursor.getCount());
                while(cursor.moveToNext()){                             
                   String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                   alPhone.add(phone);
                }
                // With several phones a dialog chooses one, and its handler then settles the email
                // the same way; c is captured so every handler completes the same Contact, and
                // each path stores it only when exists finds no identical row, otherwise showing
                // an already-exists dialog.
                if(alPhone.size()>1){
                	AlertDialog.Builder builderContact=new AlertDialog.Builder(ContactMenuActivity.this);
                	builderContact.setTitle("Select One Contact");
                	ArrayAdapter<String> modeAdapter=new ArrayAdapter<String>(ContactMenuActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, alPhone);
                	builderContact.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The dialog's list is built from alPhone, so which indexes it
							// directly.
							c.setNumber(alPhone.get(which));
							// The email is settled only after the phone is chosen, so the second
							// dialog never opens before the first closes.
							if(alEmail.size()>1){
			                	AlertDialog.Builder builder=new AlertDialog.Builder(ContactMenuActivity.this);
			                	builder.setTitle("Select One Email");
			                	ArrayAdapter<String> modeAdapter=new ArrayAdapter<String>(ContactMenuActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, alEmail);
			                	builder.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {							
									@Override
									public void onClick(DialogInterface dialog, int which) {
										c.setEmail(alEmail.get(which));
										final DataBaseHelper dbh=new DataBaseHelper(ContactMenuActivity.this);
										SQLiteDatabase db=dbh.getWritableDatabase();
										if(!exists(c, db)){
										ContentValues cv=new ContentValues();
										cv.put("name", c.getName());
										cv.put("email", c.getEmail());
										cv.put("phone", c.getNumber());
										db.insert("Contacts", null, cv);
										contacts.add(c);
										contactsAdapter.notifyDataSetChanged();
										}else{
											Utils.showCustomDialog(ContactMenuActivity.this.getText(R.string.app_name), "Contact Already Exists",ContactMenuActivity.this);
										}
										db.close();
										dbh.close();
										
									}
								});
			    				AlertDialog ad=builder.create();
			    				ad.show();}
							else{
								// A single email is taken as is and none is stored as an empty
								// string, so no dialog is needed here.
								if(alEmail.size()==1){
			    					c.setEmail(alEmail.get(0));
			    				}
			    				else{
			    					c.setEmail("");
			    				}
			    				final DataBaseHelper dbh=new DataBaseHelper(ContactMenuActivity.this);
			    				SQLiteDatabase db=dbh.getWritableDatabase();
			    				if(!exists(c, db)){
			    				ContentValues cv=new ContentValues();
			    				cv.put("name", c.getName());
			    				cv.put("email", c.getEmail());
			    				cv.put("phone", c.getNumber());
			    				db.insert("Contacts", null, cv);
			    				contacts.add(c);
			    				contactsAdapter.notifyDataSetChanged();
			    				}else{
			    					Utils.showCustomDialog(ContactMenuActivity.this.getText(R.string.app_name), "Contact Already Exists",ContactMenuActivity.this);
								}
								db.close();
								dbh.close();
								 contactsAdapter.notifyDataSetChanged();

							}
						}    					
					});
                	AlertDialog ad=builderContact.create();
                	ad.show();
                }
                else{
                	// With zero or one phone no choice is needed; a missing phone is stored as an
                	// empty string.
                	if(alPhone.size()==1){
                		c.setNumber(alPhone.get(0));
                	}
                	else{
                		c.setNumber("");
                	}
                	// Several emails still need a dialog even when the phone was settled without
                	// one.
                	if(alEmail.size()>1){
                	AlertDialog.Builder builder1=new AlertDialog.Builder(ContactMenuActivity.this);
                	builder1.setTitle("Select One Email");
                	ArrayAdapter<String> modeAdapter=new ArrayAdapter<String>(ContactMenuActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, alEmail);
                	builder1.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							c.setEmail(alEmail.get(which));
							DataBaseHelper dbh=new DataBaseHelper(ContactMenuActivity.this);
							SQLiteDatabase db=dbh.getWritableDatabase();
							if(!exists(c, db)){
							ContentValues cv=new ContentValues();
							cv.put("name", c.getName());
							cv.put("email", c.getEmail());
							cv.put("phone", c.getNumber());
							db.insert("Contacts", null, cv);
							contacts.add(c);
							contactsAdapter.notifyDataSetChanged();
							}else{
								Utils.showCustomDialog(ContactMenuActivity.this.getText(R.string.app_name), "Contact Already Exists",ContactMenuActivity.this);
							}
							db.close();
							dbh.close();
							
						}
					});
    				AlertDialog ad=builder1.create();
    				ad.show();}
                	else{
                		// No dialog is needed on this path, so the row is stored at once through a
                		// separate database.
                		if(alEmail.size()==1){
                			c.setEmail(alEmail.get(0));
                		}
                		else{
                			c.setEmail("");
                		}
                		DataBaseHelper dbh=new DataBaseHelper(ContactMenuActivity.this);
                		SQLiteDatabase db2=dbh.getWritableDatabase();
                		if(!exists(c, db2)){
						ContentValues cv=new ContentValues();
						cv.put("name", c.getName());
						cv.put("email", c.getEmail());
						cv.put("phone", c.getNumber());
						db2.insert("Contacts", null, cv);
						contacts.add(c);
						contactsAdapter.notifyDataSetChanged();
                		}else{
                			Utils.showCustomDialog(getText(R.string.app_name), "Contact Already Exists",this);
                		}
						db2.close();
						dbh.close();
						
                	}
                		
                }

			} catch (Exception e) {
                // A failure while reading the picked contact is only printed, with no message to
                // the user.
                e.printStackTrace();
                
            } finally{
                if(cursor != null){
                    cursor.close();
                    db.close();
                }
            }
			break;
			}
		}
}
	
	//Checks whether the contact is already stored in the database
		public boolean exists(Contact c,SQLiteDatabase db){
			// Matches name, email and phone exactly: a contact N, E, P is a duplicate only if some
			// row holds all three, so N with a different email counts as new.
			Cursor cursor=db.rawQuery("select 1 from Contacts where name=? AND email=? AND phone=?", new String[]{c.getName(),c.getEmail(),c.getNumber()});
			boolean exists=(cursor.getCount()>0);
			cursor.close();
			return exists;
		}
		
		/**
		 * Fetches the agent's stored contacts on a background thread, then replaces the local
		 * table with them once the reply arrives.
		 */
		public class GetContactsTask extends AsyncTask<Void,Void,String>{
			ProgressDialog progressDialog;
			@Override
			protected void onPreExecute() {
				progressDialog=Utils.getProgressDialog(ContactMenuActivity.this);
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				Hashtable<String, String> ht=new Hashtable<String, String>();
				// The agent id from UserData is the only request parameter.
				ht.put("agentid", ""+UserData.getUserData().getAgentId());
				return HelperHttp.getResponseFromURL("https://service.example/app/api/display_contactdetail.php", ht);
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			progressDialog.dismiss();
			// A null reply or "0" leaves both the table and the list untouched.
			if(result==null||result.equals("0"))
			{
				return;
			}else{
				//code to parse the xml data
				try{
				 /* Get a SAXParser from the SAXPArserFactory. */  
				 SAXParserFactory spf = SAXParserFactory.newInstance();  
				 spf.setNamespaceAware(true);
				 SAXParser sp = spf.newSAXParser();  

				 /* Get the XMLReader of the SAXParser we created. */  
				 XMLReader xr = sp.getXMLReader();  
				 // Do not resolve external entities from the server response
				 xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				 xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				 /* Create a new ContentHandler and apply it to the XML-Reader*/  
				 System.out.println("Result we get= "+result);
				 // The handler collects the parsed contacts, which are read back afterwards
				 // through its static getContacts.
				 ContactXMLHandler cXMLHandler = new ContactXMLHandler();  
				 xr.setContentHandler(cXMLHandler);  
	               
				 /* Parse the xml-data from the response. */  
				 InputStream in=new ByteArrayInputStream(result.getBytes("UTF-8"));
				 xr.parse(new InputSource(in));  
				}catch (Exception e) {  
				 System.out.println("XML Parsing Exception = " + e);  
				 // Returning on a parse error happens before the table is wiped, so local rows
				 // survive a bad reply.
				 return;
				 } 
				DataBaseHelper dbh=new DataBaseHelper(ContactMenuActivity.this);
				SQLiteDatabase db=dbh.getWritableDatabase();
				// Emptying the table first makes it end up holding exactly the entries in
				// contacts, one row per distinct name, email and phone.
				db.delete("Contacts", null, null);
				// Fetched contacts are appended to whatever contacts already holds.
				contacts.addAll(ContactXMLHandler.getContacts());
				for(Contact c:contacts){
					// exists also sees rows inserted earlier in this loop, so duplicates in the
					// list are stored once while all copies stay visible.
					if(!exists(c, db)){
						ContentValues cv=new ContentValues();
						cv.put("name", c.getName());
						cv.put("email", c.getEmail());
						cv.put("phone", c.getNumber());
						db.insert("Contacts", null, cv);
					}
					}
				db.close();
				dbh.close();
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						contactsAdapter.notifyDataSetChanged();
						
					}
				});
				for(Contact c:contacts){
					Utils.printLog("Contact", c.getName()+c.getNumber()+c.getEmail());
				}
					
			}
				
			}
			
		}

		/**
		 * Uploads the full contacts list when leaving the screen, then performs the default back
		 * action once the server answers.
		 */
		public class SaveContactsTask extends AsyncTask<Void, Void, String> {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = Utils
						.getProgressDialog(ContactMenuActivity.this);
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// Builds one string of the agent id and each contact as name|email|number, every
				// part ended by "$": agent 7 with contact N, E, P gives "7$N|E|P$", and an empty
				// list gives just "7$".
				String data = "" + UserData.getUserData().getAgentId() + "$";
				for(Contact c:contacts){
					data=data+c.getName()+"|"+c.getEmail()+"|"+c.getNumber()+"$";
				}
				Utils.printLog("ContactData", data);
				nameValuePairs.add(new BasicNameValuePair("agentcontactdata", data));
				return HelperHttp.postData("https://service.example/app/api/agentcontactsave.php",nameValuePairs);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				// Null, "0" and "1" all end by closing the screen; the reply itself is only
				// logged.
				if (result == null) {
					// The activity's inherited back action is called directly because the
					// overridden onBackPressed would start another upload.
					ContactMenuActivity.super.onBackPressed();
				} else {
					if(result.equals("0")){
						Utils.printLog("ResultC", "wrong");
					}
					if(result.equals("1")){
						Utils.printLog("ResultC", "right");
					}
					ContactMenuActivity.super.onBackPressed();
				}
			}
		}
		
		@Override
		public void onBackPressed() {
			// Back never closes the screen by itself; SaveContactsTask closes it after the upload
			// returns.
			new SaveContactsTask().execute();
		}
}
