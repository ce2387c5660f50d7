/*
 * Plain data for a house ad, filled by AlveLinManager.getMogo in the tests.
 */
package com.alvelin.obj;

import android.graphics.drawable.Drawable;

/**
 * A house ad.
 */
public class Mogo {
	public int type;
	public String imageLink;
	public String link;
	public String description;
	public Drawable image;
}
