/*
 * Stand-in for the WAPS offer wall SDK, which no package registry serves. No offers are fetched:
 * showOffers only tells the user that the offer wall is not available.
 */
package com.waps;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class AppConnect {
	private static AppConnect instance;

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void showOffers(Context context) {
		if (AppLog.logging) {
			Log.i("AppConnect", "showOffers");
		}
		Toast.makeText(context, "Offer wall not available", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void finalize() {
		instance = null;
	}
}
