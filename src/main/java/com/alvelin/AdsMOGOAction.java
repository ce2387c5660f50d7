/*
 * Reports once per install that the app was opened. action() stores the context and publisher id,
 * hashes a device identifier into deviceIDHash and picks a starting server. Unless a stored flag
 * says an earlier report succeeded, it then starts a background thread running actionRunnable. The
 * runnable sends a GET to one of four URLs built from the publisher id and the hash, and moves to
 * the next URL after each failure. A 200 response with a body writes the flag, so later calls skip
 * the report. getDeviceID, getIDByMAC and isPermission supply the identifier that convertToHex
 * turns into an MD5 hex string.
 */
package com.alvelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * AdsMogoAction.java
 * 
 * 本类用于当应用初始化时，向统计服务器发送用户打开应用的行为数据，
 * 发送成功后，即不再重复发送。
 * 
 * 本类中主要功能包括：
 * 1.初始化相应功能
 * 2.判断是否需要发送行为数据
 * 3.发送数据给服务器
 */
public class AdsMOGOAction {
	/**
	 * @params
	 * ADSMOGO：用于打印log的TAG
	 * urlAction0-3：发送行为数据的4个地址
	 * urlAction：发送行为数据的地址集合
	 * context：全局context
	 * publisherId：广告平台id
	 * testIndex：已重试的次数，超过3次后停止发送，初始化为0
	 * urlIndex：当前使用的地址在地址集合中的索引
	 * TIMEOUT_TIME：超时时间
	 * deviceIDHash：IMEI的MD5值，用于唯一认证用户
	 * isSend：是否结束发送行为数据的flag
	 */
	private static final String ADSMOGO = "AdsMogo Action SDK";
	private final static String urlAction0 = "http://cfg.action-a.example/Action.ashx?cid=%s&uid=%s";
	private final static String urlAction1 = "http://cfg.action-b.example/Action.ashx?cid=%s&uid=%s";
	private final static String urlAction2 = "http://cfg.action-c.example/Action.ashx?cid=%s&uid=%s";
	private final static String urlAction3 = "http://cfg.action-d.example/Action.ashx?cid=%s&uid=%s";
	/**
	 * Indexed by urlIndex; the failover in actionRunnable wraps with modulo 4, so this array's
	 * length and that constant must change together.
	 */
	private static final String[] urlAction = { urlAction0, urlAction1, urlAction2, urlAction3};
	private static Context context;
	private static String publisherId;
	/**
	 * Counts failed attempts in the current round; action() resets it before starting each new
	 * thread.
	 */
	private static int testIndex = 0;
	private static int urlIndex = 0;
	private static final int TIMEOUT_TIME = 1000 * 30; //超时时间 30秒
	private static String deviceIDHash = "";
	/**
	 * Loop condition for actionRunnable: set true on success or after the fourth failure, and
	 * reset to false by action() before a new thread starts.
	 */
	private static boolean isSend = false;
	
	
	/**
	 * 初始化行为统计相关
	 * 1.初始化全局context；
	 * 2.初始化广告平台id；
	 * 3.获取设备IMEI的MD5值；
	 * 4.获取随机值，在{url0, url1, url2}中随机选取起始地址
	 * 5.判断行为数据是否尚未发送成功，若是，则开启线程发送行为数据；
	 * 
	 * @param context
	 * @param publisherId
	 */
	public static void action(Context context, String publisherId){
		AdsMOGOAction.context = context;
		AdsMOGOAction.publisherId = publisherId;
		// An empty identifier stays empty after hashing, so the uid parameter is then sent blank.
		deviceIDHash = getDeviceID(context);
		deviceIDHash = convertToHex(deviceIDHash);
		// Math.random() is in [0, 1), so the start index is 0, 1 or 2; for example 0.7 gives 2.1,
		// cast to 2. Index 3 is reached only by failover.
		urlIndex = (int) (Math.random() * 3.0);
		SharedPreferences myPreferences = context
				.getSharedPreferences("AdsMogo Action SDK", Context.MODE_PRIVATE);
		// The flag defaults to true, so a fresh install reports; only a successful send stores
		// false, after which this method starts no thread.
		if (myPreferences.getBoolean("is_aciton", true)) {
			// Both counters are reset, so a round that follows an earlier exhausted round still
			// gets its full four attempts.
			isSend = false;
			testIndex = 0;
			new Thread(actionRunnable).start();
		}
	}
	
