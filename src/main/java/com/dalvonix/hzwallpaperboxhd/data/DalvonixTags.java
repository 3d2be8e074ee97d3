package com.dalvonix.hzwallpaperboxhd.data;

import android.graphics.Bitmap;

/**
 * One upload tag: its shown name, the value sent to the server, its cover and whether it is
 * chosen.
 */
public class DalvonixTags {
    private String tag;
    /**
     * The value is what the upload sends; the tag is only the shown name.
     */
    private String value;
    private String cover;
    /**
     * The check box in TagsAdapter is set from this flag on every bind.
     */
    private boolean check;
    /**
     * Null until the cover is downloaded.
     */
    private Bitmap bitmap;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
