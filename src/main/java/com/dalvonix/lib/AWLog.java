package com.dalvonix.lib;

import android.util.Log;

/**
 * 封装后的Android的Log类，用来控制Log的打印。
 * AWlog封装了不同等级的log,不在debug模式
 * 直接不打印log
 * 
 */
public class AWLog {
	/**
	 * Every level checks this flag first, so when it is false nothing reaches the system log. It
	 * starts true, and its setter is private, so only this class can change it.
	 */
	private static boolean isDebug=true;
	
	private static final String tag="dalvonix";
	public static boolean isDebug() {
		return isDebug;
	}
	private static void setDebug(boolean isDebug) {
		AWLog.isDebug = isDebug;
	}
	/**
	 * The Log.v
	 * @param msg
	 */
	public static void v(String msg){
		if(isDebug){
			Log.v(tag,msg);
		}
	}
	public static void i(String msg){
		if(isDebug){
			// Each level except v puts a short level prefix before the message, all under the one
			// tag.
			Log.i(tag,"i:"+msg);
		}
	}
	/**
	 * The warn log
	 * @param msg
	 */
	public static void w(String msg){
		if(isDebug){
			Log.w(tag,"w:"+msg);
		}
	}
	
	/**
	 * The error log
	 * @param msg
	 */
	public static void e(String msg){
		if(isDebug){
			Log.e(tag,"err:"+msg);
		}
	}
	
	/**
	 * The debug log
	 * @param msg
	 */
	public static void d(String msg){
		if(isDebug){
			Log.d(tag, "d:"+msg);
		}
	}
}