	/**
	 * Runnable for Action
	 */
	private static Runnable actionRunnable = new Runnable() {
		
		public void run() {
			while(!isSend){
				HttpClient httpClient = null;
				try{
					// A fresh client is built for each attempt with 30-second connect and read
					// timeouts, and is shut down in the finally block.
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_TIME);
					HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
					httpClient = new DefaultHttpClient(httpParameters);
					
					// Attempts start at urlIndex and advance modulo 4 on failure. For example, a
					// start of 2 tries 2, 3, 0, then 1.
					String url = String.format(urlAction[urlIndex], publisherId, deviceIDHash);
					
					HttpGet request = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(request);
					HttpEntity entity = httpResponse.getEntity();
					// A null entity leaves isSend false, so it counts as a failure just like a
					// non-200 status.
					if(entity != null){
						if(httpResponse.getStatusLine().getStatusCode() == 200){
							isSend = true;
							SharedPreferences myPreferences = context
									.getSharedPreferences("AdsMogo Action SDK", Context.MODE_PRIVATE);
							SharedPreferences.Editor myEditor = myPreferences.edit();
							// Persisting false makes later action() calls skip the report, even in
							// a new process.
							myEditor.putBoolean("is_aciton", false);
							myEditor.commit();
						}else{
							isSend = false;
						}
					}
				} catch(Exception ex){
					isSend = false;
					Log.i(ADSMOGO,"Caught ClientProtocolException in actionRunnable()",ex);
				} finally {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
				
				// After four failures testIndex reaches 4 and the loop stops, so each URL is tried
				// at most once per round. The stored flag stays true, so the next action() call
				// tries again.
				if(!isSend){
					urlIndex = (urlIndex + 1) % 4;
					testIndex++;
					if(testIndex > 3){
						isSend = true;
					}
				}
			}
		}
	};

	
	/**
	 * 计算MD5并转为十六进制字符串
	 * @param data
	 * @return
	 */
	public static String convertToHex(String data) {
		try {
			if (!TextUtils.isEmpty(data)) {
				if (data.equals("000000000000000")){
					return data + data + "00";
				}
				// getBytes() uses the platform default charset.
				byte[] tempData = data.getBytes();

				MessageDigest md = MessageDigest.getInstance("MD5");
				tempData = md.digest(tempData);
				StringBuffer buf = new StringBuffer();

				// Each digest byte becomes two lowercase hex digits: a signed byte of -1 becomes
				// 255 and then "ff", while 10 becomes "a" with a leading zero added, giving "0a".
				// A 16-byte MD5 digest therefore yields 32 characters.
				for (int offset = 0; offset < tempData.length; offset++) {
					int value = tempData[offset];
					if (value < 0) {
						value += 256;
					}

					if (value < 16) {
						buf.append("0");
					}
					buf.append(Integer.toHexString(value));
				}
				return buf.toString();
				
			}
			// Empty or null input gives an empty string, as does a missing MD5 algorithm below.
			return "";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	
	/**
	 * 获取设备IMEI，获取失败时以MAC地址代替
	 * @param context
	 * @return
	 */
	public static String getDeviceID(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = "";
		try {
			// The IMEI is read only when the permission is granted; a denied permission or any
			// exception leaves tmDevice empty and leads to the MAC fallback.
			if (isPermission(context, "android.permission.READ_PHONE_STATE")) {
				tmDevice = tm.getDeviceId();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (TextUtils.isEmpty(tmDevice)) {
			Log.w(ADSMOGO, "No IMEI");
			tmDevice = getIDByMAC(context);
			// getIDByMAC returns null when reading the Wi-Fi info throws; an empty MAC string is
			// returned as it is.
			if (tmDevice == null) {
				Log.w(ADSMOGO, "Failed to take mac as IMEI");
				return "";
			}
		}
		return tmDevice;
	}
	
	/**
	 * Returns the Wi-Fi MAC address, or null if the service lookup or the read throws.
	 */
	private static String getIDByMAC(Context context) {
		String strMacAdd = null;
		try {
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			strMacAdd = wifiInfo.getMacAddress();
		} catch (Exception ex) {
			Log.i(ADSMOGO,
					"Could not read MAC, forget to include ACCESS_WIFI_STATE permission?",
					ex);
		}
		return strMacAdd;
	}
	
	
	/***
	 * 判断是否有指定权限
	 * 
	 * @param context
	 *            上下文
	 * @param permission
	 *            权限
	 * @return true or false
	 */
	public static boolean isPermission(Context context, String permission) {

		PackageManager packageManager = context.getPackageManager();

		// Checks the permission for this app's own package.
		if (packageManager.checkPermission(permission, context
				.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}
}
