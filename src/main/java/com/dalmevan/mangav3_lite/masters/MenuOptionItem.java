/*
 * Holds a menu entry's text and image resource, plus a fragment; setFragment returns the item so
 * calls can be chained.
 */
package com.dalmevan.mangav3_lite.masters;

import android.support.v4.app.Fragment;

public class MenuOptionItem
{
	public String Text="";

	public int ImageResource=-1;
	
	public Fragment fragment;
	
	public MenuOptionItem(String text, int imageResource)
	{
		this.Text=text;
		this.ImageResource=imageResource;
	}
	
	public MenuOptionItem setFragment(Fragment f)
	{
		this.fragment=f;
		
		return this;
	}
}
