/*
 * Runs a paged wallpaper grid whose content depends on the status stored in DalvonixApp: remote
 * URL lists or locally recorded favorite and history photos. changeAppStatus and startJob start
 * LoadPageCountTask, which counts the pages, builds the page-picker labels and jumps to page 1.
 * Each later page change calls checkPageFill for the current page and its two neighbours, with
 * staggered delays. Remote pages fetch a wallpaper list first (LoadImageListThread into
 * DalvonixApp.cache) and then one thumbnail per slot, while local pages go straight to thumbnails.
 * Background work reports back through imageHandler and handler, and DalvonixApp.runUrls marks
 * URLs already being fetched so the same URL is not requested twice at once. Two timers prune
 * cached files and upload operation logs, and leaving the screen goes through an exit confirmation
 * guarded by isflinish.
 */
package com.dalvonix.hzwallpaperboxhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.dalvonix.hzwallpaperboxhd.data.DalvonixOperateLog;
import com.dalvonix.hzwallpaperboxhd.data.DalvonixWallpaper;
import com.dalvonix.hzwallpaperboxhd.data.DataCenter;
import com.dalvonix.hzwallpaperboxhd.ui.MyViewGroup;
import com.dalvonix.hzwallpaperboxhd.ui.OnScreenChangeListener;
import com.dalvonix.hzwallpaperboxhd.util.DalvonixTools;
import com.dalvonix.hzwallpaperboxhd.util.HttpUtils;
import com.dalvonix.hzwallpaperboxhd.util.StringUtil;
import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.Dalvonix;
import com.dalvonix.lib.DalvonixProp;
import com.dalvonix.lib.DalvonixUtils;
import com.dalvonix.lib.FeedBack;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.waps.AppConnect;
import com.waps.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main wallpaper grid. Each page shows four thumbnails (slots 0 to 3). Remote lists (status 1, 2,
 * 5) load from the network through DalvonixApp caches. Favorite and history (status 3, 4) load from
 * the local database.
 */
