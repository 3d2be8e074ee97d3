/*
 * Screen where the user picks a category, backed by the static lists DalvonixApp.CATEGORY_TAG
 * (group names) and CATEGORY_CHILD (the categories in each group), which outlive this activity. A
 * gallery of group names and an expandable list of groups both read those lists. If at most one
 * name is present, a background load from the category URL fills them, then a second task loads
 * category images and refreshes the list as they arrive. Choosing a child returns a "status" extra
 * to the caller and finishes: Favorites or History by the child's description, otherwise a
 * category whose source URL is stored on the app and logged to the database.
 */
package com.dalvonix.hzwallpaperboxhd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ProgressBar;

import com.dalvonix.hzwallpaperboxhd.adapter.MyAdapter;
import com.dalvonix.hzwallpaperboxhd.adapter.MyGalleryAdapter;
import com.dalvonix.hzwallpaperboxhd.data.DalvonixCategory;
import com.dalvonix.hzwallpaperboxhd.task.LoadCategoryImageTask;
import com.dalvonix.hzwallpaperboxhd.task.LoadCategorysTask;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

public class TagsActivity extends Activity implements AdapterView.OnItemSelectedListener, ExpandableListView.OnChildClickListener, View.OnClickListener {
    /**
     * Compared with each child's description to pick out the two built-in entries from real
     * categories.
     */
    private static final String FAVORITES = "Favorites";
    private static final String HISTORY = "History";
    private DalvonixApp app;
    private Gallery categallery;
    private ProgressBar load;
    private ExpandableListView taglist;
    MyAdapter eAdapter;
    MyGalleryAdapter gAdapter;
    GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tracker = GoogleAnalyticsTracker.getInstance();
        this.app = (DalvonixApp) getApplication();
        setContentView(R.layout.tags);
        findViewById(R.id.btn_home).setOnClickListener(this);
        this.taglist = (ExpandableListView) findViewById(R.id.catelist);
        this.categallery = (Gallery) findViewById(R.id.categallery);
        this.gAdapter = new MyGalleryAdapter(this, DalvonixApp.CATEGORY_TAG);
        this.eAdapter = new MyAdapter(this, DalvonixApp.CATEGORY_TAG, DalvonixApp.CATEGORY_CHILD);
        this.taglist.setAdapter(this.eAdapter);
        this.categallery.setAdapter(this.gAdapter);
        this.categallery.setOnItemSelectedListener(this);
        this.taglist.setOnChildClickListener(this);
        // Expands every group already present so children show without tapping; groups added by
        // the load are expanded again afterwards.
        for (int i = 0; i < DalvonixApp.CATEGORY_TAG.size(); i++) {
            this.taglist.expandGroup(i);
        }
        this.load = (ProgressBar) findViewById(R.id.load);
        // The lists are static, so a later visit reuses what an earlier load added. Example: with
        // one name present the load runs; with three, the gallery is shown and nothing is fetched.
        if (DalvonixApp.CATEGORY_TAG.size() <= 1) {
            new MyLoadCategorysTask().execute(getString(R.string.category_url));
        } else {
            this.categallery.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both adapters read CATEGORY_TAG, so a gallery position is also a group position in the
        // list. When view is null, nothing is highlighted and the list stays where it is.
        if (view != null) {
            view.setBackgroundResource(R.drawable.btn_all_radius_nor);
            this.taglist.setSelectedGroup(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // groupPosition and childPosition index straight into CATEGORY_CHILD, the same lists the
        // expandable adapter shows.
        DalvonixCategory ac = DalvonixApp.CATEGORY_CHILD.get(groupPosition).get(childPosition);
        if (FAVORITES.equals(ac.getDescription())) {
            this.tracker.trackPageView("/viewFavorites");
            Intent data = new Intent();
            data.putExtra("status", DalvonixApp.APP_STATUS_FAVORITE);
            // The caller reads "status" to choose what to show.
            setResult(RESULT_OK, data);
            finish();
        } else if (HISTORY.equals(ac.getDescription())) {
            this.tracker.trackPageView("/viewHistorys");
            Intent data = new Intent();
            data.putExtra("status", DalvonixApp.APP_STATUS_HISTORY);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // The URL is stored on the app first, and the log entry reads it back from there.
            this.app.setCurrUrl(ac.getSourceurl());
            this.app.getDb().saveOperationLog(DalvonixApp.VIEW_CATEGORY, this.app.getCurrUrl());
            Intent data = new Intent();
            data.putExtra("status", DalvonixApp.APP_STATUS_CATEGORY);
            setResult(RESULT_OK, data);
            finish();
        }
        // Returning false leaves the click unconsumed; the activity is already finishing.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_home:
                finish();
                return;
            default:
                return;
        }
    }

    class MyLoadCategoryImageTask extends LoadCategoryImageTask {
        public MyLoadCategoryImageTask() {
            super(TagsActivity.this);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Each progress step from the image task redraws the list so newly loaded images
            // appear.
            TagsActivity.this.eAdapter.notifyDataSetChanged();
        }
    }

    class MyLoadCategorysTask extends LoadCategorysTask {
        public MyLoadCategorysTask() {
            super(TagsActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TagsActivity.this.load.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(ArrayList<String>... values) {
            // New group names are appended to the shared list. The gallery becomes visible only
            // once it holds more than two, e.g. one existing name plus two loaded gives three.
            DalvonixApp.CATEGORY_TAG.addAll(values[0]);
            if (DalvonixApp.CATEGORY_TAG.size() > 2) {
                TagsActivity.this.categallery.setVisibility(View.VISIBLE);
            }
            TagsActivity.this.categallery.setSelection(0);
            TagsActivity.this.gAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(ArrayList<ArrayList<DalvonixCategory>> result) {
            super.onPostExecute(result);
            // The spinner is hidden whether or not the load returned data.
            TagsActivity.this.load.setVisibility(View.GONE);
            // On a null result the child lists stay as they were and no image load starts.
            if (result != null) {
                DalvonixApp.CATEGORY_CHILD.addAll(result);
                for (int i = 0; i < DalvonixApp.CATEGORY_TAG.size(); i++) {
                    TagsActivity.this.taglist.expandGroup(i);
                }
                // Images are loaded only after the categories they belong to are in place.
                new MyLoadCategoryImageTask().execute();
            }
        }
    }
}
