/*
 * Downloads an XML category feed from the first URL given to execute and turns each picturesource
 * element into a DalvonixCategory. doInBackground calls getCategoryList, then builds two parallel
 * lists: the distinct section names in first-seen order, and a category list for each section at
 * the matching index. The section names are published once through publishProgress. The grouped
 * lists become the task result, which is empty when the fetch or parse yields nothing.
 */
package com.dalvonix.hzwallpaperboxhd.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.dalvonix.hzwallpaperboxhd.R;
import com.dalvonix.hzwallpaperboxhd.data.DalvonixCategory;
import com.dalvonix.hzwallpaperboxhd.util.StringUtil;
import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.DalvonixUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class LoadCategorysTask extends
		AsyncTask<String, ArrayList<String>, ArrayList<ArrayList<DalvonixCategory>>> {

	/**
	 * Public constants that no code in this class reads.
	 */
	public final int SHOW_CATEGORY = 1;
	public final int SHOW_CATEGORY_IMAGE = 2;
	private Context context;

	public LoadCategorysTask(Context context) {
		this.context = context;
	}

	@Override
	protected ArrayList<ArrayList<DalvonixCategory>> doInBackground(
			String... urls) {

		ArrayList<ArrayList<DalvonixCategory>> childTemp = new ArrayList<ArrayList<DalvonixCategory>>();
		ArrayList<String> tagTemp = new ArrayList<String>();

		// Only urls[0] is read, so execute needs at least one argument or this indexing throws.
		ArrayList<DalvonixCategory> datas = getCategoryList(urls[0]);
		if (datas != null && datas.size() > 0) {
			for (DalvonixCategory dalvonixCategory : datas) {
				String section = dalvonixCategory.getSection();
				if(!tagTemp.contains(section)) {
					tagTemp.add(section);
				}
				
				// tagTemp and childTemp grow in step, so a section's index in tagTemp is also its
				// group's index in childTemp. Example: items with sections A, B, A give tagTemp
				// [A, B] and childTemp [[item1, item3], [item2]].
				int posi = tagTemp.indexOf(section);
				ArrayList<DalvonixCategory> cates = null;
				// When the section was just appended, posi equals childTemp.size(), so the else
				// branch adds that section's new group at exactly that index.
				if(posi < childTemp.size() ) {
					cates = childTemp.get(posi);
				}else {
					cates = new ArrayList<DalvonixCategory>();
					childTemp.add(cates);
				}
				cates.add(dalvonixCategory);
			}

			// Published only when at least one category parsed, so an empty or failed feed
			// produces no progress call.
			publishProgress(tagTemp);
		}

		// Returns an empty list, never null, when nothing was parsed.
		return childTemp;

	}

	/**
	 * Returns null when DalvonixUtils.isNull accepts the URL or when the fetch or parse throws.
	 * Returns an empty list when httpGetIS gives a null stream. Otherwise returns the beans in
	 * document order.
	 */
	private ArrayList<DalvonixCategory> getCategoryList(String url) {

		ArrayList<DalvonixCategory> list = null;
		if (DalvonixUtils.isNull(url)) {
			return list;
		}

		ArrayList<DalvonixCategory> beans = new ArrayList<DalvonixCategory>();

		InputStream is = null;
		try {
			DalvonixCategory bean = null;
			is = DalvonixUtils.httpGetIS(url);
			if (is != null) {
				XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
				parser.setInput(is, "UTF-8"); // 设置输入流 并指明编码方式

				int event = parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {

					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:

						// Each picturesource start tag opens a new bean. When DalvonixUtils.isNull
						// accepts the section attribute, the R.string.category text is used
						// instead, so every bean ends up with a section for grouping.
						if ("picturesource".equals(parser.getName())) {
							bean = new DalvonixCategory();
							
							String section = parser.getAttributeValue(null,"section");
							if(DalvonixUtils.isNull(section)) {
								section = context.getString(R.string.category);
							}
							bean.setSection(section);
						}

						// Child tags are read only while a bean is open, so matching tags outside
						// any picturesource are ignored. nextText returns the element's text and
						// leaves the parser on its end tag.
						if (bean != null) {
							if ("title".equals(parser.getName())) {
								bean.setTitle(parser.nextText());
							} else if ("description".equals(parser.getName())) {
								bean.setDescription(parser.nextText());
							} else if ("query".equals(parser.getName())) {
								bean.setQuery(parser.nextText());
							} else if ("provider".equals(parser.getName())) {
								bean.setProvider(parser.nextText());
							} else if ("cover".equals(parser.getName())) {
								// The cover text passes through StringUtil.reDoUrl with the
								// argument s48 before it is stored.
								String cover = StringUtil.reDoUrl(parser
										.nextText(), "s48");
								bean.setCover(cover);
							} else if ("sourceurl".equals(parser.getName())) {
								bean.setSourceurl(parser.nextText());
							} else if ("channelid".equals(parser.getName())) {
								bean.setChannelid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("picturesource".equals(parser.getName())) {
							// The bean is added on its end tag and then cleared, so later child
							// tags cannot write into a category that is already stored.
							beans.add(bean);
							bean = null;
						}
						break;
					}
					event = parser.next();
				}
			}

			list = beans;

		} catch (Exception e) {
			// Any exception leaves list null, so beans parsed before the failure are discarded.
			AWLog.e(e.getMessage());
		} finally {
			// The answer's stream is closed whether the parse succeeded or threw.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}

		return list;
	}

}
