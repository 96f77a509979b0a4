/*
 * Turns a START_ALERT_ACTIVITY broadcast into a launch of AlertActivity, copying its sessionid and
 * setting receiverstart to true.
 */
package com.ixroza.armor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartAlertBroadCastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.ixroza.armor.START_ALERT_ACTIVITY")) {
			Intent i = new Intent(context, AlertActivity.class);

			i.setAction("android.intent.action.MAIN");

			i.addCategory("android.intent.category.LAUNCHER");

			i.putExtra("sessionid", intent.getStringExtra("sessionid"));

			i.putExtra("receiverstart", true);

			// A receiver's context is not an activity, so starting one from it requires a new
			// task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(i);

		}
	}
}
