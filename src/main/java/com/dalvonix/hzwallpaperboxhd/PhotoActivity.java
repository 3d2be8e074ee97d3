/*
 * Shows wallpapers one at a time in a paged SinglePictureView and lets the user set, save, share
 * or favourite the one on screen. The starting page and position come from the launching intent.
 * Each move the view reports makes checkPageFill prepare that slot and its two neighbours,
 * staggered by 0, 1000 and 2000 ms. In launcher, search and category status, slots are read from
 * cached remote page lists, which are fetched first when missing; in favourite and history status
 * they come from local URL lists. Fetching and decoding run on app.tpe, and results come back as
 * messages to imageHandler, which changes views on the UI thread; the isfavorite flag mirrors the
 * star button for the picture on screen.
 */
package com.dalvonix.hzwallpaperboxhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvonix.hzwallpaperboxhd.data.DalvonixWallpaper;
import com.dalvonix.hzwallpaperboxhd.data.DataCenter;
import com.dalvonix.hzwallpaperboxhd.ui.OnScreenChangeListener;
import com.dalvonix.hzwallpaperboxhd.ui.SinglePictureView;
import com.dalvonix.hzwallpaperboxhd.util.StringUtil;
import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.DalvonixProp;
import com.dalvonix.lib.DalvonixUtils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements OnScreenChangeListener, View.OnClickListener {

	/**
	 * Analytics tracker that records set and save events, using the sized image URL as the label.
	 */
	private GoogleAnalyticsTracker tracker;

	/**
	 * The activity itself, kept so the inner runnables and tasks can read images and show toasts
	 * without qualifying PhotoActivity.this.
	 */
	private Context context;

	private DalvonixApp app;

	private ImageButton favorite;

	/**
	 * Dialog id handled by onCreateDialog, alongside the hard-coded ids 1 (setting wallpaper) and
	 * 2 (saving).
	 */
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * True when the picture on screen is stored as a favourite. It is set by toggleFavoriteStatus
	 * and the favourite paths, and read to choose between adding and deleting.
	 */
	private boolean isfavorite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		tracker = GoogleAnalyticsTracker.getInstance();
		context = this;
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When app.dh is at most 480, the window also drops the status bar and uses a separate
		// layout.
		if (app.dh <= 480) {
			getWindow()
					.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.photoview_320_480);
		} else {
			setContentView(R.layout.photoview);
		}
		// initView runs after setContentView because it looks up the buttons in the inflated
		// layout.
		initView();
		viewGroup = (SinglePictureView) findViewById(R.id.myViewGroup);
		viewGroup.setScreenChangeListener(this);
		Bundle data = getIntent().getExtras();
		int position = data.getInt("position");
		int pageCount = data.getInt("pageCount");
		int currPage = data.getInt("currPage");

		viewGroup.setPageCount(pageCount);

		// The view needs the size of the last page so it stops at that page's final picture.
		// Remote statuses read it from the cached list for the last page; local statuses derive it
		// from the photo count.
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY: {
			ArrayList<DalvonixWallpaper> pageList = app.getCacheData(pageCount);
			if (pageList != null) {
				viewGroup.setLastPageSize(pageList.size());
			} else {
				// With no cached list for the last page, 1 is assumed; LoadImageListThread
				// replaces it once the last page's list is fetched.
				viewGroup.setLastPageSize(1);
			}
			break;
		}
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY: {
			int localsize = app.getLocalPhotos().size();
			// An exact multiple of VIEW_PAGE_SIZE yields a full last page rather than 0. If the
			// size were 4, then 9 local photos give 1, 8 give 4, and 0 give 4.
			viewGroup.setLastPageSize((localsize % DalvonixApp.VIEW_PAGE_SIZE) == 0 ? DalvonixApp.VIEW_PAGE_SIZE
					: localsize % DalvonixApp.VIEW_PAGE_SIZE);
			break;
		}
		}
		jumpToPage(currPage, position);
	}

	SinglePictureView viewGroup;

	/**
	 * Resets the view to a single slot. The old children go first so that addChild builds only the
	 * target, and then the view scrolls straight to it.
	 */
	void jumpToPage(int currPage, int position) {
		viewGroup.setCurrPage(currPage);
		viewGroup.setPosition(position);
		viewGroup.removeAllViews();
		viewGroup.setDh(app.dh);
		viewGroup.addChild(currPage, position);
		viewGroup.jumpToScreen(currPage, position);
	}

	/**
	 * Nothing is done here; loading is driven by scrollToNext, scrollToPrev and quickScreen.
	 */
	@Override
	public void onScreenChange(int currentIndex, boolean isRight) {

	}

	/**
	 * Loads the slot moved to at once, then the following slot after 1 s and the preceding one
	 * after 2 s, so the neighbours are ready for the next swipe.
	 */
	@Override
	public void scrollToNext(int nextPage, int nextPosi) {

		checkPageFill(nextPage, nextPosi, 0);

		checkPageFill(nextPage(nextPage, nextPosi), nextPosi(nextPosi), 1000);

		checkPageFill(prevPage(nextPage, nextPosi), prevPosi(nextPosi), 2000);

	}

	/**
	 * Mirrors scrollToNext: the slot moved to loads first, then the one before it after 1 s and
	 * the one after it after 2 s.
	 */
	@Override
	public void scrollToPrev(int prevPage, int prevPosi) {
		checkPageFill(prevPage, prevPosi, 0);

		checkPageFill(prevPage(prevPage, prevPosi), prevPosi(prevPosi), 1000);

		checkPageFill(nextPage(prevPage, prevPosi), nextPosi(prevPosi), 2000);
	}

	/**
	 * Handles a jump rather than a swipe, and loads the same three slots as scrollToNext.
	 */
	@Override
	public void quickScreen(int quickpage, int quickposition) {
		checkPageFill(quickpage, quickposition, 0);

		checkPageFill(nextPage(quickpage, quickposition), nextPosi(quickposition), 1000);

		checkPageFill(prevPage(quickpage, quickposition), prevPosi(quickposition), 2000);
	}
	
	@Override
	public void onSingleTapUp(MotionEvent mp, int position) {
		
	}

	/**
	 * Pages start at 1. A neighbour before page 1 comes out as page 0 and is dropped here, as is a
	 * negative position. A status matching no case loads nothing.
	 */
	void checkPageFill(int page, int posi, int time) {
		if (page <= 0 || posi < 0) {
			return;
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			fetchRemote(page, posi, time);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			fetchLocal(page, posi, time);
			break;
		}
	}

	/**
	 * Local lists hold URLs, which are rewritten with "s" plus app.dw before loading. A position
	 * past the end of a short page is ignored.
	 */
	private void fetchLocal(int page, int posi, int time) {
		List<String> pageList = app.createCurrPageData(page);
		if (pageList != null && posi < pageList.size()) {
			String surl = pageList.get(posi);
			surl = StringUtil.reDoUrl(surl, "s" + app.dw);
			app.tpe.execute(new FillViewTask(page, posi, surl, time));
		}
	}

	/**
	 * If the page's list is not cached, the list is fetched first and the image load follows from
	 * there. Otherwise the full picture URL goes straight to FillViewTask. A position past the end
	 * of the list does nothing.
	 */
	private void fetchRemote(int page, int posi, int time) {
		String current_url = null;
		ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
		if (list == null) {
			AWLog.i("no list." + page);
			app.tpe.execute(new LoadImageListThread(page, posi, time));
		} else {
			if (posi < list.size()) {
				AWLog.i("has list." + page);
				current_url = list.get(posi).fullpic;
				app.tpe.execute(new FillViewTask(page, posi, current_url, time));
			}
		}
	}

	/**
	 * Runs on app.tpe for one slot and reports to imageHandler. time is the delay the slot was
	 * requested with; 0 means the slot the user landed on.
	 */
	class FillViewTask implements Runnable {
		private int page;
		private int posi;
		private String current_url;
		private int time;

		public FillViewTask(int page, int posi, String current_url, int time) {
			this.page = page;
			this.posi = posi;
			this.current_url = current_url;
			this.time = time;
		}

		@Override
		public void run() {
			// When the view already has a child tagged with this slot's page, position and "_on",
			// no image is read. Only the slot the user landed on then refreshes the star;
			// neighbours need nothing.
			ImageView child = (ImageView) viewGroup.findViewWithTag(page + "_" + posi + "_on");
			if (child != null) {
				if (time == 0) {
					Message message = imageHandler.obtainMessage();
					message.arg1 = page;
					message.arg2 = posi;
					message.what = DalvonixApp.CHANGE_PICTURE_STATUE;
					message.sendToTarget();
				}
			} else {
				// If readImage returns null, the view is told the slot has no bitmap, and a
				// download is queued after this slot's delay.
				Bitmap bitmap = DalvonixUtils.readImage(context, this.current_url);
				if (bitmap == null) {
					handlerShowImage(this.page, this.posi, null);
					willLoadImage(this.page, this.posi, this.time);
				} else {
					handlerShowImage(this.page, this.posi, bitmap);
				}
			}
		}
	}

	/**
	 * Fetches the list for one remote page, caches it under the page URL, and then queues the
	 * image load for the requested slot.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;
		private int time;

		public LoadImageListThread(int page, int posi, int time) {
			this.page = page;
			this.posi = posi;
			this.time = time;
		}

		@Override
		public void run() {
			String url = app.currURL(this.page);
			// runUrls holds URLs being fetched, so a second request for the same page while the
			// first runs is skipped. The entry is removed once GetImageList returns.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> list = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (list != null && list.size() > 0) {
					DalvonixApp.cache.put(url, list);
					// Once the last page's real list is known, its size replaces the value set in
					// onCreate.
					if (this.page == viewGroup.getPageCount()) {
						viewGroup.setLastPageSize(list.size());
					}
					// The requested delay is kept, so neighbours still load after the slot in
					// view.
					if (posi < list.size()) {
						willLoadImage(this.page, this.posi, this.time);
					}
				}
			}
		}
	}

	/**
	 * The neighbour arithmetic assumes four slots per page, at positions 0 to 3. For example, page
	 * 2 position 3 is followed by page 3 position 0.
	 */
	private int nextPage(int page, int posi) {
		return posi == 3 ? page + 1 : page;
	}

	private int nextPosi(int posi) {
		return posi == 3 ? 0 : posi + 1;
	}

	/**
	 * Page 2 position 0 is preceded by page 1 position 3. Page 1 position 0 gives page 0, which
	 * checkPageFill rejects.
	 */
	private int prevPage(int page, int posi) {
		return posi == 0 ? page - 1 : page;
	}

	private int prevPosi(int posi) {
		return posi == 0 ? 3 : posi - 1;
	}

	/**
	 * Message codes: WILL_DOWNLOAD_IMAGE queues a load if the slot is still in range, SHOW_IMAGE
	 * hands a bitmap (or null for failure) to the view on the UI thread, CHANGE_PICTURE_STATUE
	 * refreshes the favourite star.
	 */
	Handler imageHandler = new Handler() {
		// Runs on the thread that constructed the activity, so the view changes here happen on the
		// UI thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				// Requests arrive after a delay, and by then the user may have paged away. Slots
				// outside the view's ranges are dropped instead of downloaded.
				if (viewGroup.isOutPageRange(page)) {
					return;
				}
				if (viewGroup.isOutWillLoadPageRange(page, msg.arg2)) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// The third argument tells the view whether loading failed, which here means there
				// is no bitmap.
				viewGroup.onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case DalvonixApp.CHANGE_PICTURE_STATUE:
				toggleFavoriteStatus(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * Downloads one slot's image on app.tpe after imageHandler has accepted the request.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			// Checked again because the task may wait in the pool queue while the user moves on.
			if (viewGroup.isOutWillLoadPageRange(this.page, this.posi)) {
				return;
			}
			String current_url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app.getCacheData(this.page);
				if (list != null) {
					current_url = list.get(this.posi).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> urlList = app.createCurrPageData(this.page);
				// Local URLs get the same "s" plus app.dw rewrite as in fetchLocal, so the
				// download uses the URL that FillViewTask tried to read.
				current_url = StringUtil.reDoUrl(urlList.get(this.posi), "s" + app.dw);
				break;
			}
			// The runUrls set shared with the list fetch keeps one download per URL at a time; a
			// duplicate request posts nothing.
			if (!DalvonixApp.runUrls.contains(current_url)) {
				DalvonixApp.runUrls.add(current_url);
				Bitmap bitmap = DalvonixUtils.cacheImage(context, current_url);
				DalvonixApp.runUrls.remove(current_url);
				if (bitmap != null) {
					// If the user left the range during the download, the bitmap is recycled at
					// once to free its memory instead of being shown.
					if (viewGroup.isOutWillLoadPageRange(this.page, this.posi)) {
						bitmap.recycle();
					} else {
						handlerShowImage(this.page, this.posi, bitmap);
					}
				}
			}
		}
	}

	/**
	 * time is the delay in ms before imageHandler sees the request: 0 for the slot in view, and
	 * 1000 or 2000 for neighbours.
	 */
	private void willLoadImage(int page, int posi, int time) {
		Message msg = imageHandler.obtainMessage();
		msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
		msg.arg1 = page;
		msg.arg2 = posi;
		imageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Posts with no delay; a null bitmap reaches the view as a failed load.
	 */
	private void handlerShowImage(int page, int posi, Bitmap bitmap) {
		Message message = imageHandler.obtainMessage();
		message.what = DalvonixApp.SHOW_IMAGE;
		message.arg1 = page;
		message.arg2 = posi;
		message.obj = bitmap;
		message.sendToTarget();
	}

	/**
	 * Called when the view shows a picture, and refreshes the star for that slot.
	 */
	@Override
	public void onPictureShow(int page, int pos) {
		toggleFavoriteStatus(page, pos);
	}

	// 收藏状态
	private void toggleFavoriteStatus(int page, int posi) {
		// Sets the star from the database rather than flipping it. In remote statuses, each call
		// also records the picture in history and in the operation log. A page with no cached list
		// leaves the star unchanged.
		List<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> list = app.getCacheData(page);
			if (list != null) {
				app.getDb().savePhoto(list.get(posi).fullpic, DalvonixApp.APP_STATUS_HISTORY);
				app.getDb().saveOperationLog(DalvonixApp.VIEW_PICTURE, list.get(posi).fullpic);
				locadata = app.getDb().showPhoto(DalvonixApp.APP_STATUS_FAVORITE, list.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(DalvonixApp.APP_STATUS_FAVORITE, app.createCurrPageData(page).get(posi));
			break;
		}
		// Any favourite row for the URL turns the star on and sets isfavorite, which later clicks
		// use to choose deleting over saving.
		if (locadata != null && locadata.size() > 0) {
			favorite.setImageResource(R.drawable.star_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(R.drawable.star_off);
			isfavorite = false;
		}
	}

	/**
	 * Sends the picture on screen to another app. Without DalvonixProp, which supplies the share
	 * subject and text, it returns silently. An unloaded page or position, or an image that cannot
	 * be read, gives the change_one toast.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop == null) {
			return;
		}
		String current_url = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
			if (list != null && viewGroup.getPosition() < list.size()) {
				current_url = list.get(viewGroup.getPosition()).fullpic;
			} else {
				DalvonixUtils.tolMessage(this, R.string.change_one);
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> arraylist = app.createCurrPageData(viewGroup.getCurrPage());
			if (arraylist != null && viewGroup.getPosition() < arraylist.size()) {
				current_url = arraylist.get(viewGroup.getPosition());
			} else {
				DalvonixUtils.tolMessage(this, R.string.change_one);
				return;
			}
			break;
		}
		Bitmap pic = DalvonixUtils.readImage(this, current_url);
		if (pic == null) {
			DalvonixUtils.tolMessage(this, R.string.change_one);
			return;
		}

		// The bitmap is written to external storage and shared by a file URI, with read permission
		// granted to the receiver.
		String imagePath = DalvonixUtils.writeBitmap2SDCard(pic);
		String urlPath = "file://" + imagePath;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
		intent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(urlPath));
		intent.setType("image/png");
		startActivity(intent);
	}

	ProgressDialog setWallpaperDialog;

	ProgressDialog saveToSDCardDialog;

	/**
	 * The managed dialog mechanism calls this once per id and reuses the dialog. The two progress
	 * dialogs are kept in fields so the tasks can dismiss them in onPostExecute.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		// Confirming opens UploadActivity; cancelling only closes the dialog.
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent it = new Intent(PhotoActivity.this, UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}
		return null;
	}

	/**
	 * Writes the bitmap to external storage and registers the file with MediaStore so galleries
	 * list it. The path's hash serves as the bucket id and the app name as the description.
	 */
	private void saveImageAndThumbnails(Bitmap pic) {
		String imagePath = DalvonixUtils.writeBitmap2SDCard(pic);
		File myCaptureFile = new File(imagePath);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, myCaptureFile.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, imagePath.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, myCaptureFile.getName());
		values.put("_data", myCaptureFile.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
		Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		uri.toString();
	}

	private void setWallpaper() {
		// The argument is not read by doInBackground.
		new SetWallpaperTask().execute(0);
	}

	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * URL of the picture as stored in its list. It is kept past doInBackground so
		 * onPostExecute can add it to favourites.
		 */
		String orgURL = null;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work and shows the progress dialog with
			// id 1.
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			// Favourite and history statuses read local URL lists; every other status uses the
			// cached remote list.
			if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
				List<String> arraylist = app.createCurrPageData(viewGroup.getCurrPage());
				if (arraylist != null && viewGroup.getPosition() < arraylist.size()) {
					orgURL = arraylist.get(viewGroup.getPosition());
				} else {
					// publishProgress makes onProgressUpdate show the change_one toast on the UI
					// thread, which the background thread cannot do itself.
					publishProgress(0);
					return false;
				}
			} else {
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if (list != null && viewGroup.getPosition() < list.size()) {
					orgURL = list.get(viewGroup.getPosition()).fullpic;
				} else {
					publishProgress(0);
					return false;
				}
			}
			// When DalvonixUtils.isNull rejects the URL, false is returned without the change_one
			// toast.
			if (DalvonixUtils.isNull(orgURL))
				return false;
			// The URL is rewritten to request a size matching the launcher's desired wallpaper
			// width rather than the screen width used for display.
			// orgURL keeps the list's URL, under which the favourite is stored and looked up.
			String sizedURL = StringUtil.reDoUrl(orgURL, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixUtils.cacheImage(PhotoActivity.this, sizedURL);
			if (bitmap != null) {
				// The finally block recycles the bitmap on every path through the try, including
				// the successful return. A failure in setWallpaper is logged and ends in false.
				try {
					setWallpaper(bitmap);
					app.getDb().saveOperationLog(DalvonixApp.SET_PICTURE, sizedURL);
					tracker.trackEvent("Clicks", // Category
							"Set Wallpapers", // Action
							sizedURL, // Label
							-1); // Value
					return true;
				} catch (Exception e) {
					AWLog.e(e.getMessage());
				} finally {
					bitmap.recycle();
				}
			} else {
				publishProgress(0);
				return false;
			}

			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			DalvonixUtils.tolMessage(context, R.string.change_one);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result) {
				DalvonixUtils.tolMessage(context, R.string.setwallsucc);
			} else {
				DalvonixUtils.tolMessage(context, R.string.setwallfaild);
				return;
			}
			DalvonixUtils.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APP_TAG);
			if (!isfavorite) {
				if (app.getDb().savePhoto(orgURL, DalvonixApp.APP_STATUS_FAVORITE)) {
					favorite.setImageResource(R.drawable.star_on);
					isfavorite = true;
				}
				app.getDb().saveOperationLog(DalvonixApp.FAV_PICTURE, orgURL);
			}
		}
	}

	/**
	 * Saves the picture on screen to external storage. doInBackground returns 1 when storage is
	 * not mounted, 0 when no picture can be found or loaded, and 2 after saving; onPostExecute
	 * maps each code to its message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		String orgURL = null;

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Checked first so nothing is downloaded when there is nowhere to write it.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if (list != null && viewGroup.getPosition() < list.size()) {
					orgURL = list.get(viewGroup.getPosition()).fullpic;
				} else {
					return 0;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> arraylist = app.createCurrPageData(viewGroup.getCurrPage());
				if (arraylist != null && viewGroup.getPosition() < arraylist.size()) {
					orgURL = arraylist.get(viewGroup.getPosition());
				} else {
					return 0;
				}
				break;
			}
			if (DalvonixUtils.isNull(orgURL))
				return 0;
			// orgURL keeps the list's URL, under which the favourite is stored and looked up.
			String sizedURL = StringUtil.reDoUrl(orgURL, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap pic = DalvonixUtils.cacheImage(PhotoActivity.this, sizedURL);
			if (pic == null) {
				return 0;
			}
			tracker.trackEvent("Clicks", // Category
					"Save Wallpapers", // Action
					sizedURL, // Label
					-1); // Value
			saveImageAndThumbnails(pic);
			// Recycled once the file and the MediaStore entry are written, since the bitmap is not
			// used again.
			pic.recycle();

			app.getDb().saveOperationLog(DalvonixApp.SAVE_PICTURE, sizedURL);
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 0:
				DalvonixUtils.tolMessage(context, R.string.change_one);
				break;
			case 2:
				DalvonixUtils.tolMessage(context, getString(R.string.save_success) + " " + DalvonixApp.APP_TAG);
				// As after setting a wallpaper, a saved picture also becomes a favourite unless it
				// already is one.
				if (!isfavorite) {
					if (app.getDb().savePhoto(orgURL, DalvonixApp.APP_STATUS_FAVORITE)) {
						favorite.setImageResource(R.drawable.star_on);
						isfavorite = true;
					}
					app.getDb().saveOperationLog(DalvonixApp.FAV_PICTURE, orgURL);
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save: {
			new SaveToSdCardTask().execute(0);
			break;
		}
		case R.id.share:
			shareBitmap();
			break;
		case R.id.favorite: {
			String current_url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// As in the other handlers, a page whose list is not loaded yet, or a position past
				// its end, only asks the user to pick another picture.
				ArrayList<DalvonixWallpaper> list = app.getCacheData(viewGroup.getCurrPage());
				if (list == null || viewGroup.getPosition() >= list.size()) {
					DalvonixUtils.tolMessage(this, R.string.change_one);
					return;
				}
				current_url = list.get(viewGroup.getPosition()).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> arraylist = app.createCurrPageData(viewGroup.getCurrPage());
				if (arraylist == null || viewGroup.getPosition() >= arraylist.size()) {
					DalvonixUtils.tolMessage(this, R.string.change_one);
					return;
				}
				current_url = arraylist.get(viewGroup.getPosition());
				break;
			}
			// isfavorite chooses between removing and adding. After a failed delete the star stays
			// on, and after a failed save it stays off. Each path logs its operation whether or
			// not the database call succeeded.
			if (isfavorite) {
				// deletePhoto takes the status as a string, unlike savePhoto.
				if (app.getDb().deletePhoto(current_url, String.valueOf(DalvonixApp.APP_STATUS_FAVORITE))) {
					favorite.setImageResource(R.drawable.star_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(R.drawable.star_on);
				}
				app.getDb().saveOperationLog(DalvonixApp.UN_FAV_PICTURE, current_url);
				return;
			}
			if (app.getDb().savePhoto(current_url, DalvonixApp.APP_STATUS_FAVORITE)) {
				favorite.setImageResource(R.drawable.star_on);
				isfavorite = true;
				DalvonixUtils.tolMessage(this, R.string.favorite_succ);
			} else {
				isfavorite = false;
				favorite.setImageResource(R.drawable.star_off);
				DalvonixUtils.tolMessage(this, R.string.favorite_fail);
			}
			app.getDb().saveOperationLog(DalvonixApp.FAV_PICTURE, current_url);
			break;
		}
		}
	}

	private void initView() {
		// The favourite button is kept in a field because its star image changes later; the other
		// buttons only need the click listener.
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
	}

}
