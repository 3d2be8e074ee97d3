/*
 * Logs each broadcast it receives, then starts AlertActivity with the same intent, so any extras
 * sent with the broadcast reach the activity.
 */
package com.dalvonix.hzwallpaperboxhd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.hzwallpaperboxhd.AlertActivity;
import com.dalvonix.lib.AWLog;

public class AlertReceiver extends BroadcastReceiver {


	public AlertReceiver() {
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		AWLog.i("receive a message");
		
        // setClass redirects the received intent to the activity; the received action and extras
        // stay on it.
        intent.setClass(context, AlertActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's non-activity Context.
        // EXCLUDE_FROM_RECENTS keeps the alert out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        		| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
	}

	
}
