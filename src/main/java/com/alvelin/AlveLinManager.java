/*
 * Picks which ad network entry to serve from a configuration that can come from memory, shared
 * preferences, a bundled asset or one of four config servers. The constructor gathers screen,
 * device and network details. Configuration JSON is parsed into an Extra and a sorted list of
 * Ration entries. getRation and getRandomRation choose a ration by weighted random draw, and
 * getRollover walks an iterator of fallbacks. Refetches, uploads of stored data, reverse geocoding
 * and location reports run on one single-thread scheduler. Static fields (server order,
 * tempConfig, the country key suffix and the send flags) are shared by every instance.
 */
package com.alvelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.alvelin.obj.Extra;
import com.alvelin.obj.Mogo;
import com.alvelin.obj.PublicCustom;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlveLinManager{
	private Extra extra;
	/**
	 * Replaced wholesale by parseRationsJson with a new sorted list; it never contains the adFirst
	 * ration.
	 */
	public List<Ration> rationsList;
	/**
	 * Scratch list reused by getRandomRation; it is cleared at the start of each improveClick
	 * draw.
	 */
	private List<Ration> tempRationsList = new ArrayList<Ration>();
	/**
	 * Set only when a config holds more than one ration and one of them has a type equal to
	 * extra.adFirst; that ration is kept out of rationsList.
	 */
	private Ration adFirstRation;
	/**
	 * While true, getRation returns adFirstRation; setAdFirst(false) lets exactly one getRation
	 * call fall through to the random draw, which sets it back to true.
	 */
	private boolean adFirstFlag = true;
	
	/**
	 * parseRationsJson sums weights here, but getRandomRation overwrites it with 100 before
	 * drawing, so draws treat weights as shares of 100.
	 */
	private double totalWeight = 0;

	// Iterator over the rations, used to fall back to the next one
	Iterator<Ration> rollovers;

	/**
	 * Held weakly; most methods re-read the context and return early if it is gone, but the
	 * constructor dereferences it directly and needs it alive.
	 */
	private WeakReference<Context> contextReference;
	/**
	 * Set true after a fresh non-empty config is parsed, or by searchURL once all four servers
	 * have been tried.
	 */
	public boolean isGetInfo = false;
	/**
	 * Static, so at most one location report is scheduled per process until clear() resets it.
	 */
	public static boolean isSendLocation = false;

	// We probably don't need to reload the config every time
	// Let's keep it for half an hour to reduce bandwidth usage
	// (unless the user tells us otherwise)
	private static long configExpireTimeout = 1800000;//1800000 for half an hour

	public String keyAlveLin;
	public String deviceIDHash;
	public String os;
	public String deviceName;
	private String versionName;
	private int versionCode;
	private String packageName;
	private String networkType;
	
	
	private String cpuInfo;
	private String memoryInfo;

	private Ration randomRation;
	public static Ration lastRation;
	
	private String countryCode;
	private String screenSize;
	
	public int width;
	public int height;
	/**
	 * Static guard so only one upload of stored data runs at a time across all instances.
	 */
	public static boolean isSendData = false;
	
	/**
	 * Connection and socket timeouts in milliseconds: 10 s for the config request, 20 s for the
	 * data upload.
	 */
	private static final int GETINFO_TIMEOUT_TIME = 10000;
	private static final int SENDDATA_TIMEOUT_TIME = 20000;
	
	// Index into the shuffled list of config servers
	private static  int URL_INDEX = 0;
	/**
	 * Server order built in the constructor, so each of the four server indices appears exactly
	 * once.
	 */
	private static int[] URL_INDEXARRAY = new int[4];
	
	/**
	 * Static image-size class derived from the screen's short side: 240 gives 1, 320 gives 2, 480
	 * gives 3, anything else 0; parsePublicCustomJsonString uses it to rewrite image links.
	 */
	public static int pngSize = 0;
	
	/**
	 * Static "area,locality" string from reverse geocoding; when non-empty it is appended to ad
	 * requests as the area parameter.
	 */
	private static String cityName = "";
	private double latitude;
	private double longitude;
	
	/**
	 * Set when the config server answers 200; location reports wait on it so they are sent only
	 * after a successful config fetch.
	 */
	public boolean ifGetInfo = false;
	
	public AlveLinManager(WeakReference<Context> contextReference, String keyAlveLin, int adType, boolean expressMode) {
		Log.i("AdsMOGO SDK", "Creating alveLinManager...");
		this.contextReference = contextReference;
		this.keyAlveLin = keyAlveLin;
		this.adType = adType;
		this.expressMode = expressMode;

		// Width and height come from the default display, so they swap when the device is rotated.
		WindowManager windowManager = (WindowManager) contextReference.get().getSystemService(Context.WINDOW_SERVICE);
        this.width = windowManager.getDefaultDisplay().getWidth();
        this.height = windowManager.getDefaultDisplay().getHeight();
        
        Random random = new Random();
        // nextDouble()*3 truncated gives a start index of 0, 1 or 2.
        int index = (int)(random.nextDouble()*3);
        
        AlveLinManager.URL_INDEXARRAY[0] = index;
        // Remaining slots step forward modulo 4, e.g. start 2 gives {2,3,0,1} and start 1 gives
        // {1,2,3,0}.
        for(int i = 1; i<4;i++){
        	index++;
        	AlveLinManager.URL_INDEXARRAY[i] = (index%4);
        }
        
        // Makes the first server in this order the active one before any request is built.
        AlveLinUtil.changeURL(AlveLinManager.URL_INDEXARRAY[0]);
        
        // screenSize always puts the short side first, e.g. an 800x480 landscape screen gives
        // "480*800" and pngSize 3.
        if(width>height){
        	this.screenSize = height+"*"+width;
	        switch (height) {
			case 240:
				AlveLinManager.pngSize = 1;
				break;
			case 320:
				AlveLinManager.pngSize = 2;
				break;
			case 480:
				AlveLinManager.pngSize = 3;
				break;
			default:
				AlveLinManager.pngSize = 0;
				break;
			}
        }else{
        	this.screenSize = width+"*"+height;
        	switch (width) {
			case 240:
				AlveLinManager.pngSize = 1;
				break;
			case 320:
				AlveLinManager.pngSize = 2;
				break;
			case 480:
				AlveLinManager.pngSize = 3;
				break;
			default:
				AlveLinManager.pngSize = 0;
				break;
			}
        }
        
        
        WifiManager wifiManager = (WifiManager)contextReference.get().getSystemService(Context.WIFI_SERVICE);
        
        HttpClient httpClient = new DefaultHttpClient();
        try{
        	// When Wi-Fi is off, reads the carrier's preferred APN and, if it names a proxy, sets
        	// it on port 80; any exception, such as a missing permission, is logged and ignored.
        	if(!wifiManager.isWifiEnabled()){
        		Uri uri = Uri.parse("content://telephony/carriers/preferapn");
        		Cursor mCursor = contextReference.get().getContentResolver().query(uri, null, null, null, null);
        		if(mCursor!=null){
        			mCursor.moveToNext();
        			String proxyStr = mCursor.getString(mCursor.getColumnIndex("proxy"));
        			if (proxyStr != null && proxyStr.trim().length() > 0) {
        				HttpHost proxy = new HttpHost(proxyStr, 80);
        				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        			}
        			mCursor.close();
        		}
        	}
        }catch (Exception e) {
        	Log.i("AdsMOGO SDK", "Not android.permission.ACCESS_WIFI_STATE.");
		}
        
        //get package name
        packageName = contextReference.get().getPackageName();
        
        //get verion name
        try {
			// Falls back to "1.0" if the package lookup fails; the version code below falls back
			// to 1.
			versionName = contextReference.get().getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			versionName = "1.0";
		}
        
        //get version code
        try {
			versionCode = contextReference.get().getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			versionCode = 1;
		}
        
        //GetNetworkType
        try
        {
        	// Any failure here is only logged, leaving the remaining fields of this group null;
        	// those nulls then end up in the location report URL.
        	networkType = GetUserInfo.getNetworkType(contextReference.get());
        	operInfo = GetUserInfo.getOperators(contextReference.get());
        	
        	cpuInfo = GetUserInfo.GetCPUInfo();
        	memoryInfo = GetUserInfo.getMemoryInfo(contextReference.get());
        	
        }
        catch(Exception e)
        {
        	Log.w("getPhoneInfo", e.toString());
        }
        // The raw device ID is passed through convertToHex, and the result is the identifier sent
        // with every request.
        deviceIDHash = AdsMOGOAction.getDeviceID(contextReference.get());
		deviceIDHash = AdsMOGOAction.convertToHex(deviceIDHash);
		
		// OS release and model are URL-encoded once here because they are inserted directly into
		// format-built URLs.
		os = URLEncoder.encode(Build.VERSION.RELEASE);
		deviceName = URLEncoder.encode(Build.MODEL);
		
		Log.d("AdsMOGO SDK", "Hashed device ID is: " + deviceIDHash);
		Log.d("AdsMOGO SDK", "AdsMOGO SDK Version : " + "1.1.3");
		Log.i("AdsMOGO SDK", "Finished creating alveLinManager");
	}
	
	// We probably don't need to reload the config every time
	// Let's keep it for half an hour to reduce bandwidth usage
	// (unless the user tells us otherwise)
	public static void setConfigExpireTimeout(long newExpire) {
		// Static, so the new expiry applies to every instance; the value is in milliseconds.
		configExpireTimeout = newExpire;
	}

	public Extra getExtra() {
		return extra;
	}

	/**
	 * Requires a parsed config, since extra is read without a null check.
	 */
	public Ration getRation(Ration actRation) {
		if (extra.adFirst!=0 && adFirstRation != null && adFirstFlag) {
			return adFirstRation;
		} else {
			adFirstFlag = true;
			// Resetting the flag first means a single setAdFirst(false) skips the adFirst ration
			// for only this one call.
			return getRandomRation(actRation);
		}
	}
	
	/**
	 * Draws a dart in [0, 100 - p) and walks cumulative weights until they reach it. With
	 * improveClick on and a current ration, that ration is moved to the end and p is its weight.
	 * Example: A=40, B=30, C=30 with A current gives order B, C, A and a dart in [0,60). A dart of
	 * 45 passes B (30) and stops at C (60), so A is reached only if the others sum below the dart.
	 * If the weights never reach the dart, the last ration is returned. An empty list returns
	 * null.
	 */
	public Ration getRandomRation(Ration actRation) {
		Random random = new Random();
		double target;
		double percentage = 0;
		
		totalWeight = 100;
		
		Ration selectedRation = null;
		if (actRation != null && extra.improveClick != 0) {
			tempRationsList.clear();
			for (int i = 0; i < rationsList.size(); i++) {
				if (!rationsList.get(i).nid.equals(actRation.nid)) {
					tempRationsList.add(rationsList.get(i));
				}
			}
			percentage = actRation.weight;
			tempRationsList.add(actRation);
			target = random.nextDouble()*(totalWeight-percentage);//select in remained range;
			double cumulativeWeight = 0;
			// Later fallbacks from getRollover follow this reordered list rather than rationsList.
			rollovers = tempRationsList.iterator();		
			Log.d("AdsMOGO SDK", "Dart is <" + target + "> of <" + totalWeight + ">");
			
			for (Ration ration : tempRationsList) {
				selectedRation = ration;
				cumulativeWeight += ration.weight;
				if (cumulativeWeight >= target) break;	
			}
		} else {
			// percentage is still 0 here, so the dart covers the full [0,100).
			target = random.nextDouble()*(totalWeight-percentage);
			double cumulativeWeight = 0;
			Log.d("AdsMOGO SDK", "Dart is <" + target + "> of <" + totalWeight + ">");
			for (Ration ration : rationsList) {
				selectedRation = ration;
				cumulativeWeight += ration.weight;
				if (cumulativeWeight >= target) break;	
			}
		}
		
		// Remembered so getRollover can skip a fallback of the same network type.
		randomRation = selectedRation;
		return selectedRation;
	}
	
	/**
	 * Returns the next ration from the iterator, skipping one more if its type matches the last
	 * random pick. Returns null when the iterator is unset or exhausted, including when the
	 * skipped entry was the last one. lastRation records the first entry taken even when that
	 * entry is skipped.
	 */
	public Ration getRollover() {
		if (rollovers == null) {
			return null;
		}
		Ration rollover = null;
		if (rollovers.hasNext()) {
			rollover = rollovers.next();
			lastRation = rollover;
			if (randomRation != null && randomRation.type == rollover.type) {
				if (rollovers.hasNext()) {
					rollover = rollovers.next();
				} else {
					return null;
				}
			}
		}
		
		return rollover;
	}
	
	public void resetRollover() {
		// Restarts fallbacks from the top of the sorted rationsList, discarding any improveClick
		// ordering.
		rollovers = rationsList.iterator();
	}
	
	//mogo
	public Mogo getMogo(String nid) {
		// Blocking network call, plus an image download in parseMogoJsonString, on the caller's
		// thread. Returns null when there is no entity, on a network error or on a parse failure.
		HttpClient httpClient = new DefaultHttpClient();
		String url = String.format(AlveLinUtil.urlMogo, keyAlveLin, nid, deviceIDHash, countryCode,286,networkType,os,deviceName);
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			Log.d("AdsMOGO SDK", httpResponse.getStatusLine().toString());
				
			HttpEntity entity = httpResponse.getEntity(); 
			if ( entity == null ) return null; 
			InputStream inputStream = entity.getContent();

			String jsonString = convertStreamToString(inputStream);
			return parseMogoJsonString(jsonString);
		} catch (ClientProtocolException e) {
			Log.e("AdsMOGO SDK", "Caught ClientProtocolException in getMogo()", e);
			return null;
		} catch (IOException e) {
			Log.e("AdsMOGO SDK", "Caught IOException in getMogo()", e);
			return null;
		}
	}
	
	//start ad request
	public PublicCustom getPublicCustom(String nid, int type) {
		HttpClient httpClient = new DefaultHttpClient();
		String url = "";
		// The type code chooses the URL template: 45 exchange, 48 premium, 54 recommend, anything
		// else custom; each template takes a different argument list.
		if (type == 45) {
			url = String.format(AlveLinUtil.urlExchange, keyAlveLin, adType,countryCode, deviceIDHash, networkType);
		}
		else if(type==48){
			url = String.format(AlveLinUtil.urlPremium,keyAlveLin,nid,deviceIDHash, adType,286, countryCode, networkType);
		}
		else if(type==54){
			url = String.format(AlveLinUtil.urlRecommend,keyAlveLin,nid,deviceIDHash, adType,286, countryCode, networkType);
		} 
		else {
			url = String.format(AlveLinUtil.urlCustom, keyAlveLin, nid, deviceIDHash, countryCode, adType);
		}
		// City is added only after a reverse geocode has set it.
		if(!TextUtils.isEmpty(AlveLinManager.cityName)){
			url = url + "&area="+URLEncoder.encode(AlveLinManager.cityName);
		}
		
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			Log.d("AdsMOGO SDK", httpResponse.getStatusLine().toString());
				
			HttpEntity entity = httpResponse.getEntity(); 
			if ( entity == null ) return null; 
			InputStream inputStream = entity.getContent();
			String jsonString = convertStreamToString(inputStream);
			// Any missing JSON key makes the parser return null, so callers must handle a null
			// result.
			return parsePublicCustomJsonString(jsonString);//here is one point of failure of exchange
		} catch (ClientProtocolException e) {
			Log.e("AdsMOGO SDK", "Caught ClientProtocolException in getAd()", e);
			return null;
		} catch (IOException e) {
			Log.e("AdsMOGO SDK", "Caught IOException in getAd()", e);
			return null;
		}
	}
	
	/**
	 * Part of every preference key and mapped to a server ad-type code in fetchConfig.
	 */
	private int adType;

	/**
	 * Static and mutable; setLocation sets it to "cn" or "en" for all instances, so it selects
	 * which cached config every key reads.
	 */
	private static String PREFS_STRING_COUNTRY = "cn";

	/**
	 * When true, fetchConfig never falls back to the stored preference config or the bundled
	 * offline file.
	 */
	private boolean expressMode;

	/**
	 * Every stored key is keyAlveLin + adType + country suffix + one of these, e.g. key "k",
	 * adType 1, "cn" gives "k1cnconfig".
	 */
	private static final String PREFS_STRING_TIMESTAMP = "timestamp";
	private static final String PREFS_STRING_GETINFOTIME = "getInfoTime";
	private static final String PREFS_STRING_CONFIG = "config";
	private static final String PREFS_STRING_TEMPCONFIG = "tempConfig";
		
	/*
	 * 	---------------------------------------------
	 * 	GET CONFIG: Read and Caching Logic
	 * 	---------------------------------------------
	 */

	public static Hashtable<String, String> tempConfig = new Hashtable<String, String>();
	/**
	 * Single thread, so background fetches, uploads and location jobs run one at a time in
	 * submission order.
	 */
	public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Tries sources in order: the in-memory copy (parsed, then refetched on this thread if
	 * expired), then the stored preference config, then the bundled asset. If none exists it
	 * fetches synchronously and returns. After the preference or asset path, a network refetch is
	 * queued in the background.
	 */
	public void offlineConfigurationPriority() {
		String jsonString;
		Context context = contextReference.get();
		if (context==null) {
			return;
		}
		boolean readok;
		String stringTempConfig = keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_TEMPCONFIG;
		Log.i("AdsMOGO SDK", "Using stored config data");
		// See if we have any cached config
		jsonString = tempConfig.get(stringTempConfig);
		SharedPreferences alveLinPrefs = context.getSharedPreferences(keyAlveLin, Context.MODE_PRIVATE);
		long timestamp = alveLinPrefs.getLong(keyAlveLin + adType + PREFS_STRING_COUNTRY
				+ PREFS_STRING_TIMESTAMP, -1);
		
		if (!TextUtils.isEmpty(jsonString)) {
			parseConfigurationString(jsonString);
			// Check if it has expired. If it has, re-fetch.
			if (System.currentTimeMillis() >= timestamp + configExpireTimeout) {
				fetchConfig();
			}
		} else {
			String stringConfig = keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_CONFIG;
			jsonString = alveLinPrefs.getString(stringConfig, "");
			if (!TextUtils.isEmpty(jsonString)) {
				parseConfigurationString(jsonString);
			} else {
				// A false result means no asset file was found; a file that exists but fails to
				// parse still counts as read.
				readok = readOfflineFile();
				if (!readok) {
					fetchConfig();
					return;
				}
			}

			//no matter what happened, we fetched config again from internet in background
			scheduler.schedule(getInfoRunnable, 0, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Network-first variant: it parses the in-memory copy only when one exists and has not
	 * expired, otherwise it fetches. It never reads the stored preference config itself, although
	 * fetchConfig may fall back to it.
	 */
	public void getConfigurationPriority() {
		String jsonString;
		Context context = contextReference.get();
		if (context==null) {
			return;
		}
		
		String stringTempConfig = keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_TEMPCONFIG;
		
		jsonString = tempConfig.get(stringTempConfig);
		SharedPreferences alveLinPrefs = context.getSharedPreferences(keyAlveLin, Context.MODE_PRIVATE);
		long timestamp = alveLinPrefs.getLong(keyAlveLin + adType + PREFS_STRING_COUNTRY
				+ PREFS_STRING_TIMESTAMP, -1);
		if (TextUtils.isEmpty(jsonString)) {
			fetchConfig();
		} else {
			// Check if it has expired. If it has, re-fetch.
			if (System.currentTimeMillis() >= timestamp + configExpireTimeout) {
				fetchConfig();
			} else {
				parseConfigurationString(jsonString);
			}
		}
	}
	
	
	// Fetches the config in the background
	private Runnable getInfoRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// Exceptions are caught so a failure does not escape into the scheduler thread.
				fetchConfig();
			} catch (Exception e) {
				Log.e("AdsMOGO SDK", "Caught Exception in getInfoRunnable", e);
			}
		}
	};
	
	public void fetchConfig() {
		Context context = contextReference.get();
		if (context==null) {
			return;
		}
		AlveLinManager.URL_INDEX %= 4;	// after all four failed, start again from the first
		// Points requests at the server for the current slot of the shuffled order.
		AlveLinUtil.changeURL(AlveLinManager.URL_INDEXARRAY[AlveLinManager.URL_INDEX]);
		SharedPreferences alveLinPrefs = context.getSharedPreferences(keyAlveLin, Context.MODE_PRIVATE);
		boolean getInfoSuccess = true;
		String jsonString = "";
		// The stored config is loaded as a fallback only on the first server and outside express
		// mode.
		if (!expressMode && URL_INDEX == 0) {
			jsonString = alveLinPrefs.getString(keyAlveLin + adType + PREFS_STRING_COUNTRY
					+ PREFS_STRING_CONFIG, "");
		}
		// The timestamp from the last parsed config goes into the request; a reply of ["empty"]
		// then keeps the stored copy.
		String getInfoTime = alveLinPrefs.getString(keyAlveLin + adType + PREFS_STRING_COUNTRY
				+ PREFS_STRING_GETINFOTIME, null);
		Log.i("AdsMOGO SDK", "Stored config info not present or expired, fetching fresh data");

		// Maps adType to the server code: 1 gives 2, 2 to 5 give 8, 7 gives 32, 6 gives 128,
		// anything else 2.
		int adTypeInfo = 2;
		if(adType == 1){
			adTypeInfo = 2;
		}
		else if(adType == 2||adType == 3||adType == 4||adType == 5){
			//all size banner
			adTypeInfo = 8;
		}
		else
		{
			if(adType==7){
				adTypeInfo = 32;
			}else if(adType==6){
				adTypeInfo = 128;
			}
		}
		String url = String.format(AlveLinUtil.urlConfig, keyAlveLin, 286,adTypeInfo,countryCode);
		
		if (!TextUtils.isEmpty(getInfoTime)) {
			// The timestamp is appended without URL encoding, so only its spaces are escaped by
			// hand.
			url = url + "&timestamp=" + getInfoTime.replace(" ", "%20");
		}
		
		HttpGet httpGet = new HttpGet(url);
		
		HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, AlveLinManager.GETINFO_TIMEOUT_TIME);
        HttpConnectionParams.setSoTimeout(httpParameters, AlveLinManager.GETINFO_TIMEOUT_TIME);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        try{
			HttpResponse httpResponse = httpClient.execute(httpGet);
			String configInfo = String.format( "Showing Config:\n Mogo_ID: %s\n CountryCode: %s", keyAlveLin, countryCode);
			Log.d("AdsMOGO SDK", configInfo);
			
			Log.d("AdsMOGO SDK", httpResponse.getStatusLine().toString());
				
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				// Only 200 counts as success; any other status takes the fallback path below.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					this.ifGetInfo = true;
					// Any 200 reply queues the upload of stored data, even when the body is
					// ["empty"].
					scheduler.schedule(sendDataRunnable, 0, TimeUnit.SECONDS);//Send Data in another Thread
					
					inputStream = entity.getContent();
					String jsonStr = convertStreamToString(inputStream);
					// The newlines added by convertStreamToString are removed before comparing
					// with the ["empty"] marker.
					boolean ifEmpty = jsonStr.replace("\n", "").equals("[\"empty\"]");
					if (!ifEmpty) {
						jsonString = jsonStr;
						String configString = "Prefs{" + keyAlveLin + "}: {\"" + PREFS_STRING_CONFIG + "\": \"" + jsonString + "\"" + "}";
						Log.d("AdsMOGO SDK", configString);
						// A fresh config and the current time are persisted, restarting the expiry
						// window.
						SharedPreferences.Editor editor = alveLinPrefs.edit();
						editor.putString(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_CONFIG, jsonString);
						editor.putLong(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_TIMESTAMP, System.currentTimeMillis());
						editor.commit();
						parseConfigurationString(jsonString);
						isGetInfo = true;
					} else {
						// On ["empty"], the stored copy is reused only if it was read above;
						// otherwise the current config is left unchanged.
						if (!expressMode && URL_INDEX == 0) {
							parseConfigurationString(jsonString);
						}
					}
					
				} else {
					getInfoSuccess = false;
				}
			}
		} catch (Exception e) {
			Log.w("AdsMOGO SDK", "Caught Exception in fetchConfig()");
			getInfoSuccess = false;
		}
		// With no stored JSON, the asset file is tried (first server only) and the next server is
		// fetched synchronously through searchURL, which calls back into this method. With stored
		// JSON, it is parsed now and the next server is tried in the background. URL_INDEX grows
		// on each hop, so at most four servers are tried per round.
		if (!getInfoSuccess) {
			if (TextUtils.isEmpty(jsonString)) {
				if (!expressMode && URL_INDEX==0) {
					readOfflineFile();
				}
				searchURL();				
			} else {
				if (!expressMode && URL_INDEX==0) {
					parseConfigurationString(jsonString);
				}
				scheduler.schedule(searchURLRunnable, 0, TimeUnit.SECONDS);
			}
		}
	}
	
	/**
	 * Reads locally stored data and, if any exists and no upload is running, posts it with the app
	 * key and a convertToHex signature over key, data and a fixed suffix. isSendData is cleared
	 * afterwards even after an IOException.
	 */
	private Runnable sendDataRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String data = "";
				
				DataBackup db=new DataBackup();
				db.open(contextReference.get());
				data=db.getDataList();
				db.close();
				
				if(!TextUtils.isEmpty(data) && !AlveLinManager.isSendData){
					AlveLinManager.isSendData = true;
					String signature = keyAlveLin+data+"YOUR_DATA_SIGNING_SALT";
					signature = AdsMOGOAction.convertToHex(signature);
					HttpPost httpRequest =new HttpPost(AlveLinUtil.urlRecordData);
					
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, AlveLinManager.SENDDATA_TIMEOUT_TIME);
					HttpConnectionParams.setSoTimeout(params, AlveLinManager.SENDDATA_TIMEOUT_TIME);
					HttpClient httpClient = new DefaultHttpClient(params);
		            List <NameValuePair> param = new ArrayList<NameValuePair>();
		            param.add(new BasicNameValuePair("appid",keyAlveLin));
		            param.add(new BasicNameValuePair("data",data));
		            // The signature travels in the field named "nid".
		            param.add(new BasicNameValuePair("nid",signature));
		            HttpEntity entity = new UrlEncodedFormEntity(param, HTTP.UTF_8); 
		            httpRequest.setEntity(entity); 
		            HttpResponse httpResponse = httpClient.execute(httpRequest);
		            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		            	Log.d("AdsMOGO SDK","Data Backup Success");
		            	db.open(contextReference.get());
		            	// Local rows are cleared only after a 200 reply, so failed uploads stay
		            	// stored and are sent again after the next successful config fetch.
		            	if(db.clearData()){
		            		Log.d("AdsMOGO SDK","Data Clear");
		            	}
		            	db.close();
		            }
				}
			} catch (IOException e) {
				Log.e("AdsMOGO SDK", "Caught IOException in Send Data", e);
			}
			AlveLinManager.isSendData = false;
		}
	};
	
	public void sendLocationData(boolean location_on){
		// The flag is set after scheduling and reset only by clear(), so repeated calls schedule
		// nothing more.
		if(!AlveLinManager.isSendLocation){
			scheduler.schedule(new SendLocationRunnable(location_on), 0, TimeUnit.SECONDS);
			AlveLinManager.isSendLocation = true;
		}
	}
	
	/**
	 * Sends device, app and network details; city and "latitude,longitude" are included only when
	 * location_on is true, otherwise they are empty strings. The response is ignored and errors
	 * are only logged.
	 */
	private class SendLocationRunnable implements Runnable{
		private boolean location_on;
		
		SendLocationRunnable(boolean location_on){
			this.location_on = location_on;
		}
		
		@Override
		public void run(){
			try{
				String lc = "";
				String ll = "";
				if(this.location_on){
					lc = URLEncoder.encode(AlveLinManager.cityName);
					ll = latitude+","+longitude;
				}
				String url = String.format(AlveLinUtil.urlAudience, keyAlveLin, deviceIDHash, "1.1.3", packageName, 
						versionName, versionCode,networkType,operInfo,os,deviceName,screenSize,cpuInfo,
						memoryInfo,countryCode,lc,ll);
				HttpGet httpGet = new HttpGet(url);
				HttpParams params = new BasicHttpParams();
				DefaultHttpClient httpClient = new DefaultHttpClient(params);
				httpClient.execute(httpGet);
			}catch (Exception e) {
				Log.e("AdsMOGO SDK", "Send Location Data Failed", e);
			}
		}
	}
	
	private class GetCityNameRunnable implements Runnable{
		/**
		 * The constructor writes the outer latitude and longitude fields, so the coordinates from
		 * the most recent getCityName call are what both the lookup and a later location report
		 * use.
		 */
		GetCityNameRunnable(double lati,double longi){
			latitude = lati;
			longitude = longi;
		}
		
		@Override
		public void run(){
			try{
				// Reverse geocodes through the Google Maps geocoding API with Chinese-language
				// results. A non-200 reply sets nothing and sends no report.
				String url = "http://maps.google.com/maps/api/geocode/json?latlng="+latitude+","+longitude+"&sensor=false&language=zh-cn";
				HttpGet httpGet = new HttpGet(url);
				HttpParams params = new BasicHttpParams();
				DefaultHttpClient httpClient = new DefaultHttpClient(params);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity entity = httpResponse.getEntity();
				if(entity!=null){
					InputStream instream = null;
					if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
						instream =entity.getContent();
						String jsonString = convertStreamToString(instream);
						AlveLinManager.cityName = parseCityJsonString(jsonString);
						// A report is sent only when the config has already been fetched; an
						// exception sends one without location.
						if(ifGetInfo){
							sendLocationData(true);
						}
					}
				}
			}catch (Exception e) {
				Log.w("AdsMOGO SDK", "Caught IOException in getCityName");
				sendLocationData(false);
			}
		}
	}
	
	// Builds "area,locality" from a reverse geocoding response
	private String parseCityJsonString(String jsonString){
		String city_name = "";
		String locality = "";
		String area = "";
		try{
			JSONObject json = new JSONObject(jsonString);
			JSONArray resultArray = json.getJSONArray("results");
			JSONObject address = resultArray.getJSONObject(0);
			JSONArray addressArray = address.getJSONArray("address_components");
			for(int i=0;i<addressArray.length();i++){
				JSONObject addressObject = addressArray.getJSONObject(i);
				JSONArray typesArray = addressObject.getJSONArray("types");
				String types = typesArray.getString(0);
				if(types.equals("locality")){
					locality = addressObject.getString("long_name");
				}else if(types.equals("administrative_area_level_1")){
					area = addressObject.getString("long_name");
				}
			}
		}catch (JSONException e) {
			Log.e("AdsMOGO SDK", "Caught JSONException in parseCityJsonString()", e);
			return city_name;
		}
		if(!TextUtils.isEmpty(locality) && !TextUtils.isEmpty(area)){
			city_name = area+","+locality;
			return city_name;
		}
		return city_name;
	}
	
	/**
	 * Carrier details filled in by the constructor and sent only in the location report.
	 */
	private String operInfo;
	public void getCityName(double latitude,double longitude){
		// Runs on the shared scheduler after any jobs already queued there.
		scheduler.schedule(new GetCityNameRunnable(latitude,longitude),0,TimeUnit.SECONDS);
	}
	
	// Switches to the next config server and fetches again
	private Runnable searchURLRunnable = new Runnable() {
		// Background form of searchURL; after the fourth server it stops without setting
		// isGetInfo, unlike searchURL.
		@Override
		public void run() {
			AlveLinManager.URL_INDEX+=1;
			if(AlveLinManager.URL_INDEX<4){
				AlveLinUtil.changeURL(AlveLinManager.URL_INDEXARRAY[AlveLinManager.URL_INDEX]);
				fetchConfig();
			}
		}
	};
	
	/**
	 * Synchronous hop to the next server. After the fourth, it sets isGetInfo, so the flag ends up
	 * true whether or not any server answered.
	 */
	private void searchURL(){
		AlveLinManager.URL_INDEX+=1;
		if(AlveLinManager.URL_INDEX<4){
			AlveLinUtil.changeURL(AlveLinManager.URL_INDEXARRAY[AlveLinManager.URL_INDEX]);
			fetchConfig();
		}else{
			isGetInfo = true;
		}
	}
	
	/**
	 * Normalises line endings to "\n" and always closes the stream. It returns null if reading or
	 * closing fails; callers then hit a NullPointerException that their own catch blocks absorb.
	 */
	public String convertStreamToString(InputStream is) {
		/**
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				8192);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e("AdsMOGO SDK", "Caught IOException in convertStreamToString()", e);
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e("AdsMOGO SDK", "Caught IOException in convertStreamToString()", e);
				return null;
			}
		}
		return sb.toString();
	}
	
	private void parseConfigurationString(String jsonString) {
		// Cached before parsing, so even malformed text becomes the in-memory copy.
		saveTempConfig(jsonString);
		
		try {
			JSONObject json = new JSONObject(jsonString);
			
			parseExtraJson(json.getJSONObject("extra"));
			// Order matters: extra must be set before parseRationsJson, which compares each
			// ration's type with extra.adFirst. If this top-level parse fails, extra becomes a
			// default Extra while rationsList keeps its previous value.
			parseRationsJson(json.getJSONArray("rations"));
			
		} catch (JSONException e) {
			Log.e("AdsMOGO SDK", "Unable to parse response from JSON. This may or may not be fatal.", e);
			extra = new Extra();
		} catch (NullPointerException e) {
			Log.e("AdsMOGO SDK", "Unable to parse response from JSON. This may or may not be fatal.", e);
			extra=new Extra();
		}
	}
	
	/**
	 * The four leading ints are required; a missing one jumps to the catch, leaving later fields
	 * at their defaults, but the partly filled Extra is still installed. Optional keys fall back
	 * individually: adf and closead_on to 0, version to -1, sdkver to 0, timestamp and package to
	 * "".
	 */
	private void parseExtraJson(JSONObject json) {
		Extra extra = new Extra();
		
		try {
			 extra.cycleTime = json.getInt("cycle_time");
			 extra.locationOn = json.getInt("location_on");
			 extra.transition = json.getInt("transition");
			 extra.improveClick = json.getInt("improve_click");
			 try {
				 extra.closeAdOn = json.getInt("closead_on");
			 } catch (Exception e) {
				extra.closeAdOn = 0; 
			}
			 // When the config turns location off, a report without coordinates is sent once the
			 // config has been fetched.
			 if (ifGetInfo && extra.locationOn==0) {
				sendLocationData(false);
			 }
			 try {
				 extra.adFirst = json.getInt("adf");
			 } catch (Exception e) {
				 extra.adFirst = 0;
			}
			 try {
				 extra.timestamp = json.getString("timestamp");
			 } catch (Exception e) {
				 extra.timestamp = "";
			}
			try {
				if (TextUtils.isEmpty(json.getString("version"))) {
					extra.version = -1;
				} else {
					// A non-numeric version throws, which the catch turns into -1.
					extra.version = Integer.valueOf(json.getString("version"));
				}
			} catch (Exception e) {
				extra.version = -1;
			}
			try {
				if (TextUtils.isEmpty(json.getString("sdkver"))) {
					extra.SDKversion = 0;
				} else {
					extra.SDKversion = Integer.valueOf(json.getString("sdkver"));
				}
				
			} catch (Exception e) {
				extra.SDKversion = 0;
			}
			try {
				extra.packageName = json.getString("package");
			} catch (Exception e) {
				extra.packageName = "";
			}
			 Context context = contextReference.get();
			 SharedPreferences alveLinPrefs = context.getSharedPreferences(keyAlveLin, Context.MODE_PRIVATE);
			 SharedPreferences.Editor editor = alveLinPrefs.edit();
			 // Stores the server timestamp and the current time on every parse that gets this far,
			 // including parses of cached copies.
			 editor.putString(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_GETINFOTIME, extra.timestamp);
			 editor.putLong(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_TIMESTAMP, System.currentTimeMillis());
			 editor.commit();
			
			JSONObject backgroundColor = json.getJSONObject("background_color_rgb");
			extra.bgRed = backgroundColor.getInt("red");
			extra.bgGreen = backgroundColor.getInt("green");
			extra.bgBlue = backgroundColor.getInt("blue");
			// Alpha arrives as 0 or 1 and is scaled to 0 or 255.
			extra.bgAlpha = backgroundColor.getInt("alpha") * 255;
			
			JSONObject textColor = json.getJSONObject("text_color_rgb");
			extra.fgRed = textColor.getInt("red");
			extra.fgGreen = textColor.getInt("green");
			extra.fgBlue = textColor.getInt("blue");
			extra.fgAlpha = textColor.getInt("alpha") * 255;
		} catch (JSONException e) {
			Log.e("AdsMOGO SDK", "Exception in parsing config.extra JSON. This may or may not be fatal.", e);
		}
		this.extra = extra;
	}
	
	/**
	 * Builds a new list, diverting the ration whose type equals extra.adFirst when there is more
	 * than one entry. A JSONException stops the loop but keeps the rations parsed so far. The list
	 * is then sorted by Ration's natural order and the rollover iterator restarts on it.
	 */
	private void parseRationsJson(JSONArray json) {
		List<Ration> rationsList = new ArrayList<Ration>();
		
		totalWeight = 0;
		
		try {
			int testModel;
			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonRation = json.getJSONObject(i);
				if (jsonRation != null) {
					if (extra.adFirst == jsonRation.getInt("type") && json.length()>1) {
						adFirstRation = new Ration();
						adFirstRation.nid = jsonRation.getString("nid");
						adFirstRation.type = jsonRation.getInt("type");
						adFirstRation.name = jsonRation.getString("nname");
						adFirstRation.weight = jsonRation.getInt("weight");
						adFirstRation.priority = jsonRation.getInt("priority");
						testModel=jsonRation.getInt("testmodel");
						adFirstRation.testmodel = (testModel!=0);
						switch (adFirstRation.type) {
						// Type 8 carries an object key holding two ids; every other type has a
						// plain string key.
						case 8://multiply download ration parse
							JSONObject keyObj = jsonRation.getJSONObject("key");
							adFirstRation.key = keyObj.getString("siteID");
							adFirstRation.key2 = keyObj.getString("publisherID");
							break;
						default:
							adFirstRation.key =jsonRation.getString("key");
							break;
						}
					} else {
						Ration ration 	 = new Ration();
						ration.nid 			 = jsonRation.getString("nid");
						ration.type 		 = jsonRation.getInt("type");
						ration.name 		 = jsonRation.getString("nname");
						ration.weight 	 = jsonRation.getInt("weight");
						ration.priority  = jsonRation.getInt("priority");
						testModel=jsonRation.getInt("testmodel");
						ration.testmodel = (testModel!=0);
						switch (ration.type) {
						case 8://multiply download ration parse
							JSONObject keyObj = jsonRation.getJSONObject("key");
							ration.key = keyObj.getString("siteID");
							ration.key2 = keyObj.getString("publisherID");
							break;
						default:
							ration.key =jsonRation.getString("key");
							break;
						}
						
						totalWeight += ration.weight;
						
						rationsList.add(ration);
					}					

				}
			}
		} catch (JSONException e) {
			Log.e("AdsMOGO SDK", "JSONException in parsing config.rations JSON. This may or may not be fatal.", e);
		}
		Collections.sort(rationsList);
		this.rationsList = rationsList;
		rollovers = this.rationsList.iterator();
	}
	
	/**
	 * Returns null if any element fails, discarding the URLs already collected.
	 */
	private List<String> parseImageJson(JSONArray json){
		List<String> imageList = new ArrayList<String>();
		try {
			for(int i=0;i<json.length();++i){
				String imageURL = json.getString(i);
				if(imageURL != null){
					imageList.add(imageURL);
				}
			}
		} catch (JSONException e) {
			Log.e("AdsMOGO SDK", "JSONException in parsing image JSON. This may or may not be fatal.", e);
			return null;
		}
		
		return imageList;
	}
	
	
	private Mogo parseMogoJsonString(String jsonString) {
		Mogo mogo = new Mogo();
		
		try {
			JSONObject json = new JSONObject(jsonString);
			mogo.type = json.getInt("banner_type");
			mogo.imageLink = json.getString("img_url");
			mogo.link = json.getString("redirect_url");
			mogo.description =  json.getString("ad_text");
			
			// Downloads synchronously; a failed download leaves image null, but the Mogo is still
			// returned.
			mogo.image = fetchImage(mogo.imageLink);

		} catch (JSONException e) {
			Log.e("AdsMOGO SDK", "Caught JSONException in parseMogoJsonString()", e);
			return null;
		}
		
		return mogo;
	}
	
	/**
	 * Every listed key is required; any missing one makes the method return null.
	 */
	private PublicCustom parsePublicCustomJsonString(String jsonString) {
		PublicCustom publicCustom = new PublicCustom();

		try {
			JSONObject json = new JSONObject(jsonString);
			publicCustom.type = json.getInt("ad_type");
			publicCustom.cid = json.getString("cid");
			publicCustom.imageLink = json.getString("img_url");
			publicCustom.iconLink = json.getString("AppIcon");
			publicCustom.appName = json.getString("AppName");
			publicCustom.link = json.getString("redirect_url");
			publicCustom.appDes = json.getString("AppDes");
			publicCustom.adText = json.getString("ad_text");
			publicCustom.linkType = json.getInt("link_type");
			publicCustom.launchType = json.getInt("launch_type");
			publicCustom.imageUrlList = parseImageJson(json.getJSONArray("AppImage"));
			// Pick image sizes that fit the screen
			switch (AlveLinManager.pngSize) {
			// For 240 and 320 screens, the 76x76 icon link is rewritten to 38x38. For 480 screens,
			// img_url1 replaces the banner when non-empty, the icon becomes 60x60 and screenshots
			// move from 104x156 to 208x312.
			case 1:
				publicCustom.iconLink = publicCustom.iconLink.replace("76x76", "38x38");
				break;
			case 2:
				publicCustom.iconLink = publicCustom.iconLink.replace("76x76", "38x38");
				break;
			case 3:
				if(!json.getString("img_url1").equals("")){
					publicCustom.imageLink = json.getString("img_url1");
				}
				publicCustom.iconLink = publicCustom.iconLink.replace("76x76", "60x60");
				for(int i=0;i<publicCustom.imageUrlList.size();i++){
					publicCustom.imageUrlList.set(i, publicCustom.imageUrlList.get(i).replace("104x156", "208x312"));
				}
				break;
			default:
				break;
			}
			
			publicCustom.image = fetchImage(publicCustom.imageLink);
			// The icon is downloaded only for link type 2.
			if(publicCustom.linkType == 2){
				publicCustom.appIcon = fetchImage(publicCustom.iconLink);
			}
		} catch (JSONException e) {
			Log.w("AdsMOGO SDK", "No Exchange Ad Show");//here is one point of failure of exchange
			return null;
		}
		
		return publicCustom;
	}

	/**
	 * Blocking download; any failure, including a malformed URL, returns null.
	 */
	public Drawable fetchImage(String urlString) {
		// grab input stream from the given urlString
		// and convert it into a drawable!
		try {
			URL url = new URL(urlString);
			InputStream is = (InputStream)url.getContent();
			Drawable d = Drawable.createFromStream(is, "src");
			is.close();
			return d;
		} catch (Exception e) {
			Log.w("AdsMOGO SDK", "Unable to fetchImage(): ", e);
			return null;
		}
	}

	/**
	 * Sets the location for AdsMogo SDK
	 * @param countryCode  "cn" for mainland China, anything else is treated as abroad
	 */
	public void setLocation(String countryCode) {
		this.countryCode = countryCode;
		// Switches the static key suffix for all instances; a null argument throws
		// NullPointerException.
		if (!this.countryCode.equalsIgnoreCase("cn")) {
			PREFS_STRING_COUNTRY = "en";
		} else {
			PREFS_STRING_COUNTRY = "cn";
		}
	}
	
	private boolean readOfflineFile() {
		try {
			Context context = contextReference.get();
			// The asset must be named keyAlveLin + ".config".
			InputStream is = context.getAssets().open(keyAlveLin + ".config");
			String jsonString = convertStreamToString(is);
			parseOfflineConfigurationString(jsonString);
			return true;
		} catch (IOException e) {
			Log.e("AdsMOGO SDK", "No Offline File");
			return false;
		}
	}
	
	/**
	 * Picks the fullscreen section for adType 6 and the banner section otherwise, each in a cn or
	 * en variant. The section is stored in preferences and memory like a fetched config, then
	 * parsed.
	 */
	private void parseOfflineConfigurationString(String jsonString) {
		try {
			JSONObject json;
			json = new JSONObject(jsonString);
			if (adType == 6) {
				if (countryCode.equalsIgnoreCase("cn")) {
					json = json.getJSONObject("fullscreen_cn");	
				} else {
					json = json.getJSONObject("fullscreen_en");	
				}					
			} else {
				if (countryCode.equalsIgnoreCase("cn")) {
					json = json.getJSONObject("banner_cn");
				} else {
					json = json.getJSONObject("banner_en");
				}
			}
			
			 Context context = contextReference.get();
			 SharedPreferences alveLinPrefs = context.getSharedPreferences(keyAlveLin, Context.MODE_PRIVATE);
			 SharedPreferences.Editor editor = alveLinPrefs.edit();
			 editor.putString(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_CONFIG, json.toString());
			 saveTempConfig(json.toString());
			 editor.commit();
				
			parseExtraJson(json.getJSONObject("extra"));
			parseRationsJson(json.getJSONArray("rations"));
			
		} catch (JSONException e) {
			Log.e("AdsMOGO SDK", "Unable to parse response from JSON. This may or may not be fatal.", e);
			extra=new Extra();
		} catch (NullPointerException e) {
			Log.e("AdsMOGO SDK", "Unable to parse response from JSON. This may or may not be fatal.", e);
			extra=new Extra();
		}
	}
	
	private void saveTempConfig(String jsonString) {
		// Cleared first so the static table holds one entry; another instance with a different key
		// or adType overwrites it and sends this one back to the network or preferences.
		tempConfig.clear();
		tempConfig.put(keyAlveLin + adType + PREFS_STRING_COUNTRY + PREFS_STRING_TEMPCONFIG, jsonString);
	}
	
	/**
	 * Resets static session state so the next load refetches and a location report can be sent
	 * again; stored preferences and the server index are left untouched.
	 */
	public static void clear(){
		Log.d("AdsMOGO SDK", "Is Cleaning");
		AlveLinTargeting.countryCode = "";
		AlveLinManager.isSendLocation = false;
		AlveLinManager.tempConfig.clear();		
	}
	
	public void setAdFirst(boolean adFirstFlag) {
		// Passing false lets only the next getRation call skip the adFirst ration.
		this.adFirstFlag = adFirstFlag;
	}
	
}
