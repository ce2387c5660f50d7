/*
 * Plain data shared by four ad kinds. In the tests, getPublicCustom with type 0, 45, 48 and 54
 * reaches the custom, exchange, premium and recommend paths.
 */
package com.alvelin.obj;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * A custom, exchange, premium or recommend ad.
 */
public class PublicCustom {
	public int type;
	public String cid;
	public String imageLink;
	public String iconLink;
	public String appName;
	public String link;
	public String appDes;
	public String adText;
	public int linkType;
	public int launchType;
	public List<String> imageUrlList;
	public Drawable image;
	public Drawable appIcon;
}
