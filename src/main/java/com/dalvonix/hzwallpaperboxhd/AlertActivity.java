/*
 * Shows a title-less screen that recommends another app, filled from the launching intent's
 * extras, and lets the user dismiss it or open that app's store page. onCreate reads the extras,
 * binds title, description and icon, and keeps the package id in app for onClick. Cancel only
 * closes the screen. OK records an analytics click, builds a store URL with a campaign referrer,
 * starts a view intent and closes.
 */
package com.dalvonix.hzwallpaperboxhd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.DalvonixBaseApplication;
import com.dalvonix.lib.DalvonixUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AlertActivity extends Activity implements View.OnClickListener{
	GoogleAnalyticsTracker tracker;
	private String app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertview);
		TextView titleView=(TextView)findViewById(R.id.title);
		ImageView iconView=(ImageView)findViewById(R.id.iconView);
		TextView message=(TextView)findViewById(R.id.message);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// Bundle.getString returns null for any missing key, so that value is shown as empty text
		// and logged as "null".
		Bundle tbundle = this.getIntent().getExtras();
		app=tbundle.getString("app");
		String app_version=tbundle.getString("app_version");
		String app_icon=tbundle.getString("app_icon");
		String title=tbundle.getString("title");
		String description=tbundle.getString("description");
		titleView.setText(title);
		message.setText(description);
		iconView.setImageBitmap(DalvonixUtils.readCategoryImage(this, app_icon));
		AWLog.i(app+"\n");
		AWLog.i(app_version+"\n");
		AWLog.i(app_icon+"\n");
		AWLog.i(title+"\n");
		AWLog.i(description+"\n");
	}
	

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:{
			tracker.trackEvent("Clicks", "Open Market", app, -1);
			StringBuffer sbUrl=new StringBuffer();
			sbUrl.append("http://market.android.com/details?id=").append(app);
			// The referrer's inner '=' and '&' are percent-encoded (%3D, %26), so the store sees a
			// single referrer value, e.g.
			// "referrer=utm_source%3D<tag>%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp",
			// not extra top-level parameters.
			sbUrl.append("&referrer=");
			sbUrl.append("utm_source%3D").append(DalvonixBaseApplication.APP_TAG);
			sbUrl.append("%26utm_medium%3Dalertview%26");
			sbUrl.append("utm_campaign%3Drecommendapp");
			Uri uri =Uri.parse(sbUrl.toString());
			Intent it= new  Intent(Intent.ACTION_VIEW,uri);
			startActivity(it);
			finish();
			break;
			}
		default:
			break;
		}
	}
}
