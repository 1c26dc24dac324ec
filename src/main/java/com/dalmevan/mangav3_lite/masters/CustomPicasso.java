package com.dalmevan.mangav3_lite.masters;

import android.content.Context;

import com.dalmevan.mangav3_lite.Application;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.IOException;

/**
 * Picasso con el que el lector y la ficha del manga cargan paginas y portadas. Los servidores de
 * paginas piden un Referer: cada peticion lleva el de la fuente del capitulo actual
 * (CoreSources.Segura), si tiene. Comparte las caches de PicassoTools.
 */
public class CustomPicasso {

	private static Picasso picasso;

	public static synchronized Picasso getImageLoader(Context ctx) {
		if (picasso == null)
			picasso = PicassoTools.getPicasso(ctx, new Interceptor() {
				@Override
				public Response intercept(Chain chain) throws IOException {
					Request request = chain.request();
					String segura = getSegura();
					if (segura.length() > 0)
						request = request.newBuilder().header("Referer", segura).build();
					return chain.proceed(request);
				}
			});
		return picasso;
	}

	/**
	 * Segura de la fuente del capitulo actual, o "" si no hay.
	 */
	private static String getSegura() {
		try {
			CoreCapitulo capitulo = Application.getInstance().getCapituloActual();
			if (capitulo != null && capitulo.source != null && capitulo.source.Segura != null)
				return capitulo.source.Segura;
		} catch (Exception e) {
		}
		return "";
	}
}
