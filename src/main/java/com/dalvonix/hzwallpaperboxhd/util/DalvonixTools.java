/*
 * Holds helpers for the UI: parallel tables of tip title and message string resources walked by a
 * chain of dialogs, a mapper from a touch point to one of four quadrants, and a bitmap decoder
 * that picks its sample size from the file's byte length.
 */
package com.dalvonix.hzwallpaperboxhd.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvonix.hzwallpaperboxhd.R;

import java.io.File;

public class DalvonixTools {

	/**
	 * Parallel to tips_message, twelve entries each; index i of one pairs with index i of the
	 * other.
	 */
	public static int[] tips_title = { R.string.tip_category_title, R.string.tip_search_title, R.string.tip_feedback_title, 
		R.string.tip_upload_picture_title, R.string.tip_quick_page_title, R.string.tip_view_big_picture_title,
		R.string.tip_change_page_title, R.string.tip_favorite_picture_title, R.string.tip_save_picture_title,
		R.string.tip_set_wallpaper_title, R.string.tip_share_picture_title, R.string.tip_clear_history_records_title};
	
	public static int[] tips_message = { R.string.tip_category_Message, R.string.tip_search_message, R.string.tip_feedback_message, 
		R.string.tip_upload_picture_message, R.string.tip_quick_page_message, R.string.tip_view_big_picture_message,
		R.string.tip_change_page_message, R.string.tip_favorite_picture_message, R.string.tip_save_picture_message,
		R.string.tip_set_wallpaper_message, R.string.tip_share_picture_message, R.string.tip_clear_history_records_message};
	
	public static int get4Position(float x, float y) {
		// Points with y below 70 give -1; otherwise x below 160 is the left column and y below 200
		// the top row, e.g. (200, 250) gives 3.
		return y < 70 ? -1 : (x < 160 ? (y < 200 ? 0 : 2) : (y < 200 ? 1 : 3));
	}
	public static Bitmap fitSizeImg(String filename) {
		BitmapFactory.Options opts = null;
		Bitmap resizeBmp = null;
		// A null or empty filename returns null without touching the file system.
		if (filename != null && filename.length() >= 1) {
			File file = new File(filename);
			opts = new BitmapFactory.Options();
			// Bigger files get a bigger sample size; e.g. a 409600-byte file falls in the 307200
			// to 819200 band and decodes with 6.
			if (file.length() < 20480) { // 0-20k
				opts.inSampleSize = 1;
			} else if (file.length() < 51200) { // 20-50k
				opts.inSampleSize = 2;
			} else if (file.length() < 307200) { // 50-300k
				opts.inSampleSize = 4;
			} else if (file.length() < 819200) { // 300-800k
				opts.inSampleSize = 6;
			} else if (file.length() < 1048576) { // 800-1024k
				opts.inSampleSize = 8;
			} else {
				opts.inSampleSize = 10;
			}
			resizeBmp = BitmapFactory.decodeFile(file.getPath(), opts);
		}
		return resizeBmp;
	}
	
	/**
	 * index must lie from 0 to 11; each previous or next click opens a fresh dialog for the
	 * neighbouring tip, and those buttons do nothing at the first and last tip.
	 */
	public static void showTip(Context context,final int index) {
		new AlertDialog.Builder(context)
				.setTitle(tips_title[index])
				.setMessage(tips_message[index])
				.setPositiveButton(R.string.alert_prev,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if(index>0){
									showTip(context, index-1);
								}
								
							}
						})
				.setNeutralButton(R.string.alert_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
				.setNegativeButton(R.string.alert_next,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(index<tips_title.length-1){
									showTip(context, index+1);
								}
							}
						}).show();
	}
}