public class WallpapersBoxActivity extends Activity implements
		AdWhirlLayout.AdWhirlInterface, View.OnClickListener, OnScreenChangeListener {

	/**
	 * Suffix passed to app.setUrlType to pick the latest list; the other two suffixes select
	 * popular and random lists the same way.
	 */
	public static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Number of pages for the current status, written by LoadPageCountTask; used for the page
	 * button label and passed to PhotoActivity.
	 */
	private int pageCount;
	/**
	 * Labels for the page-picker dialog, one per page, so index i maps to page i + 1.
	 */
	private String pagenum[];
	private Button btn_page, btn_popular, btn_latest, btn_random;
	private Context context;
	MyViewGroup viewGroup;
	private LinearLayout view_menus;
	private RelativeLayout view_search;
	private ImageButton btn_toggle_search;
	private DalvonixApp app;
	public EditText searchtext;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public AlertDialog dialog_no_search_data;
	private Animation left_out;
	private Animation right_in;
	/**
	 * Analytics tracker, started in onCreate and stopped in onDestroy; click handlers record
	 * events through it.
	 */
	GoogleAnalyticsTracker tracker;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AWLog.i("onCreate...");
		context = this;
		AppLog.enableLogging(true);
		AppConnect.getInstance(this);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		app = (DalvonixApp) getApplication();
		// Settings must be loaded before app.dh is read just below, which decides whether the
		// window goes fullscreen.
		app.loadSetting();
		// Android requires window features to be requested before setContentView, so this call has
		// to stay above the layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (app.dh <= 480) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.wallpaperbox);
		// initView and initMainView must run before changeAppStatus, because the loading path
		// reads searchtext, the tab buttons and viewGroup.
		initView();
		initAnimation();
		initMainView();
		// Launcher status loads the default latest list and starts the network-dependent jobs in
		// startJob.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	// status: 1 latest, 2 search, 3 favorite, 4 history, 5 remote list
	private void changeAppStatus(int newStatus) {
		// The previous status is kept so an empty search can roll back to it instead of leaving
		// the app stuck in search status.
		int oldStatus = app.getStatus();
		if (app.getStatus() != newStatus) {
			app.setStatus(newStatus);
		}
		// The switch runs even when the status did not change, so choosing the current status
		// again reloads its page count and jumps back to page 1.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			// default load home data
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			// An empty search box restores the old status and shows a toast, and no load is
			// started.
			if (searchtext.getText().length() == 0) {
				app.setStatus(oldStatus);
				DalvonixUtils.tolMessage(WallpapersBoxActivity.this,
						getString(R.string.input_not_null));
				return;
			}

			tracker.trackEvent("Clicks", "Search", searchtext.getText()
					.toString(), 0);
			app.setSearch_key(searchtext.getText().toString());
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					searchtext.getApplicationWindowToken(), 0);
			// Search, favorite and history have no latest/popular/random tab, so all three tab
			// buttons are reset to their plain drawables.
			buttonCheck(-1);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			// load Favorite data
			buttonCheck(-1);
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			// load History data
			buttonCheck(-1);
			new LoadPageCountTask().execute(0);
			break;
		// Callers set the url type and the tab highlight before switching to category, so this
		// case only reloads.
		case DalvonixApp.APP_STATUS_CATEGORY:
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Highlights one of the three tab buttons: the chosen one gets its _nor drawable and the other
	 * two their plain one; -1 or any other id resets all three.
	 */
	void buttonCheck(int view_id) {
		switch (view_id) {
		case R.id.btn_latest:
			btn_latest.setBackgroundResource(R.drawable.btn_left_nor);
			btn_popular.setBackgroundResource(R.drawable.btn_center);
			btn_random.setBackgroundResource(R.drawable.btn_right);
			break;
		case R.id.btn_popular:
			btn_latest.setBackgroundResource(R.drawable.btn_left);
			btn_popular.setBackgroundResource(R.drawable.btn_center_nor);
			btn_random.setBackgroundResource(R.drawable.btn_right);
			break;
		case R.id.btn_random:
			btn_latest.setBackgroundResource(R.drawable.btn_left);
			btn_popular.setBackgroundResource(R.drawable.btn_center);
			btn_random.setBackgroundResource(R.drawable.btn_right_nor);
			break;
		default:
			btn_latest.setBackgroundResource(R.drawable.btn_left);
			btn_popular.setBackgroundResource(R.drawable.btn_center);
			btn_random.setBackgroundResource(R.drawable.btn_right);
		}
	}

	private void startJob() {
		ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app cannot load anything, so the only option is a dialog
		// whose button quits.
		if (cwjManager.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// isflinish is set first so the overridden finish closes the
									// app instead of showing the exit confirmation.
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			tracker.dispatch();
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// Cache pruning first runs after 60 seconds and then every 60 seconds on the shared
			// timer.
			timer.schedule(task, 60 * 1000, 60 * 1000);
			// Operation logs are uploaded only when logging is enabled: first after 2 minutes,
			// then every 5 minutes.
			if (DalvonixApp.is_log) {
				timer.schedule(new SendOperateLogTimer(), 2 * 60 * 1000,
						5 * 60 * 1000);
			}
			new LoadPageCountTask().execute(0);
			Dalvonix dalvonix = new Dalvonix(context, app, tracker);
			dalvonix.startOpentCount();
			dalvonix.startRecommend();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Queued analytics events are dispatched before the tracker stops.
		tracker.dispatch();
		tracker.stop();
		AppConnect.getInstance(this).finalize();
		AWLog.i("onDestory...");
		// Cancelling the timer stops both the cache pruning and log upload tasks, so they never
		// run after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * page_num is 1-based: the view group is rebuilt around index page_num - 1 and then scrolled
	 * to screen page_num; jumpToPage(1), for example, initialises index 0 and jumps to screen 1.
	 */
	void jumpToPage(int page_num) {
		viewGroup.initPage(page_num - 1, pageCount);
		viewGroup.removeAllViews();
		viewGroup.addChild(page_num - 1);
		viewGroup.jumpToScreen(page_num);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_SCORE, 0, getText(R.string.score))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	private static final int MENU_SCORE = 7;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent intent = new Intent(this, FeedBack.class);
			startActivity(intent);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		case MENU_UPLOAD:
			showDialog(DalvonixApp.UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			DalvonixProp prop = app.getProp();
			// Sharing is offered only when the app properties supply a share title; otherwise the
			// item does nothing.
			if (DalvonixUtils.isNotNull(prop.getShare_app_title())) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_SUBJECT,
						prop.getShare_app_title());
				share.putExtra(Intent.EXTRA_TEXT,
						prop.getShare_app_description());
				share.setType("text/plain");
				startActivity(share);
			}
			break;
		case MENU_SCORE:
			AppConnect.getInstance(this).showOffers(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private static final int FLINISH_APP = 7;
	public final static int MAIN_TO_TAGS = 1;
	/**
	 * Created once by onCreateDialog for WILL_LOAD_PAGE and dismissed by LoadPageCountTask when
	 * counting ends.
	 */
	ProgressDialog progressDialog;

	/**
	 * Created as a field, so it is bound to the thread that builds the activity; LoadPageCountTask
	 * posts NO_DATA here from its background method.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.NO_DATA:
				// Dialog ids 1 to 5 are the "no data" dialogs for the matching status, so the
				// status is passed directly as the dialog id. After two seconds, HIDE_DIALOG
				// dismisses it.
				WallpapersBoxActivity.this.showDialog(app.getStatus());
				handler.sendEmptyMessageDelayed(DalvonixApp.HIDE_DIALOG, 2000);
				break;
			// Each status dismisses its own no-data dialog only if that dialog was ever created,
			// then moves the user on to somewhere with content.
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				// For the default or category lists, favorites and history, an empty result sends
				// the user to the tags screen, whose result is handled in onActivityResult.
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						Intent iTags = new Intent(WallpapersBoxActivity.this,
								TagsActivity.class);
						startActivityForResult(iTags, MAIN_TO_TAGS);
					}
					break;
				// For search, the user stays on this screen and the focus goes back to the search
				// box to try another term.
				case DalvonixApp.APP_STATUS_SEARCH:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						Intent iTags = new Intent(WallpapersBoxActivity.this,
								TagsActivity.class);
						startActivityForResult(iTags, MAIN_TO_TAGS);
					}
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					if (dialog_no_history_data != null) {
						dialog_no_history_data.dismiss();
						Intent iTags = new Intent(WallpapersBoxActivity.this,
								TagsActivity.class);
						startActivityForResult(iTags, MAIN_TO_TAGS);
					}
					break;
				}
				break;
			}
		}
	};

	/**
	 * Shared by CacheFileMonitorTimer and SendOperateLogTimer; both run on the timer's own thread,
	 * not the UI thread.
	 */
	Timer timer = new Timer();

	/**
	 * Prunes the app's private files: files whose names start with cate_ are never counted or
	 * deleted.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		public void run() {
			String[] fileList = fileList();
			if (fileList != null && fileList.length > 0) {
				AWLog.i("curr cache file count :" + fileList.length);
				int count = 0;
				for (String file : fileList) {
					if (!file.startsWith("cate_")) {
						count++;
					}
				}
				// Once more than 10 other files exist, all of them are deleted at once. With 11
				// such files all 11 go; with 10 none do.
				if (count <= 10) {
					return;
				}
				for (String file : fileList) {
					if (!file.startsWith("cate_")) {
						deleteFile(file);
					}
				}
			}
		}
	}

	/**
	 * Uploads the stored operation logs in one batch and removes them from the database only after
	 * the server confirms.
	 */
	class SendOperateLogTimer extends TimerTask {

		@Override
		public void run() {
			ArrayList<DalvonixOperateLog> logs = app.getDb().showOperateLog();
			// Uploads wait until at least 30 log rows have built up, so fewer than 30 rows wait
			// for a later run.
			if (logs == null || logs.size() < 30) {
				return;
			}
			StringBuffer logString = new StringBuffer();
			for (DalvonixOperateLog log : logs) {
				logString.append(log.toString());
			}
			String url = "http://stats.example/operation.php";
			String result = HttpUtils.postOperateLog(url, logString.toString());
			// Only the reply 1 counts as success; any other reply, or a failed post, keeps the
			// rows so the next run sends them again.
			if ("1".equals(result)) {
				for (DalvonixOperateLog log : logs) {
					app.getDb().deleteOperateLog(log.getId());
				}
			}
		}

	}

	/**
	 * Runs all view changes for image slots on the thread that created it. Background tasks post
	 * WILL_DOWNLOAD_IMAGE, SHOW_IMAGE and HIDE_IMAGE here, with arg1 as the page and arg2 as the
	 * slot.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// The message may have been delayed by up to two seconds, so the page is checked
				// again; if the user has scrolled away, the download is dropped.
				if (viewGroup.isOutPageRange(page)
						|| viewGroup.isOutWillLoadPageRange(page)) {
					break;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				// A null bitmap is sent as the placeholder flag, so the slot shows its loading
				// state instead of an image.
				Bitmap bitmap = (Bitmap) msg.obj;
				viewGroup
						.onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.HIDE_IMAGE:
				viewGroup.onHideImage(msg.arg1, msg.arg2);
				break;

			}
		};
	};

	/**
	 * Becomes true only through the no-network dialog or the exit confirmation; until then
	 * finish() shows the confirmation instead of closing.
	 */
	private boolean isflinish = false;

	/**
	 * Schedules a thumbnail download for one slot after delay milliseconds. The delay lets the
	 * current page load before its neighbours.
	 */
	private void willLoadImage(int page, int position, int delay) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		imageHandler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Downloads one thumbnail, choosing the source URL by status, and hands the bitmap to
	 * imageHandler.
	 */
	private class LoadImageThread implements Runnable {
		private int page, position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// Skips the download if the page is no longer near the visible one by the time this
			// runs.
			if (viewGroup.isOutWillLoadPageRange(page)) {
				return;
			}
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
				if (beans != null) {
					url = beans.get(position).thumbnail;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			// Local entries pass through StringUtil.reDoUrl with s240, as in
			// FillViewWithLocalDataTask, so the download and the later readImage use the same URL.
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(page).get(position);
				url = StringUtil.reDoUrl(url, "s240");
				break;
			}
			// runUrls marks URLs already being fetched: the URL is added before the download and
			// removed after it, so a second task for the same URL in the meantime does nothing.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixUtils.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// The page may have scrolled out of range during the download; the bitmap is
					// then recycled instead of shown.
					if (viewGroup.isOutWillLoadPageRange(page)) {
						bitmap.recycle();
						return;
					}
					handlerShowImage(page, position, bitmap);
				}
			}
		}
	}

	/**
	 * Fetches the wallpaper list for one remote page, caches it by URL, then schedules thumbnail
	 * downloads for the filled slots.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int time;

		public LoadImageListThread(int page, int time) {
			this.page = page;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(page);
			// The same runUrls guard as for thumbnails keeps the same list URL from being
			// requested twice at once.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			// A failed or empty list is not cached, so the placeholders set by fetchRemote remain
			// and the next checkPageFill for this page tries again.
			if (result == null || result.size() <= 0) {
				return;
			}
			// Cached by the page URL; onSingleTapUp reads this same cache with app.currURL(page)
			// before opening a picture.
			DalvonixApp.cache.put(url, result);
			// A short last page fills only its first result.size() slots; for example 3 results
			// load slots 0 to 2 and hide the remaining slots.
			for (int i = 0; i < DalvonixApp.VIEW_PAGE_SIZE; i++) {
				if (i < result.size()) {
					willLoadImage(page, i, time);
				} else {
					handlerHideImage(page, i);
				}
			}
		}
	}

	/**
	 * Posts SHOW_IMAGE so the bitmap reaches the view on imageHandler's thread; a null result
	 * shows the placeholder.
	 */
	void handlerShowImage(int page, int position, Bitmap result) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.SHOW_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.obj = result;
		msg.sendToTarget();
	}

	void handlerHideImage(int page, int position) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.HIDE_IMAGE;
		msg.arg1 = page;
		msg.arg2 = position;
		msg.sendToTarget();
	}

	/**
	 * Looks up the header controls and makes this activity the click listener for each button;
	 * onClick tells them apart by view id.
	 */
	private void initView() {
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		findViewById(R.id.btn_tags).setOnClickListener(this);
		btn_popular = (Button) findViewById(R.id.btn_popular);
		btn_popular.setOnClickListener(this);
		btn_latest = (Button) findViewById(R.id.btn_latest);
		btn_latest.setOnClickListener(this);
		btn_random = (Button) findViewById(R.id.btn_random);
		btn_random.setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_upload).setOnClickListener(this);
		findViewById(R.id.btn_tip).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);
		btn_toggle_search = (ImageButton) findViewById(R.id.btn_toggle_search);
		btn_toggle_search.setOnClickListener(this);
		btn_page = (Button) findViewById(R.id.btn_page);
		btn_page.setOnClickListener(this);
		view_search = (RelativeLayout) findViewById(R.id.view_search);
		searchtext = (EditText) findViewById(R.id.searchtext);
	}

	@Override
	public void onPause() {
		super.onPause();
		AWLog.i("onPause...");
	}

	/**
	 * Stands in for every path that would close the activity: the first call opens the FLINISH_APP
	 * confirmation, and only with isflinish set does it close the database helper and really
	 * finish.
	 */
	@Override
	public void finish() {
		AWLog.i("finish...");
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
	}

	/**
	 * Swaps the tab menu and the search bar with slide animations and flips the toggle icon to
	 * match.
	 */
	private void toggleSearchAndMenu() {
		if (view_search.getVisibility() == View.VISIBLE) {
			view_search.startAnimation(left_out);
			view_menus.startAnimation(right_in);
			view_search.setVisibility(View.GONE);
			view_menus.setVisibility(View.VISIBLE);
			btn_toggle_search.setImageResource(R.drawable.ic_menu_search);

			// Leaving search returns to the category list and reloads it; opening search only
			// shows the bar, and nothing loads until the search button is pressed.
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
		} else {
			view_menus.startAnimation(left_out);
			view_search.startAnimation(right_in);
			view_search.setVisibility(View.VISIBLE);
			view_menus.setVisibility(View.INVISIBLE);
			btn_toggle_search.setImageResource(R.drawable.btn_grid);
		}
		// After either swap, every slot on the current page is reset to its placeholder.
		for (int i = 0; i < DalvonixApp.VIEW_PAGE_SIZE; i++) {
			viewGroup.onShowImage(viewGroup.getCurrPage(), i, true, null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_tags:
			Intent iTags = new Intent(this, TagsActivity.class);
			startActivityForResult(iTags, MAIN_TO_TAGS);
			break;
		// Each tab click sets the highlight and the url type before the status change, because the
		// category load reads the url type.
		case R.id.btn_latest:
			buttonCheck(R.id.btn_latest);
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.btn_popular:
			app.setUrlType(POPULAR);
			buttonCheck(R.id.btn_popular);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.btn_random:
			buttonCheck(R.id.btn_random);
			app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.btn_search:
			changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		case R.id.info:
			tracker.trackPageView("/viewFeedbck");
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case R.id.btn_upload:
			tracker.trackEvent("Clicks", "Upload", "click Upload btn", 0);
			showDialog(DalvonixApp.UPLOAD_DIALOG);
			break;
		case R.id.btn_toggle_search:
			tracker.trackEvent("Clicks", "toggle search",
					"click toggle search btn", 0);
			toggleSearchAndMenu();
			break;
		case R.id.btn_tip:
			tracker.trackEvent("Clicks", "Tip", "click tip btn", 0);
			// Tip titles are string resource ids, resolved here into the list shown in the dialog;
			// the chosen index goes to DalvonixTools.showTip.
			String tips[] = new String[DalvonixTools.tips_title.length];
			for (int _i = 0; _i < DalvonixTools.tips_title.length; _i++) {
				tips[_i] = getString(DalvonixTools.tips_title[_i]);
			}
			new AlertDialog.Builder(this)
					.setTitle(R.string.tip)
					.setIcon(R.drawable.btn_tip)
					.setItems(tips, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							DalvonixTools.showTip(context, item);
						}
					}).show();
			break;
		case R.id.btn_page:
			tracker.trackEvent("Clicks", "Page", "click Page btn", 0);
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// Dialog items are 0-based and jumpToPage is 1-based, so item 0 opens
							// page 1.
							jumpToPage(item + 1);
						}
					}).show();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case MAIN_TO_TAGS:
				// A category from the tags screen opens its latest list. Favorites and history open
				// their own lists. Other values are ignored.
				int status = data.getExtras().getInt("status");
				switch (status) {
				case DalvonixApp.APP_STATUS_CATEGORY:
					buttonCheck(R.id.btn_latest);
					app.setUrlType(LATEST);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void adWhirlGeneric() {

	}

	/**
	 * Turns a tap on the grid into the slot index and opens that picture, but only if the slot
	 * holds a wallpaper.
	 */
	@Override
	public void onSingleTapUp(MotionEvent e, int page) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			if (!DalvonixApp.cache.containsKey(app.currURL(page))) {
				return;
			}
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache
					.get(app.currURL(page));
			if (beans == null || beans.size() <= 0) {
				return;
			}
			// The tap coordinates are mapped to a slot index; a tap on an empty slot of a short
			// last page gives an index at or past the list size and is ignored.
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= beans.size()) {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> data = app.createCurrPageData(page);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size()) {
				return;
			}
			break;
		}
		// position stays -1 for any status not listed above, so no picture opens then.
		if (position >= 0) {
			tracker.trackPageView("/viewSinglePicture");
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", page);
			startActivity(i);
		}

	}

	/**
	 * viewGroup must be set before any load, since jumpToPage and the image handlers use it; this
	 * activity receives its page-change callbacks.
	 */
	private void initMainView() {
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
	}

	@Override
	public void onScreenChange(int currPage, boolean isNext) {
		AWLog.i("page:" + currPage + ">>isNext:" + isNext);
	}

	@Override
	public void quickScreen(int currPage, int currIndexPage) {
		// Updates the page label, loads the current page at once, and then the next page after 500
		// ms and the previous one after 1000 ms.
		btn_page.setText(currPage + "/" + pageCount);
		checkPageFill(currPage, 0);
		checkPageFill(currPage - 1, 1000);
		checkPageFill(currPage + 1, 500);
	}

	@Override
	public void scrollToNext(int currPage, int currIndexPage) {
		AWLog.i("page:" + currPage + ">>isNext");
		btn_page.setText(currPage + "/" + pageCount);
		checkPageFill(currPage, 0);
		// When moving forward, the next page (1000 ms) gets priority over the one just left (2000
		// ms); scrollToPrev reverses these two delays.
		checkPageFill(currPage - 1, 2000);
		checkPageFill(currPage + 1, 1000);
	}

	@Override
	public void scrollToPrev(int currPage, int currIndexPage) {
		AWLog.i("page:" + currPage + ">>isPrev");
		btn_page.setText(currPage + "/" + pageCount);
		checkPageFill(currPage, 0);
		checkPageFill(currPage - 1, 1000);
		checkPageFill(currPage + 1, 2000);
	}

	@Override
	public void onPictureShow(int page, int position) {
	}

	/**
	 * Fills one page from the source for the current status; time is the delay used for any
	 * network download this page needs.
	 */
	void checkPageFill(int page, int time) {
		if (viewGroup.isOutPageRange(page)) {
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			// Local pages are built from the photo list that LoadPageCountTask stored with
			// app.setLocalPhotos.
			List<String> currPageUrls = app.createCurrPageData(page);
			app.tpe.execute(new FillViewWithLocalDataTask(page, currPageUrls,
					time));
			break;
		}

	}

	/**
	 * Without a cached list, the page shows placeholders and fetches its list first; with one, it
	 * fills its slots straight away.
	 */
	private void fetchRemote(int page, int time) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < DalvonixApp.VIEW_PAGE_SIZE; i++) {
				viewGroup.onShowImage(page, i, true, null);
			}
			app.tpe.execute(new LoadImageListThread(page, time));
		} else {
			app.tpe.execute(new FillViewTask(page, beans, time));
		}
	}

	/**
	 * Fills a remote page from its cached list: thumbnails already stored locally are shown at
	 * once, and missing ones get a placeholder and a delayed download.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private ArrayList<DalvonixWallpaper> beans;
		private int time;

		public FillViewTask(int page, ArrayList<DalvonixWallpaper> beans,
				int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
		}

		@Override
		public void run() {
			Bitmap image;
			for (int i = 0; i < DalvonixApp.VIEW_PAGE_SIZE; i++) {
				if (i < beans.size()) {
					// A view tagged page_slot_on means the slot already shows its image, so it is
					// left alone instead of being read again.
					ImageView image_view = (ImageView) viewGroup
							.findViewWithTag(page + "_" + i + "_on");
					if (image_view == null) {
						image = DalvonixUtils.readImage(context,
								beans.get(i).thumbnail);
						// readImage returns null when the thumbnail is not stored yet; the slot
						// then shows the placeholder and willLoadImage fetches it after time
						// milliseconds.
						if (image == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else {
							handlerShowImage(page, i, image);
						}
					}
				} else {
					handlerHideImage(page, i);
				}
			}
		}
	}

	/**
	 * Fills a page from local favorite or history URLs in the same way as FillViewTask, after
	 * rewriting each URL with s240.
	 */
	class FillViewWithLocalDataTask implements Runnable {

		private int page;
		private List<String> beans;
		private int time;

		public FillViewWithLocalDataTask(int page, List<String> beans, int time) {
			this.page = page;
			this.beans = beans;
			this.time = time;
		}

		@Override
		public void run() {
			Bitmap image;
			for (int i = 0; i < DalvonixApp.VIEW_PAGE_SIZE; i++) {
				if (i < beans.size()) {
					ImageView image_view = (ImageView) viewGroup
							.findViewWithTag(page + "_" + i + "_on");
					if (image_view == null) {
						String url = beans.get(i);
						url = StringUtil.reDoUrl(url, "s240");
						image = DalvonixUtils.readImage(context, url);
						if (image == null) {
							handlerShowImage(page, i, null);
							willLoadImage(page, i, time);
						} else {
							handlerShowImage(page, i, image);
						}
					}
				} else {
					handlerHideImage(page, i);
				}
			}

		}
	}

	/**
	 * Shows the WILL_LOAD_PAGE progress dialog while counting pages for the current status, then
	 * jumps to page 1.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DalvonixApp.WILL_LOAD_PAGE);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				String url = app.currURL(0);
				// Counts are cached per list URL, and only positive ones are stored, so a failed
				// or empty count is fetched again next time.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					int photoCount = localTemp.size();
					// Integer ceiling division: with a page size of 4, 9 photos give (9 - 1) / 4 +
					// 1 = 3 pages. The size check is needed because 0 photos would give (0 - 1) /
					// 4 + 1 = 1, since -1 / 4 truncates to 0.
					pageCount = (photoCount - 1) / DalvonixApp.VIEW_PAGE_SIZE + 1;
				} else {
					pageCount = 0;
				}
				break;
			case DalvonixApp.APP_STATUS_HISTORY:
				localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					int photoCount = localTemp.size();
					pageCount = (photoCount - 1) / DalvonixApp.VIEW_PAGE_SIZE + 1;
				} else {
					pageCount = 0;
				}
				break;
			}

			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String pstr = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = pstr + " " + (i + 1);
				}
				// doInBackground runs off the UI thread. The jump to page 1 goes through
				// publishProgress, and the no-data dialog through handler message NO_DATA, so both
				// run on the UI thread.
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(DalvonixApp.NO_DATA);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			jumpToPage(1);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed whether or not data was found; the no-data dialog
			// from NO_DATA is handled separately in handler.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

	}

	/**
	 * The status ids are the per-status "no data" dialogs, FLINISH_APP is the exit confirmation,
	 * WILL_LOAD_PAGE is the loading progress and UPLOAD_DIALOG is the upload licence prompt.
	 * Android creates each dialog once per id and reuses it, so the fields keep pointing at the
	 * shown dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_CATEGORY:
			dialog_no_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			dialog_no_search_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			dialog_no_history_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DalvonixApp.WILL_LOAD_PAGE:
			// Stored in progressDialog so LoadPageCountTask's onPostExecute can dismiss it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.load_title);
			progressDialog.setMessage(getString(R.string.load_data));
			dialog = progressDialog;
			break;
		case DalvonixApp.UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent it = new Intent(context,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		}
		return dialog;
	}
}
