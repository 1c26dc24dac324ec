package com.squareup.picasso;

import android.content.Context;

import com.dalmevan.mangav3_lite.OkHttp22Downloader;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import java.util.Locale;

/**
 * Project class, not part of Picasso: it lives in Picasso's package to reach Picasso's
 * package-private members (the memory cache of an instance, OkHttpDownloader.getClient()).
 * Keeps the app's Picasso, built on OkHttp22Downloader, so the settings screen can empty its
 * memory and disk caches and show their size.
 */
public class PicassoTools {

	private static Picasso picasso;
	private static OkHttp22Downloader downloader;
	private static LruCache memoryCache;

	/**
	 * The app's Picasso (SplashScreen installs it as the singleton). Built on the first call;
	 * later calls return the same instance.
	 */
	public static synchronized Picasso getPicasso(Context ctx) {
		if (picasso == null) {
			Context app = ctx.getApplicationContext();
			downloader = new OkHttp22Downloader(app);
			memoryCache = new LruCache(app);
			picasso = new Picasso.Builder(app).downloader(downloader).memoryCache(memoryCache).build();
		}
		return picasso;
	}

	/**
	 * A new Picasso that shares the memory and disk caches of getPicasso(ctx) (so clearCache and
	 * getCacheSize cover it too) and sends every request through interceptor. Used by
	 * CustomPicasso, which keeps the instance.
	 */
	public static synchronized Picasso getPicasso(Context ctx, Interceptor interceptor) {
		getPicasso(ctx);
		OkHttpClient client = downloader.getClient().clone();
		client.interceptors().add(interceptor);
		return new Picasso.Builder(ctx.getApplicationContext()).downloader(new OkHttp22Downloader(client)).memoryCache(memoryCache).build();
	}

	/**
	 * Empties the memory cache and the disk cache. Does disk work: callers on the UI thread accept
	 * that.
	 */
	public static void clearCache() {
		if (Picasso.singleton != null)
			Picasso.singleton.cache.clear();
		if (memoryCache != null)
			memoryCache.clear();
		if (downloader != null)
			downloader.clearCache();
	}

	/**
	 * Size of the memory plus the disk cache, human readable ("12.3 MB").
	 */
	public static String getCacheSize() {
		long bytes = 0;
		if (Picasso.singleton != null && Picasso.singleton.cache != memoryCache)
			bytes += Picasso.singleton.cache.size();
		if (memoryCache != null)
			bytes += memoryCache.size();
		try {
			Cache cache = downloader != null ? downloader.getClient().getCache() : null;
			if (cache != null)
				bytes += cache.getSize();
		} catch (Exception e) {
		}
		return readable(bytes);
	}

	private static String readable(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		String[] units = {"KB", "MB", "GB"};
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
	}
}
