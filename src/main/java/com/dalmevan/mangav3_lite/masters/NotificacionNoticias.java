package com.dalmevan.mangav3_lite.masters;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.BuildConfig;
import com.dalmevan.mangav3_lite.frgConfiguracion;
import com.dalmevan.mangav3_lite.frgNew;

/**
 * Avisos del servidor: la noticia del momento, las notificaciones y la version nueva de la app.
 * Son ficheros de texto bajo Sistema.web; si no existen (o no hay red) no pasa nada:
 * <ul>
 * <li>NOTICIA: una linea con la url de la pagina de la noticia; vacio = no hay noticia.</li>
 * <li>NOTIFICACIONES: una notificacion por linea, "id@titulo@texto@link" (link opcional; id entero
 * mayor que 0). Cada id se muestra una sola vez.</li>
 * <li>VERSION: la primera linea es el versionCode mas nuevo; el resto, la pagina (html) que
 * muestra frgNew.</li>
 * </ul>
 */
public class NotificacionNoticias {

	public static final String NOTICIA = "/noticia.txt";
	public static final String NOTIFICACIONES = "/notificaciones.txt";
	public static final String VERSION = "/version.txt";

	/**
	 * Preferencias (frgConfiguracion.getPreferences): ultima notificacion mostrada y ultima version
	 * avisada.
	 */
	private static final String ULTIMA_NOTIFICACION = "ultima_notificacion";
	private static final String VERSION_AVISADA = "version_avisada";

	/**
	 * Los ids de las notificaciones del servidor se suman a este, para no pisar los de NotifyService
	 * y DownloadService.
	 */
	private static final int ID_NOTIFICACION = 1000000;

	/**
	 * Lo llama Application.onCreate en el hilo principal antes de Sistema.InicializaEntorno, que es
	 * quien fija Sistema.web: la consulta se lanza en su propio hilo cuando onCreate ha terminado.
	 * Si hay noticia, se marca Application.hayNoticia y se avisa a los listeners de
	 * NoticiasNotification en el hilo principal. Nunca lanza excepciones.
	 */
	public static void getNoticias() {
		try {
			Application.mHandler.post(new Runnable() {
				@Override
				public void run() {
					new Thread() {
						@Override
						public void run() {
							try {
								final String url = primeraLinea(Sistema.getWebString(Sistema.web + NOTICIA));
								if (url.length() > 0) {
									Application.mHandler.post(new Runnable() {
										@Override
										public void run() {
											Application.hayNoticia = true;
											NoticiasNotification.sendNoticiasBroadcast(url);
										}
									});
								}
							} catch (Exception e) {
								Sistema.c_ControlErrores.addToLog("getNoticias: " + e);
							}
						}
					}.start();
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Muestra como notificaciones de Android las lineas de NOTIFICACIONES con id mayor que la
	 * ultima mostrada. Se llama desde el hilo del temporizador de NotifyService: nunca lanza.
	 */
	public static void getNotificaciones() {
		try {
			String texto = Sistema.getWebString(Sistema.web + NOTIFICACIONES);
			if (texto.length() == 0)
				return;

			SharedPreferences sp = frgConfiguracion.getPreferences();
			int ultima = sp.getInt(ULTIMA_NOTIFICACION, 0);
			int mayor = ultima;

			Context ctx = Application.getContext();
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

			for (String linea : texto.split("\n")) {
				String[] datos = linea.split("@", 4);
				if (datos.length < 3)
					continue;

				int id = Sistema.parseInt(datos[0]);
				if (id <= ultima)
					continue;

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
				mBuilder.setSmallIcon(Sistema.getNotificationIcon())
						.setContentTitle(datos[1].trim())
						.setContentText(datos[2].trim())
						.setAutoCancel(true);

				String link = datos.length > 3 ? datos[3].trim() : "";
				if (link.length() > 0) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					mBuilder.setContentIntent(PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_UPDATE_CURRENT));
				}

				nm.notify(ID_NOTIFICACION + id, mBuilder.build());

				if (id > mayor)
					mayor = id;
			}

			if (mayor > ultima)
				sp.edit().putInt(ULTIMA_NOTIFICACION, mayor).commit();

		} catch (Exception e) {
			Sistema.c_ControlErrores.addToLog("getNotificaciones: " + e);
		}
	}

	/**
	 * Si el servidor tiene una version mas nueva que la instalada (y no se ha avisado ya de ella),
	 * abre frgNew con su pagina.
	 */
	public static void getVersion(Context ctx) {
		String texto = Sistema.getWebString(Sistema.web + VERSION);
		int salto = texto.indexOf('\n');
		int version = Sistema.parseInt(salto < 0 ? texto : texto.substring(0, salto));

		SharedPreferences sp = frgConfiguracion.getPreferences();
		if (version > BuildConfig.VERSION_CODE && version > sp.getInt(VERSION_AVISADA, 0)) {
			sp.edit().putInt(VERSION_AVISADA, version).commit();

			Intent i = new Intent(ctx, frgNew.class);
			i.putExtra("web", salto < 0 ? "" : texto.substring(salto + 1).trim());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
	}

	private static String primeraLinea(String texto) {
		int salto = texto.indexOf('\n');
		return (salto < 0 ? texto : texto.substring(0, salto)).trim();
	}
}
