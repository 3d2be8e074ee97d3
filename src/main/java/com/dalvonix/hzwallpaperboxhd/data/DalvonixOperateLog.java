package com.dalvonix.hzwallpaperboxhd.data;

/**
 * One stored user action. toString gives the record as it is posted: one line, fields split by
 * tabs.
 */
public class DalvonixOperateLog {
    private String id;
    private String action;
    private String timestamp;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // The id is not part of the posted line. A tab or newline inside a field would split the
        // record, e.g. "ViewPicture\t<time>\t<url>\n".
        return action + "\t" + timestamp + "\t" + url + "\n";
    }
}
