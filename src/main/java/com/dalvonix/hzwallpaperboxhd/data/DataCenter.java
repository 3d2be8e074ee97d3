/*
 * Fetches remote data for the app: GetImageList pull-parses an XML feed into wallpaper entries
 * with rewritten image addresses, and LoadPageCount reads a page count from a short text reply.
 * Both fetch through DalvonixUtils; GetImageList returns null on any handled fetch or parse
 * failure.
 */
package com.dalvonix.hzwallpaperboxhd.data;

import android.util.Xml;

import com.dalvonix.hzwallpaperboxhd.DalvonixApp;
import com.dalvonix.hzwallpaperboxhd.util.StringUtil;
import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.DalvonixUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataCenter {

    /**
     * Returns one entry per picture element, in document order; null when no stream comes back or
     * on a malformed URL, XML or read error, and an empty list for a feed with no pictures.
     */
    public static ArrayList<DalvonixWallpaper> GetImageList(String url) {
        InputStream is = null;
        try {
            ArrayList<DalvonixWallpaper> beans = null;
            DalvonixWallpaper bean = null;
            is = DalvonixUtils.httpGetIS(url);
            if (is == null) {
                return null;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (true) {
                if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    beans = new ArrayList<DalvonixWallpaper>();
                    break;
                case XmlPullParser.START_TAG:
                    // Child tags are read only inside a picture element; a thumbnail or fullpic
                    // outside one is skipped because bean is null.
                    if ("picture".equals(parser.getName())) {
                        bean = new DalvonixWallpaper();
                    }
                    if (bean != null) {
                        if ("thumbnail".equals(parser.getName())) {
                            // nextText moves the parser to the element's end tag, so the following
                            // next() continues after it.
                            String imgsrc = parser.nextText();
                            // Thumbnails are requested with "s160-c" and full pictures with "s"
                            // plus DalvonixApp.IMAGE_WIDTH, both through StringUtil.reDoUrl.
                            bean.thumbnail = StringUtil.reDoUrl(imgsrc, "s160-c");
                        } else if ("fullpic".equals(parser.getName())) {
                            String imgsrc = parser.nextText();
                            bean.fullpic = StringUtil.reDoUrl(imgsrc, "s" + DalvonixApp.IMAGE_WIDTH);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("picture".equals(parser.getName())) {
                        beans.add(bean);
                        bean = null;
                    }
                    break;
                }
                eventType = parser.next();
            }
            return beans;
        } catch (MalformedURLException e) {
            return null;
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The answer's stream is closed on every path, so its connection is released.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static int LoadPageCount(String create_page_count_url) {
        String result = DalvonixUtils.httpGetString(create_page_count_url);
        AWLog.i("result:" + result);
        // Only replies under ten characters are parsed, so any all-digit reply fits in an int;
        // e.g. "12" gives 12, while null or a longer reply gives 0.
        if (result != null && result.length() < 10) {
            return Integer.parseInt(result);
        }
        return 0;
    }

}
