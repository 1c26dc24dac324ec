/*
 * Picks one ad network, starts its SDK and shows its ads at a rate set by the server. The chosen
 * network is stored as an enum ordinal under "add_network" in the "Manga World" preferences. The
 * constructor reads that value, and updateNetwork refreshes it and the show interval from the
 * server on a background thread. initAds must run for the current network before preLoadAdd or
 * showAds, because those use the SDK objects it creates. showAds counts calls against veces, and
 * onPause/onResume pass lifecycle events on to the SDKs that need them.
 */
package com.dalmevan.mangav3_lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.appbrain.AppBrain;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.interstitial.RevMobFullscreen;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class Publicidad {
	
	/**
	 * Only the RevMob listener below calls this: start when an ad is displayed, end when the EULA
	 * is accepted or rejected.
	 */
	public interface AdsListener
	{
		public void onAddEnded();
		public void onAddStarted();
	}
	
	/**
	 * Ordinals are what the preferences and the server file store: 0 is NONE, 1 is REBMOV, and so
	 * on up to 5 for APPBRAIN.
	 */
	public enum Network
	{
		NONE,
		REBMOV,
		ADMOB,
		ADCOLONY,
		STARTAPP,
		APPBRAIN;
	}
	
	private static Publicidad instance = null;
	
	/**
	 * Returns null until newInstance has run. newInstance replaces any earlier instance rather
	 * than reusing it.
	 */
	public static Publicidad getInstance() 
	{
		return instance;
	}
	
	public static Publicidad newInstance(Activity act) 
	{
		instance = new Publicidad(act);
		return instance;
	}
	
	/**
	 * Static and only ever incremented, so once initAds has run more than 20 times, every later
	 * call also starts updateNetwork.
	 */
	private static int AutoCheckOnlineCount = 0;	
	

	Network network = Network.REBMOV;
	/**
	 * Number of calls to skip between ads; 0 makes every showAds call show one.
	 */
	int veces = 0;

    Activity act;
    
    private Publicidad(Activity act)
    {
        this.act = act;
        SharedPreferences pref = act.getSharedPreferences("Manga World", Activity.MODE_PRIVATE);
        // A missing key yields 1, which is REBMOV. A stored index outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException here, outside any try.
        int pref_net = pref.getInt("add_network", 1);
        network = Network.values()[pref_net];
    }
    
    public void updateNetwork(){
    	(new Thread() { 
    		@Override
    		public void run() {
    			if(Sistema.sinPublicidad)
    			{
    				network = Network.NONE;
    			}
    			else
    			{
	    			SharedPreferences pref = act.getSharedPreferences("Manga World", Activity.MODE_PRIVATE);
	    	        int pref_net = pref.getInt("add_network", 1);
	    	        String ad = Sistema.getWebString(Sistema.source + "add_network_android.txt");
	    	        int valor = Sistema.parseInt(ad);
	    	        String vecesWeb = Sistema.getWebString(Sistema.source + "add_network_android_veces.txt");
	    	        veces = Sistema.parseInt(vecesWeb);
	    	        // Setting the counter equal to veces makes the next showAds call show an ad at
	    	        // once.
	    	        vecesMostradas = veces;
	    	        network = Network.values()[valor];
	    	        pref.edit().putInt("add_network", valor).commit();
	    	        // network is assigned before this call so that initAds starts the new
	    	        // network's SDK; an unchanged value skips re-initialization.
	    	        if(pref_net != valor)
	    	        	initAds();
    			}
    		}
    	}).start();
    }
	
	public void initAds()
	{
		try
		{
			AutoCheckOnlineCount++;
			if(AutoCheckOnlineCount > 20)
				updateNetwork();
			PackageManager manager = Application.getContext().getPackageManager();
		    PackageInfo info = manager.getPackageInfo(Application.getContext().getPackageName(), 0);
			String version = info.versionName;
			
			// ADMOB and NONE start nothing. Any exception from the package lookup or an SDK is
			// logged and swallowed.
			switch (network) {
			case ADMOB:
				break;
			case REBMOV:
				revmob = RevMob.start(act, "YOUR_REVMOB_APP_ID");
				revmob.printEnvironmentInformation(act);
			    break;

			case APPBRAIN:
				AppBrain.init(act);
				break;
				
			case ADCOLONY:					// Start AdColony with the app ID and the ID of the zone to use
	            AdColony.configure(act, "version:" + version + ",store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");  // The first parameter is the current activity, the second is a String formatted like so: "version:[app version],store:google". The third is the app_id, and the fourth is the zone_id
	        
	            // Register the listener for notifications when ad availability status changes
	            AdColony.addAdAvailabilityListener( new AdColonyAdAvailabilityListener()
	            {
	                public void onAdColonyAdAvailabilityChange( boolean available, String zone_id )
	                {
	                }
			});
				break;
			case STARTAPP:
				StartAppSDK.init(act, "YOUR_STARTAPP_APP_ID", true);
				startAppAd = new StartAppAd(act);
				break;
			}
		}
		catch (Exception ex) 
		{
			Sistema.c_ControlErrores.addToLog(ex.toString());
		}
	}
	
	/**
	 * Created only by initAds under STARTAPP. updateNetwork switches to STARTAPP before its initAds
	 * creates it, so onPause and onResume skip it while it is null; showAds uses it without checking.
	 */
	private StartAppAd startAppAd;
	
	private RevMobFullscreen mRevMobFullscreen;
	private RevMob revmob;
	RevMobAdsListener revMobListener = new RevMobAdsListener() {
	    @Override
	    public void onRevMobSessionIsStarted() {
	        Log.i("[RevMob]", "onRevMobSessionIsStarted");
	    }
	    @Override
	    public void onRevMobSessionNotStarted(String message) {
	        Log.i("[RevMob]", "onRevMobSessionNotStarted");
	    }
	    @Override
	    public void onRevMobAdReceived() {
	        Log.i("[RevMob]", "onRevMobAdReceived");
	    }
	    @Override
	    public void onRevMobAdNotReceived(String message) {
	        Log.i("[RevMob]", "onRevMobAdNotReceived");
	    }
	    @Override
	    public void onRevMobAdDisplayed() {
	        Log.i("[RevMob]", "onRevMobAdDisplayed");
	        mAdsListener.onAddStarted();
	    }
	    @Override
	    public void onRevMobAdClicked() {
	        Log.i("[RevMob]", "onRevMobAdClicked");
	    }
	    @Override
	    public void onRevMobEulaIsShown() {
	        Log.i("[RevMob]", "onRevMobEulaIsShown");
	    }
	    @Override
	    public void onRevMobEulaWasAcceptedAndDismissed() {
	        Log.i("[RevMob]", "onRevMobEulaWasAcceptedAndDismissed");
	        mAdsListener.onAddEnded();
	    }
	    @Override
	    public void onRevMobEulaWasRejected() {
	        Log.i("[RevMob]", "onRevMobEulaWasRejected");
	        mAdsListener.onAddEnded();
	    }
	};
	/**
	 * Only RevMob preloads: a video on WiFi, a fullscreen ad otherwise. It needs the revmob object
	 * created by initAds, and any failure is only logged.
	 */
	public void preLoadAdd()
	{
		try
		{
			switch (network) {
			case ADCOLONY:
				break;

			case APPBRAIN:
				break;

			case REBMOV:
				if(Sistema.chkNetworkStatus2() == Sistema.Network.WIFI)
				{
	    			mRevMobFullscreen = revmob.createVideo(act, revMobListener);
				}
	    		else
	    		{
	    			mRevMobFullscreen = revmob.createFullscreen(act, revMobListener);
	    		}
				break;
			case STARTAPP:
				break;
				
			}
		} catch (Exception ex) {
			Sistema.c_ControlErrores.addToLog(ex.toString());
		}
	}
	
	int vecesMostradas = 0;
	/**
	 * The act parameter, not the stored field, is used for the AdColony orientation and the
	 * AppBrain interstitial.
	 */
	public void showAds(boolean precargar, Activity act)
	{
		
		if(!Sistema.sinPublicidad)
		{
			try
			{
				// With veces = 2 the counter goes 0, 1, 2. The ad shows at 2, then the counter
				// passes veces and wraps to 0, so one call in three shows an ad.
				if(vecesMostradas == veces)
				{
					switch (network) {
					case ADCOLONY:
			            if ( !AdColony.isTablet() )
			                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			            
			            AdColonyVideoAd ad = new AdColonyVideoAd();
			            ad.show();
			            // Clearing the flag skips the preload step below for AdColony.
			            precargar = false;
						break;
						
					case APPBRAIN:
		    			AppBrain.getAds().showInterstitial(act);
						break;
						
					case ADMOB:
						break;
						
					case REBMOV:
						if(mRevMobFullscreen !=  null)
							mRevMobFullscreen.show();
						break;
						
					case STARTAPP:
						startAppAd.showAd(new AdDisplayListener() {
							
							@Override
							public void adHidden(Ad shownAd) {
								
							}
							
							@Override
							public void adDisplayed(Ad shownAd) {
								
							}
							
							@Override
							public void adClicked(Ad shownAd) {
								
							}
							
							@Override
							public void adNotDisplayed(Ad shownAd) {
								
							}
						});
						// Loads the next StartApp ad right after showing one, since preLoadAdd
						// does nothing for this network.
						startAppAd.loadAd();
						break;
					}	
				}
				vecesMostradas++;
				if(vecesMostradas > veces)
					vecesMostradas = 0;
				
				if(precargar)
					preLoadAdd();
							
			}
			catch (Exception ex) 
			{
				Sistema.c_ControlErrores.addToLog(ex.toString());
			}
		}
	}
	

	/**
	 * Only AdColony and StartApp receive lifecycle forwarding.
	 */
	public void onPause() {
		switch (network) {
		case ADCOLONY:
			AdColony.pause();	
			break;
		case STARTAPP:
			if (startAppAd != null)
				startAppAd.onPause();
			break;
		}
	}

	public void onResume() {
		switch (network) {
		case ADCOLONY:
			AdColony.resume(act);
			break;
		case STARTAPP:
			if (startAppAd != null)
				startAppAd.onResume();
			break;
		}
	}

	/**
	 * This default does nothing, so the RevMob callbacks have a target before setAdsListener is
	 * called.
	 */
	AdsListener mAdsListener = new AdsListener() {
		
		@Override
		public void onAddStarted() {
			
		}
		
		@Override
		public void onAddEnded() {
			
		}
	};
	
	public void setAdsListener(AdsListener listener)
	{
		mAdsListener = listener;
	}
	
}
