/*
 * Holds the thumbnail and full-size addresses parsed for one wallpaper.
 */
package com.dalvonix.hzwallpaperboxhd.data;

public class DalvonixWallpaper {
    public String thumbnail;
    public String fullpic;
}
