/*
 * Static readers of device facts, each working on its own from the given Context, through platform
 * services and /proc. String results go through URLEncoder.encode, so they can be placed straight
 * into AlveLinUtil's report query strings.
 */
package com.alvelin;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Readings of the device for the ad platform's reports, each ready to go into a URL query.
 */
public class GetUserInfo {

	/** "WIFI", "MOBILE" and so on, or "none" without a connection. */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// The one-argument encode uses the platform's default charset; a name with a space would
		// come out with a plus sign.
		return info == null ? "none" : URLEncoder.encode(info.getTypeName());
	}

	/** The mobile network operator's name, empty when there is none. */
	public static String getOperators(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm.getNetworkOperatorName();
		// A device with no mobile network usually returns an empty name, which passes through as
		// empty.
		return name == null ? "" : URLEncoder.encode(name);
	}

	/** The processor's name from /proc/cpuinfo, else the hardware's. */
	public static String GetCPUInfo() {
		String cpu = Build.HARDWARE;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The first line starting with either key wins. Its value is whatever follows the
				// first colon, trimmed, so "Hardware : foo" gives "foo".
				if (line.startsWith("model name") || line.startsWith("Hardware")) {
					cpu = line.substring(line.indexOf(':') + 1).trim();
					break;
				}
			}
			reader.close();
		} catch (IOException e) {
			// no /proc/cpuinfo: keep the hardware's name
		}
		return URLEncoder.encode(cpu);
	}

	/** Total memory in bytes. */
	public static String getMemoryInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// Only digits, so no encoding is needed.
		return String.valueOf(info.totalMem);
	}
}
