/*
 * Runs on a background thread over the nested lists in DalvonixApp.CATEGORY_CHILD. For each
 * category it loads the cover through DalvonixUtils.cacheCategoryImage and stores the bitmap on
 * the category object itself. Each successful load publishes progress 0, so an onProgressUpdate
 * override can redraw. The value carries no index or count.
 */
package com.dalvonix.hzwallpaperboxhd.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dalvonix.hzwallpaperboxhd.DalvonixApp;
import com.dalvonix.hzwallpaperboxhd.data.DalvonixCategory;
import com.dalvonix.lib.DalvonixUtils;

import java.util.ArrayList;

/**
 * Fills in cover bitmaps for every category in DalvonixApp.CATEGORY_CHILD, publishing progress
 * after each one that loads.
 */
public class LoadCategoryImageTask extends AsyncTask<String, Integer, String> {

	private static final String FAVORITES = "Favorites";
	private static final String HISTORY = "History";
	
	private Context context;

	public LoadCategoryImageTask(Context context) {
		this.context = context;
		
		
	}

	@Override
	protected String doInBackground(String... params) {

		// Indexes the shared static list directly, so it expects no other thread to resize it
		// while the task runs.
		for(int i=0;i<DalvonixApp.CATEGORY_CHILD.size();i++) {
			ArrayList<DalvonixCategory> acs = DalvonixApp.CATEGORY_CHILD.get(i);
			for(int j=0;j<acs.size();j++) {
				DalvonixCategory ac = acs.get(j);
				//进来需要过滤一些特殊的如favorites & history
				if(FAVORITES.equals(ac.getDescription()) 
						|| HISTORY.equals(ac.getDescription())) {
					// Categories whose description is exactly Favorites or History get no cover
					// load, and their bitmap is left as it was.
					continue;
				}
					
				String url = ac.getCover();
				Bitmap bitmap = DalvonixUtils.cacheCategoryImage(context, url);
						
				// A null result publishes nothing and leaves the category's earlier bitmap in
				// place.
				if(bitmap!=null) {
					ac.setBitmap(bitmap);
					publishProgress(0);
				}
			}
		}

		return null;
	}

}
