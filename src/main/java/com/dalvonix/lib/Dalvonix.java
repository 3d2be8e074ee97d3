package com.dalvonix.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.dalvonix.lib.task.RecommendTask;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * 处理appwill的一些外部api调用
 * 包括funciton方法以及请求的生命周期。
 *
 */
public class Dalvonix {
	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * Tracker 库,为null的时候表示统计库客户端没有加入
	 */
	private GoogleAnalyticsTracker tracker;
	/**
	 * 当前应用的实例
	 */
	private DalvonixBaseApplication app;
	public Dalvonix(Context context,DalvonixBaseApplication app){
		this.context=context;
		this.app=app;
	}
	public Dalvonix(Context context,DalvonixBaseApplication app,GoogleAnalyticsTracker tracker){
		this(context, app);
		this.tracker = tracker;
	}
	/**
	 * 启动打开次数的记录task
	 */
	public void startOpentCount() {
		new OpenCountTask().execute();
	}
	/**
	 * 启动与appwill服务器的会话任务
	 */
	public void startRecommend() {
		new MyRecommendTask().execute();
	}

	/**
	 * 显示alert 建议用户安装相关应用的界面
	 * @param prop
	 */
	private void alertRecommend(final DalvonixProp prop) {
		// The notification id is the layout id, so a new recommendation replaces the one already
		// shown rather than adding another.
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon_alert,
				prop.getRecommend_app_title(), System.currentTimeMillis());
		notification.contentView = new RemoteViews(context.getPackageName(),
				R.layout.lib_notification);
		notification.contentView.setImageViewBitmap(R.id.notify_icon,
				DalvonixUtils.readCategoryImage(context, prop.getRecommend_app_icon()));
		notification.contentView.setTextViewText(R.id.notify_title,
				prop.getRecommend_app_title());
		notification.contentView.setTextViewText(R.id.notify_message,
				prop.getRecommend_app_description());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The referrer value is itself URL-encoded: %3D and %26 stand for = and &, so the whole
		// utm string stays one referrer parameter. With APP_TAG null, the text "null" is appended.
		StringBuffer marketURL = new StringBuffer("http://market.android.com/details?id=");
		marketURL.append(prop.getRecommend_app());
		marketURL.append("&referrer=");
		marketURL.append("utm_source%3D").append(DalvonixBaseApplication.APP_TAG);
		marketURL.append("%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp");
		Uri uri = Uri.parse(marketURL.toString());
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
		// Request code 0 and flags 0 mean any later call with an equal intent gets back the same
		// PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(context,
				0, marketIntent, 0);
		notification.contentIntent = pi;
		nm.notify(R.layout.lib_notification, notification);
	}

	/**
	 * MyRecommendTask The class which extend from the RecementTask,实现了自己的 onPostExecute
	 * 方法，在成功请求到服务器后，对于出错，以及请求到要进行建议的时候弹出一个系统 的通知栏，建议用户安装相关应用
	 * 
	 */
	private class MyRecommendTask extends RecommendTask {
		MyRecommendTask() {
			super(context);
		}
		/**
		 * The first pushed value becomes the application's shared prop. NEED_UPDATE and
		 * NEED_INSTALL below read it back from there.
		 */
		protected  void onProgressUpdate(DalvonixProp... values) {
			super.onProgressUpdate(values);
			app.setProp(values[0]);
		}
		/**
		 * Result codes come from RecommendTask. Only NEED_UPDATE and NEED_INSTALL show a
		 * notification. Any code not listed falls through the switch and does nothing.
		 */
		protected void onPostExecute(Integer result) {
			switch (result) {
			case RecommendTask.ALREADY_INSTALL:
				AWLog.i("Alert already install");
				if (tracker != null) {
					tracker.trackEvent("sys", 
							"recommendView", 
							"already_install" + DalvonixBaseApplication.APP_TAG, 
							-1);
				}
				break;
			case RecommendTask.NEED_UPDATE:
			case RecommendTask.NEED_INSTALL:
				
				AWLog.i("alert view");
				if (tracker != null) {
					tracker.trackEvent("sys", "recommendView", "show RecommendView" + DalvonixBaseApplication.APP_TAG, -1);
				}
				// The prop may be null if no progress value was ever published. alertRecommend then
				// fails on prop.getRecommend_app_title().
				alertRecommend(app.getProp());
				break;
			case RecommendTask.NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case RecommendTask.NO_ALERT:
				if (tracker != null) {
					tracker.trackEvent("sys", "recommendView", "no nedd alert" + DalvonixBaseApplication.APP_TAG, -1);
				}
				AWLog.i("No Need alert");
				break;

			}
		}
	}
	/**
	 * 打开次数的统计任务
	 */
	private class OpenCountTask extends AsyncTask<String, Void, String> {
		/**
		 * The event is tracked only when a tracker was passed to the constructor. The HTTP request
		 * is sent either way.
		 */
		protected String doInBackground(String... args) {
			if (tracker != null) {
				tracker.trackEvent("sys", "Open app", "Open App:" + DalvonixBaseApplication.APP_TAG , -1);
			}
			return DalvonixUtils.httpGetString("http://stats.example/status.php");
		}
	}
	/**
	 * cancle the async task.
	 * @param task
	 */
	public static void cancelTask(AsyncTask task) {
		// Tasks that are null or already cancelled are skipped. cancel(true) may interrupt a
		// running doInBackground.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}
}
