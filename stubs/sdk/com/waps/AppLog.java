/*
 * Stand-in for the WAPS ad SDK's log switch, which no package registry serves.
 */
package com.waps;

public class AppLog {
	static boolean logging;

	public static void enableLogging(boolean enable) {
		logging = enable;
	}
}
