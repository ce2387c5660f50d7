/*
 * Plain holder of the configuration's settings, read field by field by the layout and adapters.
 */
package com.alvelin.obj;

/**
 * The "extra" part of a configuration. The defaults keep the banner rotating.
 */
public class Extra {
	/**
	 * Seconds between rotations; flags such as locationOn and closeAdOn count as on only when they
	 * are 1.
	 */
	public int cycleTime = 30;
	public int locationOn;
	public int transition;
	public int improveClick;
	public int closeAdOn;
	public int adFirst;
	public String timestamp = "";
	public int version = -1;
	public int SDKversion;
	public String packageName = "";

	public int bgRed;
	public int bgGreen;
	public int bgBlue;
	public int bgAlpha;

	public int fgRed;
	public int fgGreen;
	public int fgBlue;
	public int fgAlpha;
}
