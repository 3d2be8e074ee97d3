package com.dalvonix.lib;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The feedback page, asked with the device and app details of DalvonixBaseApplication.WE_NEED.
 */
public class FeedBack extends Activity {
	/**
	 * The URL ends with "?" so WE_NEED, already a string of encoded key=value pairs, is appended
	 * as it is.
	 */
	private static final String FEEDBACK_URL = "http://feedback.example/feedback.php?";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_feedback);
		WebView feedbackView = (WebView) findViewById(R.id.feedbackview);
		// WE_NEED is appended unchanged; its agent value is already URL-encoded.
		feedbackView.loadUrl(FEEDBACK_URL + DalvonixBaseApplication.WE_NEED);
	}
}
