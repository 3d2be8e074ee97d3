/*
 * Bound service whose lifecycle callbacks each pass a label to DalvonixUtils.tolMessage. On
 * creation it registers a receiver for connectivity changes. That receiver unregisters itself on
 * the first broadcast it gets, so it handles at most one change per registration. Clients that
 * bind get a LocalBinder that returns the service object itself. checkNetStatus decides whether
 * the current network counts as usable, and the nested TimerTask returns early when it reports
 * false.
 */
package com.dalvonix.hzwallpaperboxhd.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.dalvonix.lib.DalvonixUtils;

import java.util.TimerTask;

public class AutoSynService extends Service {

	private final IBinder mBinder = new LocalBinder();
	
	
	IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	
	BroadcastReceiver  mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first connectivity broadcast removes the receiver that onCreate registered, so
			// later network changes are not delivered to it.
			unregisterReceiver(mReceiver);
			
		}
	};
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		DalvonixUtils.tolMessage(AutoSynService.this, "obBind");
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		DalvonixUtils.tolMessage(AutoSynService.this, "onCreate");
		registerReceiver(mReceiver,mFilter);
		
	}
	
	/**
	 * Returns true only for a connected Wi-Fi network, or for a connected mobile network whose
	 * subtype is UMTS while the phone is not roaming. Every other case gives false, including no
	 * active network. Example: a connected mobile network with an HSPA subtype gives false,
	 * because only the UMTS subtype passes.
	 */
	private boolean checkNetStatus() {
		// 连接型管理器
		ConnectivityManager connec =  (ConnectivityManager)this. getSystemService(Context.CONNECTIVITY_SERVICE );
		TelephonyManager mTelephony = (TelephonyManager)this.
		getSystemService(Context.TELEPHONY_SERVICE);

		NetworkInfo info = connec.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that counts as
		// unusable.
		if (info == null) {
			return false;
		}
		int netType = info.getType();
		int netSubtype = info.getSubtype();

		if (netType == ConnectivityManager.TYPE_WIFI) {
			return info.isConnected();
		} else if (netType == ConnectivityManager.TYPE_MOBILE
				&& netSubtype == TelephonyManager.NETWORK_TYPE_UMTS
				&& !mTelephony.isNetworkRoaming()) {
			return info.isConnected();
		} else {
			return false;
		}
	}
	
	@Override
	public void onDestroy() {
		DalvonixUtils.tolMessage(AutoSynService.this, "onDestroy");
	}

	class  CheckSynStartTimeTask extends TimerTask {

		@Override
		public void run() {
			//连接状态是否可用啊
			if(!checkNetStatus()) {
				
				return;
			}
			
		}
		
	}
	
	public class LocalBinder extends Binder {
		/**
		 * Returns the outer instance, so a client in this package calls the service object
		 * directly, with no IPC in between.
		 */
		AutoSynService getService() {
            return AutoSynService.this;
        }
	}
}
