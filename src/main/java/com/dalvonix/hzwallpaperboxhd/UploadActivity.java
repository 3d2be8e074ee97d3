/*
 * Lets the user pick a picture, check its size and aspect ratio, choose up to three tags from a
 * list fetched from the server, and send the picture with an email address, description and source
 * to an upload endpoint. onCreate opens the picker and starts TagsTask at once, so both run side
 * by side. onActivityResult keeps an accepted picture in bm, the tag dialog writes tag_text, and
 * onClick validates both before UploadTask posts them in the background. The tags list is shared
 * by the dialog's adapter and TagsTask, which refills it on the UI thread.
 */
package com.dalvonix.hzwallpaperboxhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.hzwallpaperboxhd.adapter.TagsAdapter;
import com.dalvonix.hzwallpaperboxhd.data.DalvonixTags;
import com.dalvonix.hzwallpaperboxhd.util.HttpUtils;
import com.dalvonix.hzwallpaperboxhd.util.Regex;
import com.dalvonix.hzwallpaperboxhd.util.StringUtil;
import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.DalvonixUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements View.OnClickListener {
    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog, and the activity reuses
     * that dialog on later calls with the same id.
     */
    private final int CHOOSE_PIC = 1;
    private final int SHOW_TAGS = 2;
    private final int UPLOAD_PIC = 3;
    public static final int ACTIVITY_GET_IMAGE = 0; // 选择图片的请求码
    /**
     * Despite the name, this type filter lets the picker offer any image type.
     */
    public static final String MIME_TYPE_IMAGE_JPEG = "image/*";
    /**
     * Holds the picked picture only after it passed the checks in onActivityResult, and is null
     * otherwise, which makes the upload button reopen the picker. UploadTask reads it from its
     * background thread.
     */
    Bitmap bm = null;
    ProgressDialog uploadDialog;
    AutoCompleteTextView email;
    EditText upload_desc, upload_source_url;
    DalvonixApp app;
    /**
     * The same list instance is given to tagsAdapter and refilled by TagsTask, so the dialog sees
     * new entries after notifyDataSetChanged.
     */
    ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
    TagsAdapter tagsAdapter;
    TextView upload_tags;
    /**
     * Semicolon-terminated tag values, set when the tag dialog is confirmed; it stays empty until
     * then, and empty blocks the upload.
     */
    String tag_text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        app = (DalvonixApp) getApplication();
        app.loadUser();
        findViewById(R.id.dirctory).setOnClickListener(this);
        findViewById(R.id.upload_pic).setOnClickListener(this);
        email = (AutoCompleteTextView) findViewById(R.id.email);
        upload_desc = (EditText) findViewById(R.id.upload_desc);
        upload_source_url = (EditText) findViewById(R.id.upload_source_url);
        upload_tags = (TextView) findViewById(R.id.upload_tags);
        upload_tags.setOnClickListener(this);
        // Address suggestions come from DalvonixApp.upload_users; after each upload the typed
        // address goes to app.updateUser.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, DalvonixApp.upload_users);
        email.setAdapter(adapter);
        email.setText("");
        tagsAdapter = new TagsAdapter(this, tags);
        // Picker and tag download start together, so the tag list may still be loading when the
        // user first opens the tag dialog.
        openAlbum();
        new TagsTask().execute("");
    }

    private void openAlbum() {
        Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
        getImage.addCategory(Intent.CATEGORY_OPENABLE);
        getImage.setType(MIME_TYPE_IMAGE_JPEG);
        startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alert = null;
        switch (id) {
        case CHOOSE_PIC:
            // The positive button, labelled as cancel, closes the activity; the negative one,
            // labelled ok, reopens the picker to choose another picture.
            alert = new AlertDialog.Builder(this).setMessage(R.string.pic_size_error).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAlbum();
                }
            }).create();
            break;
        case SHOW_TAGS:
            // No item starts selected (-1), and each tap toggles that tag's check flag instead of
            // selecting a single item.
            alert = new AlertDialog.Builder(this).setTitle(R.string.tags_title).setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DalvonixTags at = tags.get(which);
                    if (!at.isCheck()) {
                        int count = 0;
                        for (DalvonixTags aTags : tags) {
                            if (aTags.isCheck()) {
                                count++;
                            }
                        }
                        // At most three tags can be checked: with three already checked, tapping a
                        // fourth shows a message and leaves it unchecked. Unchecking is never
                        // limited.
                        if (count >= 3) {
                            DalvonixUtils.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
                            return;
                        }
                        at.setCheck(true);
                        tagsAdapter.notifyDataSetChanged();
                        return;
                    }
                    at.setCheck(false);
                    tagsAdapter.notifyDataSetChanged();
                }
            }).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                // Cancel only closes the dialog; check flags already toggled stay set, while
                // tag_text and the label keep their earlier values.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Builds both strings in list order, each entry followed by its separator;
                    // e.g. two checked tags with values 3 and 7 give tag_text "3;7;". With none
                    // checked both stay empty, and the upload is refused.
                    StringBuffer sendText = new StringBuffer();
                    StringBuffer showText = new StringBuffer();
                    for (int i = 0; i < tags.size(); i++) {
                        DalvonixTags aTags = tags.get(i);
                        if (aTags.isCheck()) {
                            sendText.append(aTags.getValue());
                            sendText.append(";");
                            showText.append(aTags.getTag());
                            showText.append(",");
                        }
                    }
                    tag_text = sendText.toString();
                    upload_tags.setText(showText.toString());
                }
            }).create();
            break;
        case UPLOAD_PIC:
            // Kept in uploadDialog so UploadTask can dismiss it; cancelling it with back only
            // closes the dialog, not UploadTask.
            uploadDialog = new ProgressDialog(this);
            uploadDialog.setMessage(getString(R.string.uploading));
            uploadDialog.setIndeterminate(true);
            uploadDialog.setCancelable(true);
            alert = uploadDialog;
            break;
        default:
            break;
        }
        return alert;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns another result code and changes nothing, leaving any earlier
        // picture in bm.
        if (resultCode == RESULT_OK) {
            ContentResolver resolver = getContentResolver();
            if (requestCode == ACTIVITY_GET_IMAGE) {
                try {

                    Uri originalUri = data.getData(); // 获得图片的uri
                    InputStream imageStream = resolver.openInputStream(originalUri);
                    // The whole image is decoded at full size because its pixel dimensions are
                    // checked below.
                    bm = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    // A file that is no picture is refused like one of the wrong size.
                    if (bm == null) {
                        showDialog(CHOOSE_PIC);
                        return;
                    }
                    // 图片过小或比例不在支持范围内时弹出提示
                    float h = bm.getHeight();
                    float w = bm.getWidth();
                    // A picture is too small only when both sides fall short; e.g. 600x900 passes
                    // here because its height is at least 480.
                    if (w < 640 && h < 480) {
                        // Recycling and clearing bm means a refused picture can't be uploaded; the
                        // dialog lets the user choose again or leave.
                        bm.recycle();
                        bm = null;
                        showDialog(CHOOSE_PIC);
                    } else {
                        float wh = w / h;
                        // Ratios are compared exactly as floats against a fixed set; e.g. 1024x768
                        // gives 1.3333334, equal to 4/3f, and is shown, while 1920x1080 gives
                        // 1.7777778 and is refused.
                        if (wh == 4 / 3f || wh == 6 / 5f || wh == 1.1241218F || wh == 3 / 2f || wh == 2 / 3f) {
                            ((ImageView) findViewById(R.id.img1)).setImageBitmap(bm); // 显示图片
                        } else {
                            bm.recycle();
                            bm = null;
                            showDialog(CHOOSE_PIC);
                        }
                    }
                } catch (IOException e) {
                    // Read failures end in the same choose-again dialog as a refused picture.
                    System.out.println(e.getMessage());
                    showDialog(CHOOSE_PIC);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dirctory:
            openAlbum();
            break;
        case R.id.upload_pic:
            // Checks run in order: empty email, no tags, email format, then a missing picture,
            // which reopens the picker instead of showing a message.
            String emailtext = email.getText().toString();
            if (DalvonixUtils.isNull(emailtext)) {
                DalvonixUtils.tolMessage(this, R.string.email_error);
                return;
            }
            if (DalvonixUtils.isNull(tag_text)) {
                DalvonixUtils.tolMessage(this, R.string.tags_error);
                return;
            }
            if (!Regex.checkEmail(emailtext, 5)) {
                DalvonixUtils.tolMessage(this, R.string.email_error);
                return;
            }
            if (bm == null) {
                openAlbum();
                return;
            }
            String description = upload_desc.getText().toString();
            String source = upload_source_url.getText().toString();
            // The argument order (email, description, source, tags) must match the params indexes
            // read in doInBackground.
            new UploadTask().execute(emailtext, description, source, tag_text);
            break;
        case R.id.upload_tags:
            showDialog(SHOW_TAGS);
            break;
        default:
            break;
        }

    }

    /**
     * Shows the progress dialog, sends bm and the four strings through HttpUtils.uploadImage off
     * the UI thread, then reports the server's reply.
     */
    class UploadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            showDialog(UPLOAD_PIC);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = "http://pics.wallpaper-service.example/uploadimg2.php";
            // params[0] to params[3] are email, description, source and tag_text as passed from
            // onClick, and bm is read here at send time.
            return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], bm);
        }

        @Override
        protected void onPostExecute(String result) {
            // The address is handed to updateUser whether or not the upload succeeded.
            getUploadsUsers();
            if (uploadDialog != null && uploadDialog.isShowing()) {
                uploadDialog.dismiss();
            }
            // A reply for which DalvonixUtils.isNull holds counts as failure; any other reply text
            // is shown to the user as received.
            if (DalvonixUtils.isNull(result)) {
                DalvonixUtils.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
            } else {
                AWLog.i(result);
                new AlertDialog.Builder(UploadActivity.this).setMessage(result).show();
            }
        }

        private void getUploadsUsers() {
            // Reads the email field's current text, which matches what was sent unless it was
            // edited during the upload.
            app.updateUser(email.getText().toString());
        }

    }

    /**
     * Downloads the tag list, parses it, publishes it to the UI, then fetches a small cover icon
     * for each tag and republishes after each icon that loads.
     */
    private class TagsTask extends AsyncTask<String, Integer, Integer> {
        // Filled on the background thread; onProgressUpdate copies it into the adapter's list on
        // the UI thread.
        ArrayList<DalvonixTags> loaded = new ArrayList<DalvonixTags>();

        @Override
        protected Integer doInBackground(String... params) {
            String url = "http://pics.wallpaper-service.example/tags";
            String result = DalvonixUtils.httpGetString(url);
            AWLog.i("tags result:" + result);
            // A null or empty reply publishes nothing, so the tag dialog stays empty.
            if (result != null && !result.equals("")) {
                try {
                    JSONArray ja = new JSONArray(result);
                    for (int i = 0; i < ja.length(); i++) {
                        DalvonixTags dalvonixTags = new DalvonixTags();
                        JSONObject jb = ja.getJSONObject(i);
                        dalvonixTags.setTag(jb.getString("tag"));
                        dalvonixTags.setValue(jb.getString("value"));
                        dalvonixTags.setCover(jb.getString("cover"));
                        loaded.add(dalvonixTags);
                    }
                    // Names appear before any icon loads; each later publishProgress(1) redraws
                    // the list with one more icon.
                    publishProgress(0);
                    for (DalvonixTags aTags : loaded) {
                        // The cover address is rewritten with "s48" by StringUtil.reDoUrl; a tag
                        // whose icon comes back null keeps no bitmap and triggers no update.
                        Bitmap bitmap = DalvonixUtils.cacheCategoryImage(UploadActivity.this, StringUtil.reDoUrl(aTags.getCover(), "s48"));
                        if (bitmap != null) {
                            aTags.setBitmap(bitmap);
                            publishProgress(1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On bad JSON, the tags parsed before the error are still shown.
                    publishProgress(0);
                }
            }
            // The result is unused; the UI is driven only by progress updates.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Refills with the same objects held in loaded, so check flags the user set survive
            // each refresh; the progress value itself is ignored.
            tags.clear();
            tags.addAll(loaded);
            AWLog.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>tags:" + tags.size());
            tagsAdapter.notifyDataSetChanged();
        }

    }
}
