/*
 * Content observer that only hands its Handler to ContentObserver and overrides none of its
 * callbacks.
 */
package com.dalvonix.hzwallpaperboxhd.observer;

import android.database.ContentObserver;
import android.os.Handler;

public class OperateLogObserver extends ContentObserver {

	public OperateLogObserver(Handler handler) {
		super(handler);
	}

}
