/*
 * Builds Picasso's OkHttp downloader through each of its parent constructors unchanged. It adds
 * clearCache, which empties the OkHttp client's response cache when the client has one.
 */
package com.dalmevan.mangav3_lite;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;

import java.io.File;
import java.io.IOException;

public class OkHttp22Downloader extends OkHttpDownloader{

		public OkHttp22Downloader(Context context) {
			super(context);
		}

		public OkHttp22Downloader(File cacheDir) {
			super(cacheDir);
		}

		public OkHttp22Downloader(Context context, long maxSize) {
			super(context, maxSize);
		}

		public OkHttp22Downloader(File cacheDir, long maxSize) {
			super(cacheDir, maxSize);
		}

		public OkHttp22Downloader(OkHttpClient client) {
			super(client);
		}
		
	    /**
	     * Does nothing when the client has no cache. An IOException during eviction is ignored, so
	     * the cache may be left partly cleared.
	     */
	    public void clearCache() {
	    	Cache cache = getClient().getCache();
	      if (cache != null) {
		        try {
		        	cache.evictAll();
		        } catch (IOException e) {
		         //no haciendo nada 
		        }
		      }
	    }
}
