/*
 * Offers a fixed single-choice list of check-in intervals and returns the chosen one in minutes.
 * The incoming value extra preselects the matching row. Pressing the set image writes the chosen
 * minutes back into the same intent under value and finishes with RESULT_OK.
 */
package com.ixroza.armor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class SetTimer extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

	String items[]={"5 Minutes","10 Minutes","20 Minutes","30 Minutes","45 Minutes","1 Hour","2 Hour","3 Hour"};
	/**
	 * Minutes for each label in items, index for index; both arrays must keep the same length and
	 * order.
	 */
	int itemsNumber[]={5,10,20,30,45,60,120,180};
	ListView lvTimePicker;
	ImageView ivSet;
	TextView tv;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settimer);
		
		tv=(TextView)findViewById(R.id.tvHeadline);
		tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/futurabt.ttf"));
		
		lvTimePicker=(ListView)findViewById(R.id.lvtimerpick);
		lvTimePicker.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_checked,items));
		lvTimePicker.setOnItemClickListener(this);
		lvTimePicker.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		ivSet=(ImageView)findViewById(R.id.ivsettimer);
		ivSet.setOnClickListener(this);
		
		int i=getIntent().getIntExtra("value", 0);
		int j;
		// Stops at the row whose minutes equal the incoming value; for example, 45 stops at j=4.
		for(j=0;j<itemsNumber.length;j++){
			if(i==itemsNumber[j]){
				break;
			}
		}
		lvTimePicker.setItemChecked(j, true);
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
	 
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent==lvTimePicker){
			lvTimePicker.setItemChecked(position, true);
		}
	}

	public void onClick(View v) {
		// getCheckedItemPosition gives -1 when nothing is checked; that, or any index past
		// itemsNumber, shows the toast instead of returning.
		if(lvTimePicker.getCheckedItemPosition()>=0 && lvTimePicker.getCheckedItemPosition()<itemsNumber.length){
			Intent i=getIntent();
			// Reusing the launching intent sends its other extras back along with the new value.
			i.putExtra("value", itemsNumber[lvTimePicker.getCheckedItemPosition()]);
			setResult(RESULT_OK, i);
			finish();
		}else{
			Toast.makeText(this, "Please Select the Check In Time", Toast.LENGTH_LONG).show();
		}
	}
}
