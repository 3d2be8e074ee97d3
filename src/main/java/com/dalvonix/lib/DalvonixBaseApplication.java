/*
 * Gathers device and app details when the application starts. onCreate records the screen size and
 * telephony device id, then reads the FEEDBACK_ID and APP_TAG manifest meta-data, the package
 * version and the cache directory. From these it builds the static AGENT string and finally calls
 * the subclass hook initWeNeed. APP_TAG, AGENT and CACHE_PATH are static, so every user reads one
 * copy; Dalvonix uses APP_TAG in tracker labels and the market referrer. The prop field holds the
 * DalvonixProp that Dalvonix's recommend task stores with setProp and reads back with getProp.
 */
package com.dalvonix.lib;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

/**
 * DalvonixBaseApplication 是需要使用appwill的应用必须继承的基类。
 * 
 * 这个基类有加载了设备的一些基础信息。
 * 
 */
public abstract class DalvonixBaseApplication extends Application {
	/**
	 * 默认的HTTP Agent标志，含相关设备信息
	 */
	public static String AGENT;

	public static String WE_NEED;

	/**
	 * 屏幕的宽度
	 */
	public int displayWith = 0;
	/**
	 * 屏幕的高度
	 */
	public int displayHeight = 0;
	/**
	 * 设备的唯一ID
	 */
	public String deviceid = null;
	/**
	 * 应用的APP TAG 标志
	 */
	public static String APP_TAG = null;
	/**
	 * 应用的版本号
	 */
	public String version = null;
	/**
	 * 反馈ID
	 */
	public String feedback_id = null;
	/**
	 * 应用的cache路径
	 */
	public static String CACHE_PATH = null;

	@Override
	public void onCreate() {
		// 获取屏幕宽度和高度
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		displayWith = display.getWidth();
		displayHeight = display.getHeight();
		// 获取设备ID
		TelephonyManager mTelephonyMgr = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// The device id and the display size must be set before initMetaData runs, because the
		// AGENT string reads both.
		deviceid = mTelephonyMgr.getDeviceId();
		initMetaData();
	}

	/**
	 * 加载一些相关的数据参数，主要数据来源于AndroidManifest.xml中的meta-data 参数。
	 */
	private void initMetaData() {
		PackageManager packageManager = getPackageManager();
		try {
			// 加载AndroidManifest.xml的meta
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			// With no meta-data, feedback_id and APP_TAG keep their earlier values, null at first.
			// StringBuffer.append of a null String writes the text "null", so AGENT would then
			// start with "null/".
			if (appInfo != null && appInfo.metaData != null) {
				String tmpFeedback_id = appInfo.metaData
						.getString("FEEDBACK_ID");
				if (tmpFeedback_id == null || tmpFeedback_id.equals("")) {
					AWLog
							.e("feedback_id is empty, please add feedback id in AndroidManifest.xml");
				} else {
					// The feedback id is trimmed only at its ends.
					feedback_id = tmpFeedback_id.trim();
				}
				// Only space characters are stripped from APP_TAG, anywhere in the value, so "My
				// App" becomes "MyApp"; tabs remain.
				String tmpAppTag = appInfo.metaData.getString("APP_TAG");
				if (tmpAppTag == null || tmpAppTag.equals("")) {
					AWLog
							.e("APP_TAG is empty, please add APP_TAG id in AndroidManifest.xml");
				} else {
					// 去掉所有的空格
					APP_TAG = tmpAppTag.replaceAll(" ", "");
				}
			}
			// 加载包信息
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
			CACHE_PATH = getCacheDir().getAbsolutePath();
			int maxWinpaperWith = getWallpaperDesiredMinimumWidth();
			int maxWinpaperHeight = getWallpaperDesiredMinimumHeight();
			StringBuffer agent = new StringBuffer();
			// The result has the form tag/version(Android release; model sdk; deviceid; WxH;
			// wallpaperWxH; lang). For example: "MyApp/1.2(Android 2.2; ModelX 8; 3550; 480x800;
			// 960x800; en)".
			agent.append(APP_TAG) // APP TAG
					.append("/") //
					.append(version) //
					.append("(") //
					.append("Android") // (Android<space>
					.append(" ") //
					.append(android.os.Build.VERSION.RELEASE).append("; ") //
					.append(android.os.Build.MODEL).append(" ") //
					.append(Build.VERSION.SDK)
					.append("; ") //
					.append(deviceid)
					// 设备ID
					.append("; ") //
					// 屏幕尺寸
					.append(displayWith).append("x").append(displayHeight).append("; ")
					.append(maxWinpaperWith)
					.append("x").append(maxWinpaperHeight)
					// 壁纸尺寸
					.append("; ")
					.append(Locale.getDefault().getLanguage()).append(")");//

			AGENT = agent.toString();
			// This hook runs only if both package lookups succeed. A NameNotFoundException skips
			// it and leaves AGENT unset.
			initWeNeed();
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

	}

	/**
	 * 需要自定义的需求，由子类重写该抽象方法。
	 */
	public abstract void initWeNeed();

	/**
	 * 返回配置信息
	 * 
	 * @return DalvonixProp
	 */
	public DalvonixProp getProp() {
		// Returns null until setProp has been called.
		return prop;
	}

	/**
	 * 设置当前的配置信息
	 * 
	 * @param prop
	 */
	public void setProp(DalvonixProp prop) {
		this.prop = prop;
	}

	/**
	 * 配置对象
	 */
	private DalvonixProp prop;

}
