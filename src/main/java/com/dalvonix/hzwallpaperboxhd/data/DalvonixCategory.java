/*
 * Mutable holder filled field by field through its setters, with no constructor arguments or
 * checks; every field starts null.
 */
package com.dalvonix.hzwallpaperboxhd.data;

import android.graphics.Bitmap;

/**
 * One category of the category list: its section, texts, cover picture and list URL.
 */
public class DalvonixCategory {
    private String title;
    private String description;
    /**
     * Categories sharing this value form one group of the list, in the order their section is
     * first seen.
     */
    private String section;
    private String query;
    private String provider;
    /**
     * The cover's address as text; the decoded picture is held separately in bitmap.
     */
    private String cover;
    private String sourceurl;
    private String channelid;
    /**
     * Decoded cover picture; it stays null until setBitmap runs, and MyAdapter shows a null here
     * as a row with no icon.
     */
    private Bitmap bitmap;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getSourceurl() {
        return sourceurl;
    }

    public void setSourceurl(String sourceurl) {
        this.sourceurl = sourceurl;
    }

    public void setChannelid(String channelid) {
        this.channelid = channelid;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
