/*
 * Settings screen with three actions for clearing stored data. Clearing the image cache starts a
 * background task straight away. Clearing history or favorites first opens a confirmation dialog,
 * built in onCreateDialog through the activity's managed-dialog mechanism. That dialog's OK button
 * deletes the matching photo rows through the application's database. Each action ends with a
 * short message to the user.
 */
package com.dalvonix.hzwallpaperboxhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.DalvonixUtils;

public class SettingActivity extends Activity implements View.OnClickListener {
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; the two values only need to
     * differ.
     */
    private static final int CLEAR_FAVORITE_RECORDS = 0;
    private static final int CLEAR_HISTORY_RECORDS = 1;
    Button auto_syn_fav;
    DalvonixApp myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingview);
        // The application context is cast to the app's own Application subclass, whose database
        // the confirmation dialogs use.
        this.myApp = (DalvonixApp) getApplicationContext();
        findViewById(R.id.clearhistoryrecords).setOnClickListener(this);
        findViewById(R.id.clearimagecache).setOnClickListener(this);
        findViewById(R.id.clearfavoriterecords).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearimagecache:
                // No confirmation here: files are deleted at once, off the main thread. The true
                // argument is never read by the task.
                new DeleteFileTask().execute(true);
                return;
            case R.id.clearhistoryrecords:
                // showDialog calls onCreateDialog only the first time for an id; later calls reuse
                // the same dialog.
                showDialog(CLEAR_HISTORY_RECORDS);
                return;
            case R.id.clearfavoriterecords:
                showDialog(CLEAR_FAVORITE_RECORDS);
                return;
            default:
                return;
        }
    }

    private void togAutoSynFavButton(boolean on) {
        int drawable = on ? R.drawable.btn_check_on : R.drawable.btn_check_off;
        this.auto_syn_fav.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for any id other than the two below, and that null is what gets returned.
        AlertDialog ad = null;
        switch (id) {
            case CLEAR_FAVORITE_RECORDS:
                ad = new AlertDialog.Builder(this).setTitle(R.string.deletefavoritetitle).setMessage(R.string.deletefavoriteDesc).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Photos are stored under the status of their list, so this removes only
                        // the Favorites rows.
                        SettingActivity.this.myApp.getDb().deletePhotoByType(String.valueOf(DalvonixApp.APP_STATUS_FAVORITE));
                        DalvonixUtils.tolMessage(SettingActivity.this, R.string.deletefavoritesucc);
                    }
                }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
                break;
            case CLEAR_HISTORY_RECORDS:
                ad = new AlertDialog.Builder(this).setTitle(R.string.deletehistorytitle).setMessage(R.string.deletehistoryDesc).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the History rows go; other stored photo types are untouched.
                        SettingActivity.this.myApp.getDb().deletePhotoByType(String.valueOf(DalvonixApp.APP_STATUS_HISTORY));
                        DalvonixUtils.tolMessage(SettingActivity.this, R.string.deletehistorysucc);
                    }
                }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
                break;
        }
        return ad;
    }

    /**
     * Deletes files from the activity's private file directory on a worker thread, then reports
     * back on the main thread.
     */
    class DeleteFileTask extends AsyncTask<Boolean, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            // fileList returns the bare names of the files in the app's private storage, not full
            // paths, which is what deleteFile expects.
            String[] files = SettingActivity.this.fileList();
            if (files != null && files.length > 0) {
                for (String filepath : files) {
                    AWLog.i(":" + filepath);
                    // category cache files are kept
                    if (!filepath.startsWith("cate_")) {
                        SettingActivity.this.deleteFile(filepath);
                    }
                }
            }
            // The result is always true, so the success message shows even when there was nothing
            // to delete.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Toast.makeText(SettingActivity.this, R.string.deletefilesucc, Toast.LENGTH_LONG).show();
        }
    }
}
