/*
 * Process-wide application object holding the browsing state that screens share: the mode
 * (status), a base URL and URL type or a search key, a local photo list, and static page caches
 * keyed by page URL. Screens set the mode and its inputs, then call currURL(page), whose string
 * both fetches a page and keys cache. onCreate opens the database, records the screen size and
 * seeds a "my" category group with Favorites and History entries. It also builds the WE_NEED
 * device query string and keeps a tab-separated list of upload user emails in SharedPreferences.
 */
package com.dalvonix.hzwallpaperboxhd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.hzwallpaperboxhd.data.DalvonixCategory;
import com.dalvonix.hzwallpaperboxhd.data.DalvonixWallpaper;
import com.dalvonix.hzwallpaperboxhd.util.DBOperate;
import com.dalvonix.lib.DalvonixBaseApplication;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends DalvonixBaseApplication {
	/**
	 * Parallel to CATEGORY_CHILD: the group title at index i owns the child list at the same
	 * index.
	 */
	public static final ArrayList<String> CATEGORY_TAG = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> CATEGORY_CHILD = new ArrayList<ArrayList<DalvonixCategory>>();
	final static public Vector<String> runUrls = new Vector<String>();
	private String currUrl;//当前加载的url
	private int status;//当前应用状态
	private String urlType;
	/*集合用来放url所对应图片的url*/
	final static public HashMap<String, ArrayList<DalvonixWallpaper>> cache = new HashMap<String, ArrayList<DalvonixWallpaper>>();
	final static public HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	private ArrayList<String>localPhotos;
	private static final String search_url = "http://search.wallpapers.example/pics_all_pageA.php?";
	public static  int IMAGE_HEIGHT;  
	public static  int IMAGE_WIDTH;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Core and maximum size are both 10 and the queue is unbounded, so extra tasks wait in the
	 * queue rather than adding threads; the 3-second keep-alive only affects threads beyond the
	 * core count.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>()); 
	public static boolean AUTO_SYN_FAV = false;
	private DBOperate db;
	/**
	 * Page size used both as the search "per" parameter and to slice localPhotos in
	 * createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int WILL_DOWNLOAD_IMAGE=1;
	public static final int SHOW_IMAGE=2;
	public static final int NO_DATA=3;
	public static final int HIDE_DIALOG=4;
	public static final int CHANGE_ONE=5;
	public static final int HIDE_IMAGE=6;
	public static final int CHANGE_PICTURE_STATUE=7;
	public static final int WILL_LOAD_PAGE=8;
	public static final int UPLOAD_DIALOG=9;
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	public static boolean is_log=false;
	public String default_upload_user;
	public static String upload_users[];
	public static final int NO_SEND=0;
	public static final String VIEW_PICTURE="ViewPicture";
	public static final String VIEW_ALBUM="ViewAlbum";
	public static final String VIEW_CATEGORY="ViewCategory";
	public static final String FAV_PICTURE="FavPicture";
	public static final String UN_FAV_PICTURE="UnFavPicture";
	public static final String SET_PICTURE="SetPicture";
	public static final String SAVE_PICTURE="SavePicture";
	public static final String PREFS_USER_RECORD = "DalvonixUser";
    public int dw;
    public int dh;
    private String search_key;//搜索的关键字

	@Override
    public void onCreate() {
    	super.onCreate();
    	// Created first so getDb returns a usable instance once onCreate has run.
    	db=new DBOperate(this);
    	initClientWH();
    	// Logging is on only when the resource string is exactly "1".
    	is_log=getString(R.string.log_status).equals("1");
    	// Adds group 0 ("my"), whose children are Favorites then History; the description holds a
    	// fixed English word while the title is localized.
    	CATEGORY_TAG.add(getString(R.string.my));
    	ArrayList<DalvonixCategory> myCate=new ArrayList<DalvonixCategory>();
    	DalvonixCategory f=new DalvonixCategory();
    	f.setDescription("Favorites");
    	f.setTitle(getString(R.string.favorite));
    	myCate.add(f);
    	DalvonixCategory h=new DalvonixCategory();
    	h.setTitle(getString(R.string.history));
    	h.setDescription("History");
    	myCate.add(h);
    	CATEGORY_CHILD.add(myCate);
    }
    public String currURL(int page){
    	if(getStatus() == APP_STATUS_SEARCH){
    		StringBuffer sb = new StringBuffer();
    		sb.append(search_url);
    		sb.append("q=").append(URLEncoder.encode(search_key));
    		sb.append("&page=").append(page);
    		sb.append("&per=").append(VIEW_PAGE_SIZE);
    		return sb.toString();
    	}else {
    		return currUrl + urlType + "/page_" + page;
    	}
    }
    /**
     * Returns the cached list for this page's URL, or null if that page has not been stored yet.
     */
    public ArrayList<DalvonixWallpaper> currData(int page){
    	if(cache.containsKey(currURL(page))){
    		return cache.get(currURL(page));
    	}else {
    		return null;
    	}
    }
    /**
     * 给定参数，创建一定页的数据
     * @param page 页码
     * @return 该页的本地图片，页码越界时为null
     */
    public List<String> createCurrPageData(int page){
    	// Needs localPhotos set beforehand. With 10 photos: page 1 is [0,4), page 3 is [8,10),
    	// page 4 is null; with 8 photos page 3 passes the check and yields an empty list. The
    	// result is a subList view backed by localPhotos.
    	if(page>=1&&(page-1)*DalvonixApp.VIEW_PAGE_SIZE<=localPhotos.size()){
    		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE, (page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*VIEW_PAGE_SIZE));
    	}
    	return null;
    }
    /**
     * Size is read once at application start, in whatever orientation the display had then.
     */
    private void initClientWH(){
    	WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		dw = d.getWidth();
		dh = d.getHeight();
    }
    public ArrayList<DalvonixWallpaper> getCacheData(int page) {
    	String url = currURL(page);
		if (cache.containsKey(url) == true) {
			return cache.get(url);
		}
		return null;
	}
	public String getCurrUrl() {
		return currUrl;
	}
	public void setCurrUrl(String currUrl) {
		this.currUrl = currUrl;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getUrlType() {
		return urlType;
	}
	public void setUrlType(String urlType) {
		this.urlType = urlType;
	}
	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}
	public DBOperate getDb() {
		return db;
	}
	public void setDb(DBOperate db) {
		this.db = db;
	}
	public String getSearch_key() {
		return search_key;
	}
	public void setSearch_key(String search_key) {
		this.search_key = search_key;
	}

	@Override
	public void initWeNeed() {
		String appid=this.getPackageName();
		String os=Build.MODEL+"_" + Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
        int ww=this.getWallpaperDesiredMinimumWidth(),wh=this.getWallpaperDesiredMinimumHeight();
        // A desired wallpaper width of 960 selects 480x400 images; any other width selects
        // 320x240.
        if(ww==960){
        	IMAGE_WIDTH=480;
			IMAGE_HEIGHT=400;
        }else{
        	IMAGE_WIDTH=320;
			IMAGE_HEIGHT=240;
        }
		StringBuffer sUrl = new StringBuffer();
		sUrl.append("app="+DalvonixBaseApplication.APP_TAG);
		sUrl.append("&appid=" + appid);
		sUrl.append("&v=" + version);
		sUrl.append("&lang=" + Locale.getDefault().getLanguage());
		sUrl.append("&deviceid=" + deviceid);
		sUrl.append("&ws="+ww+"x"+wh);
		sUrl.append("&key="+feedback_id);
		sUrl.append("&agent="+URLEncoder.encode(DalvonixBaseApplication.AGENT));
		sUrl.append("&os=" + URLEncoder.encode(os));
		sUrl.append("&phonetype=android");
		// The string starts with "app=" and has no leading '?' or '&'.
		WE_NEED = sUrl.toString();
	}
	public void loadSetting() {
		SharedPreferences settings = this.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, 0);
		AUTO_SYN_FAV=settings.getBoolean("auto_syn_fav",false);
	}
	public void saveSetting(String email, String pwd) {
		
	}
	public void saveSetting(String email, Boolean status){
		SharedPreferences settings = this.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, 0);
		SharedPreferences.Editor editor = settings.edit();
		// The flag is stored under a key equal to the email itself.
		editor.putBoolean(email, status);
		editor.commit();
	}
	public void loadUser() {
		SharedPreferences settings = this.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, 0);
		String users=settings.getString("email", "");
		// An empty or missing entry still splits into one element, so upload_users becomes [""]
		// rather than an empty array.
		upload_users=users.split("\t");
	}
	/**
	 * Joins upload_users with tabs, the inverse of loadUser's split.
	 */
	private void saveUser(){
		SharedPreferences settings = this.getApplicationContext().getSharedPreferences(PREFS_USER_RECORD, 0);
		SharedPreferences.Editor editor = settings.edit();
		StringBuilder s1=new StringBuilder();
		for(int i=0,size=upload_users.length;i<size;i++){
			if(i>0) s1.append("\t");
			s1.append(upload_users[i]);
		}
		editor.putString("email", s1.toString());
		editor.commit();
	}
	public void removeUser(int pos){
		// pos must be a valid index: the copy is one slot shorter, so it fits every entry except
		// the one at pos.
		String u1[]=new String[upload_users.length-1];
		int l=0;
		for(int i=0,size=upload_users.length;i<size;i++){
			if(pos!=i){
				u1[l]=upload_users[i];
				l++;
			}
		}
		upload_users=u1;
		saveUser();
	}
	private int getUserIndex(String email){
		// An empty email returns -1 without searching.
		if(!email.equals("")){
			for(int i=0;i<upload_users.length;i++){
				if(email.equals(upload_users[i])) return i;
			}
		}else return -1;
		return -1;
	}
	public void updateUser(String email){
		// Moves the email to the front. Example: ["a","b","c"] updated with "b" gives
		// ["b","a","c"]; updated with "d" gives ["d","a","b","c"].
		int i=-1,size=upload_users.length+1;
		if(size>0){
			i=getUserIndex(email);
			if(i>=0) size--;
		}
		String u1[]=new String[size];
		u1[0]=email;
		int l=1;
		for(int j=0,len=upload_users.length;j<len;j++){
			if(i!=j){
				u1[l]=upload_users[j];
				l++;
			}
		}
		upload_users=u1;
		saveUser();
	}
}
