/*
 * Fetches a JSON settings document over HTTP on a background thread, turns it into a DalvonixProp
 * with texts picked by the device language, and hands it to the UI thread as progress. It then
 * returns one of the status codes below. If the alert time is positive and the recommended app's
 * icon can be cached, it sleeps that many seconds and then asks the package manager whether the
 * recommended package is installed. The Integer params are never read.
 */
package com.dalvonix.lib.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.DalvonixProp;
import com.dalvonix.lib.DalvonixUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Background check for a recommended app; the result is one of the status codes below.
 */
public class RecommendTask extends AsyncTask<Integer, DalvonixProp, Integer> {

	public static final int ALREADY_INSTALL = 1;

	public static final int NEED_UPDATE = 2;

	public static final int NEED_INSTALL = 3;

	public static final int NET_ERROR = 4;

	public static final int NO_ALERT = 5;

	private Context context;

	public RecommendTask(Context context) {
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		// Each branch below assigns feedback or returns, so the starting 0 is never the result.
		Integer feedback = 0;
		DalvonixProp property = loadAppProp();
		if (property == null) {
			feedback = NET_ERROR;
		} else {
			// Publishing happens before the alert checks, so the UI receives the settings even
			// when the result is NO_ALERT.
			publishProgress(property);
			if (property.getRecoment_alert_time() <= 0) {
				// no need to alert recommend box.
				feedback = NO_ALERT;
			} else {
				// need to recommend to install new application
				Bitmap icon = DalvonixUtils.cacheCategoryImage(context,
						property.getRecommend_app_icon());
				// A null icon is reported as NET_ERROR, the same status as a failed settings
				// fetch.
				if (icon != null) {

					try {
						// The alert time is in seconds, so a value of 5 gives a 5000 ms sleep. An
						// interruption is only logged, and the install check still runs.
						Thread.sleep(property.getRecoment_alert_time() * 1000);
					} catch (InterruptedException e) {
						AWLog.e(e.getMessage());
					}

					try {
						// getPackageInfo throws NameNotFoundException when the package is absent.
						// Any installed version counts as ALREADY_INSTALL, and the version from
						// the settings is not compared.
						context.getPackageManager().getPackageInfo(
								property.getRecommend_app(), 0);
						return ALREADY_INSTALL;
					} catch (PackageManager.NameNotFoundException e) {
						// not install yet.
						AWLog.d("has not this app");
						feedback = NEED_INSTALL;
					}

				} else {
					// net error.
					feedback = NET_ERROR;
				}
			}
		}

		return feedback;
	}

	/**
	 * Returns null when the body is empty or when any required key is missing or has the wrong
	 * type, because the catch below discards the partly filled object.
	 */
	public DalvonixProp loadAppProp() {
		String body = DalvonixUtils.httpGetString("http://appconfig.example/setting");
		if (DalvonixUtils.isNull(body)) {
			return null;
		}

		String currentLanguageCode = Locale.getDefault().getLanguage();

		DalvonixProp prop = null;
		try {
			prop = new DalvonixProp();
			JSONObject root = new JSONObject(body);
			prop.setRecommend_app(root.getString("recommend_app"));
			prop.setRecommend_app_version(root
					.getString("recommend_app_version"));

			prop.setRecommend_app_icon(root.getString("recommend_app_icon"));

			JSONObject recommend_app_title = root
					.getJSONObject("recommend_app_title");

			JSONObject recommend_app_description = root
					.getJSONObject("recommend_app_description");

			// Only the language codes "cn" and "zh" select the "cn" entries; any other code, such
			// as "fr", falls back to "en".
			if (currentLanguageCode.equals("cn")
					|| currentLanguageCode.equals("zh")) {
				prop.setRecommend_app_title(recommend_app_title.getString("cn"));
				prop.setRecommend_app_description(recommend_app_description
						.getString("cn"));
			} else {
				prop.setRecommend_app_title(recommend_app_title.getString("en"));
				prop.setRecommend_app_description(recommend_app_description
						.getString("en"));
			}

			prop.setShare_app(root.getString("share_app"));

			JSONObject share_app_description = root
					.getJSONObject("share_app_description");
			JSONObject share_app_title = root.getJSONObject("share_app_title");

			if (currentLanguageCode.equals("cn")
					|| currentLanguageCode.equals("zh")) {
				prop.setShare_app_description(share_app_description
						.getString("cn"));
				prop.setShare_app_title(share_app_title.getString("cn"));
			} else {
				prop.setShare_app_description(share_app_description
						.getString("en"));
				prop.setShare_app_title(share_app_title.getString("en"));
			}

			JSONObject share_picture_title = root
					.getJSONObject("share_picture_title");
			JSONObject share_picture_description = root
					.getJSONObject("share_picture_description");

			if (currentLanguageCode.equals("cn")
					|| currentLanguageCode.equals("zh")) {
				prop.setShare_picture_description(share_picture_description
						.getString("cn"));
				prop.setShare_picture_title(share_picture_title.getString("cn"));
			} else {
				prop.setShare_picture_description(share_picture_description
						.getString("en"));
				prop.setShare_picture_title(share_picture_title.getString("en"));
			}

			// The JSON key is spelled "recomment_alert_time" and is read as a long.
			prop.setRecoment_alert_time(root.getLong("recomment_alert_time"));
		} catch (Exception e) {
			prop = null;
		}
		return prop;
	}

}
