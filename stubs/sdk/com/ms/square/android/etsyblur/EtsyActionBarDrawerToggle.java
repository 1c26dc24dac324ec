package com.ms.square.android.etsyblur;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;

/**
 * Stand-in for etsyblur's com.ms.square.android.etsyblur.EtsyActionBarDrawerToggle (not served by any
 * package registry). Only the constructor NavigationDrawerFragment calls: a plain drawer toggle that
 * blurs nothing.
 */
public class EtsyActionBarDrawerToggle extends ActionBarDrawerToggle {

	public EtsyActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
	}
}
