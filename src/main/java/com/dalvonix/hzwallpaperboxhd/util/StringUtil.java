/*
 * Replaces the second-to-last path segment of a URL containing "ggpht" with newSize; other URLs
 * come back unchanged.
 */
package com.dalvonix.hzwallpaperboxhd.util;

public class StringUtil {
	
	
	public static String reDoUrl(String url,String newSize){
		if(!url.contains("ggpht")){
			return url;
		}
		// Example: ".../a/s512/x.jpg" with "s1600" becomes ".../a/s1600/x.jpg".
		String t = url.substring(0, url.lastIndexOf("/"));
		t = t.substring(0, t.lastIndexOf("/")+1);
		String end = url.substring(url.lastIndexOf("/"),url.length());
		StringBuffer origUrl = new StringBuffer(t);
		origUrl.append(newSize);
		origUrl.append(end);
		return origUrl.toString();
	}

}
