/*
 * Keeps the last url sent and passes it to listeners: sendNoticiasBroadcast stores it and calls
 * the listeners in order until one returns true. A listener added later gets the stored url once,
 * on its first registration.
 */
package com.dalmevan.mangav3_lite.masters;

import java.util.ArrayList;

public class NoticiasNotification {
	
	static String urlSent=null;
	
	public interface OnNoticiasListener
	{
		boolean OnNoticiasArrived(String capitulo); 
	}	
	
	
	/** 
	  * Lista con los listeners de noticiaslisseners a addear o sacar
	 */
	
	private static  ArrayList<OnNoticiasListener> listeners = new ArrayList<NoticiasNotification.OnNoticiasListener>();
	
	public static void addListener(OnNoticiasListener noticiaslisteners) {

			if (!listeners.contains(noticiaslisteners))
			{
				listeners.add(noticiaslisteners);
				
				// Nothing is replayed before the first broadcast.
				if(urlSent!=null)
					noticiaslisteners.OnNoticiasArrived(urlSent);
			}

	}
	
	public static void removeListener(OnNoticiasListener noticiaslisteners) {
		if(listeners!=null)
				listeners.remove(noticiaslisteners);

	}
	
	/**
	 * Manda un broadcast para todas las noticias.
	 * @param url
	 */
	public static void sendNoticiasBroadcast(String url) {
		urlSent=url;
		for (OnNoticiasListener noti : listeners) 
		{
			try
			{
				// A true return stops delivery to the listeners after this one. An exception from
				// one listener is ignored, and the loop goes on.
				if(noti.OnNoticiasArrived(url))
					break;
			}
			catch (Exception ex)
			{
				
			}
			
		}
	}
	
}
