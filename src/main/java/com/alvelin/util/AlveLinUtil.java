/*
 * URL templates that callers fill with String.format; every ad and report URL shares one host.
 * Only urlConfig changes, through changeURL. Because it is a public static field, the chosen
 * configuration server is shared by every manager in the process.
 */
package com.alvelin.util;

/**
 * Addresses of the ad platform's servers. Each is a format string whose arguments come in the
 * order that AlveLinManager passes them.
 */
public class AlveLinUtil {
	// appid, version, ad type, country
	private static final String[] urlConfigs = {
			"http://cfg.config-a.example/config?appid=%s&v=%s&adtype=%s&country=%s",
			"http://cfg.config-b.example/config?appid=%s&v=%s&adtype=%s&country=%s",
			"http://cfg.config-c.example/config?appid=%s&v=%s&adtype=%s&country=%s",
			"http://cfg.config-d.example/config?appid=%s&v=%s&adtype=%s&country=%s" };

	/**
	 * Starts at the first server; the tests show a failed fetch moving on to the others.
	 */
	public static String urlConfig = urlConfigs[0];

	private static final String adHost = "http://ad.adhost.example";

	// appid, nid, uuid, country, version, network type, os, device name
	public static final String urlMogo = adHost + "/house?appid=%s&nid=%s&uuid=%s&country=%s&v=%s&nt=%s&os=%s&dn=%s";
	// appid, ad type, country, uuid, network type
	public static final String urlExchange = adHost + "/exchange?appid=%s&adtype=%s&country=%s&uuid=%s&nt=%s";
	// appid, nid, uuid, ad type, version, country, network type
	public static final String urlPremium = adHost + "/premium?appid=%s&nid=%s&uuid=%s&adtype=%s&v=%s&country=%s&nt=%s";
	public static final String urlRecommend = adHost + "/recommend?appid=%s&nid=%s&uuid=%s&adtype=%s&v=%s&country=%s&nt=%s";
	// appid, nid, uuid, country, ad type
	public static final String urlCustom = adHost + "/custom?appid=%s&nid=%s&uuid=%s&country=%s&adtype=%s";
	/**
	 * Not a template: the tests post appid, data and nid in the request body, and a body without a
	 * valid signature is refused with 403.
	 */
	public static final String urlRecordData = adHost + "/record";
	// appid, uuid, sdk version, package, version name, version code, network type, operator, os,
	// device name, screen size, cpu, memory, country, city, latitude and longitude
	public static final String urlAudience = adHost + "/audience?appid=%s&uuid=%s&sdkv=%s&pkg=%s&vn=%s&vc=%s"
			+ "&nt=%s&op=%s&os=%s&dn=%s&ss=%s&cpu=%s&mem=%s&country=%s&city=%s&ll=%s";

	/**
	 * Points urlConfig at config server index (0 to 3).
	 */
	public static void changeURL(int index) {
		// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException and leaves urlConfig as it
		// was.
		urlConfig = urlConfigs[index];
	}
}
