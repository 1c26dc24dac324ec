/*
 * Runs as a started Android service that periodically asks the server for new manga chapters and
 * posts a notification for each one. onCreate starts a Timer whose single TimerTask fires at once
 * and then every four hours, and onDestroy cancels it. Each tick calls
 * NotificacionNoticias.getNotificaciones and then, unless the shared comprobando flag shows a
 * check in progress, starts a worker thread. With no signed-in user, that thread compares the
 * chapters stored in the local notif_capitulos table with the server's latest ones; otherwise it
 * notifies every chapter the server returns. Each notification opens iuMenuVisor on a CoreCapitulo
 * and may start a download on Wi-Fi.
 */
package com.dalmevan.mangav3_lite.masters;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.core.database.c_Cursor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.R;
import com.dalmevan.mangav3_lite.iuMenuVisor;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NotifyService extends Service {
    /**
     * True while a worker thread is checking chapters. The timer thread sets it just before
     * starting the worker, and the worker clears it at its end, so a tick that arrives during a
     * long check skips the check instead of starting a second one.
     */
    boolean comprobando = false;
    /**
     * Built once by iniciarTimer and reused, because a java.util.Timer refuses to schedule a
     * TimerTask that has already been scheduled.
     */
    TimerTask timerTask;
    private Timer timer;
    private NotificationManager nm;
    /**
     * Static counter for notification ids. Each posted notification takes the current value and
     * increments it, so notifications from one process get distinct ids and do not replace one
     * another. The count restarts at 0 when the class is loaded again.
     */
    private static int id = 0;
    private static int countID;
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when it is started.
        return null;
    }

    public void onCreate() {
        super.onCreate();
        // nm must be set before the timer starts, because onDestroy relies on it.
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The task is scheduled with no delay, so the first check runs on the Timer's thread as
        // soon as the service is created.
        startCounter();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        // If the system kills the process, START_STICKY makes it recreate the service, and
        // onCreate then restarts the timer. The incoming intent carries nothing this service
        // reads.
        return START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops future ticks. A worker thread that is already checking runs on to its end, because
        // it is not a Timer thread.
        shutdownCounter();
        nm.cancel(R.string.service_started); // Cancel the persistent notification.
    }

    /**
     * Returns the same TimerTask on every call and builds it only on the first one.
     */
    private TimerTask iniciarTimer() {
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on every tick, even while a chapter check is still in progress; only
                    // the chapter check below is gated by comprobando.
                    NotificacionNoticias.getNotificaciones();
                    // The test and the set both happen on the single Timer thread, which runs
                    // ticks one after another.
                    if(!comprobando){
                        comprobando = true;
                        // The network, database and image work runs here so that the tick returns
                        // at once. A later tick may fire while this thread is still working.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    // A failure here is swallowed so that it cannot stop the
                                    // chapter check that follows.
                                    NotificacionNoticias.getVersion(Application.getContext());
                                } catch (Exception e) {}


                                try {

                                    // With nobody signed in, the device decides which chapters are
                                    // new from its own table; with a signed-in user, the server
                                    // decides and sends only the new ones.
                                    if(Application.getInstance().getCurrentUser() == null) {
                                        Sistema.c_ControlErrores.addToLog("Checking new chapters online");
                                        ArrayList<NotificacionCapitulo> lista_comprobar = new ArrayList<>();
                                        // The column order fixes the indices 0 to 5 read below.
                                        c_Cursor crs = c_ConexionesBD.getInstance().ExecuteCursor("Select mangadataid, last_chapter, titulo, source, img, sourceid from notif_capitulos");

                                        if (c_Cursor.moveToFirst(crs)) {
                                            Sistema.c_ControlErrores.addToLog("You have " + crs.getCount() + " to check");
                                            do {
                                                NotificacionCapitulo notificacion = new NotificacionCapitulo();
                                                notificacion.mangadataid = crs.getInt(0);
                                                notificacion.lastCapitulo = crs.getFloat(1);
                                                notificacion.titulo = crs.getString(2);
                                                notificacion.source = crs.getString(3);
                                                notificacion.imagen = crs.getString(4);
                                                notificacion.sourceid = crs.getInt(5);
                                                lista_comprobar.add(notificacion);
                                            } while (crs.moveToNext());
                                            crs.close();
                                        }
                                        // When the table has no rows, the list stays empty and the
                                        // check ends without any request.
                                        Sistema.c_ControlErrores.addToLog("You will check " + lista_comprobar.size());
                                        if (lista_comprobar.size() > 0) {
                                            try {
                                                String mangas = "";
                                                for (NotificacionCapitulo manga : lista_comprobar)
                                                    mangas += manga.mangadataid + ",";
                                                // Removes the trailing comma. For ids 12, 40 and 7
                                                // the loop builds "12,40,7," and this leaves
                                                // "12,40,7". The string is never empty here because
                                                // the list holds at least one entry.
                                                mangas = mangas.substring(0, mangas.length() - 1);
                                                // getServerData2 takes a flat list of alternating
                                                // keys and values, so this sends one field, ids.
                                                ArrayList<String> parametros = new ArrayList<>();
                                                parametros.add("ids");
                                                parametros.add(mangas);

                                                Sistema.c_ControlErrores.addToLog("Checking online" + mangas);
                                                Post post = new Post();

                                                String php = Sistema.source + "app_GetLastChapter.php";
                                                JsonArray datos = post.getServerData2(parametros, php);
                                                if (datos != null) {
                                                    Sistema.c_ControlErrores.addToLog("Checking result " + datos.size());
                                                    // Reply rows are matched to local rows by position:
                                                    // the i-th JSON object is taken as the answer for
                                                    // the i-th id sent. The server must therefore return
                                                    // one row per id, in the same order. If it returns
                                                    // fewer rows, get throws and the catch below logs
                                                    // the error before any notification is posted.
                                                    for (int i = 0, tama = lista_comprobar.size(); i < tama; i++) {
                                                        JsonObject json_data = datos.get(i).getAsJsonObject();
                                                        lista_comprobar.get(i).lastCapituloObtenido = json_data.get("CAPITULO").getAsFloat();
                                                        lista_comprobar.get(i).capituloidObtenido = json_data.get("ID").getAsInt();
                                                    }
                                                    for (int i = 0, tama = lista_comprobar.size(); i < tama; i++) {
                                                        Sistema.c_ControlErrores.addToLog("Checking " + lista_comprobar.get(i).titulo + " " + lista_comprobar.get(i).lastCapitulo + "(" + lista_comprobar.get(i).lastCapituloObtenido + ")");
                                                        // Only a strictly higher chapter number counts as
                                                        // new. A stored 41.5 against a fetched 42 notifies;
                                                        // 42 against 42 does nothing.
                                                        if (lista_comprobar.get(i).lastCapitulo < lista_comprobar.get(i).lastCapituloObtenido) {
                                                            Sistema.c_ControlErrores.addToLog("Creating notification");
                                                            NotificacionCapitulo aux = lista_comprobar.get(i);
                                                            // The stored chapter is raised before the
                                                            // notification is built, so the next check will not
                                                            // report the same chapter again, even if something
                                                            // below fails.
                                                            c_ConexionesBD.getInstance().ExecuteNonQuery("update notif_capitulos set last_chapter=" + aux.lastCapituloObtenido + " where mangadataid=" + aux.mangadataid);
                                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NotifyService.this);
                                                            NotificationManager mNotifyMgr =
                                                                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                            // The title comes from the stored row. The text
                                                            // shows the boxed Float, so chapter 42 reads
                                                            // "Chapter 42.0 available."
                                                            mBuilder.setSmallIcon(Sistema.getNotificationIcon())
                                                                    .setContentTitle(aux.titulo)
                                                                    .setContentText("Chapter " + aux.lastCapituloObtenido + " available.");


                                                            Bitmap bmp_portada = null;
                                                            try {
                                                                // Picasso's get() loads the cover synchronously,
                                                                // which is acceptable on this worker thread. On an
                                                                // IOException the notification is still posted, only
                                                                // without a large icon.
                                                                bmp_portada = Picasso.with(Application.getContext()).load(aux.imagen).get();
                                                                if (bmp_portada != null)
                                                                    mBuilder.setLargeIcon(bmp_portada);
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                            Intent visorIntent = new Intent(NotifyService.this, iuMenuVisor.class);
                                                            // CLEAR_TOP together with SINGLE_TOP delivers the
                                                            // intent to an existing iuMenuVisor, clearing any
                                                            // activities above it, instead of stacking a new
                                                            // instance.
                                                            visorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                            // Abro manga
                                                            CoreManga manga = CoreManga.getMangaOnlineFromMangadata(aux.mangadataid, null);
                                                            // Obtengo source
                                                            CoreSources source = new CoreSources();
                                                            // The source is rebuilt from the stored row's
                                                            // sourceid and source name rather than from the
                                                            // server's reply.
                                                            source.ID = aux.sourceid;
                                                            source.Name = aux.source;
                                                            // The string form of the Float, so chapter 42 is
                                                            // stored as "42.0".
                                                            source.UltimoCapitulo = aux.lastCapituloObtenido.toString();
                                                            source.mangaPadre = manga;
                                                            source.Web = manga.web;
                                                            // Obtengo capitulo y lo envio.
                                                            CoreCapitulo capitulo = new CoreCapitulo();
                                                            capitulo.capitulo = aux.lastCapituloObtenido;
                                                            capitulo.source = source;
                                                            capitulo.ID = aux.capituloidObtenido;
                                                            capitulo.IDManga = manga.ID;
                                                            try {
                                                                // Records the manga in the notificacion table. A
                                                                // failure here is ignored, so the notification is
                                                                // still shown.
                                                                c_ConexionesBD.getInstance().ExecuteNonQuery("insert into notificacion (mangaid) values(" + manga.ID + ")");
                                                            } catch (Exception e) { }
                                                            visorIntent.putExtra(iuMenuVisor.CHAPTER_OBJECT, capitulo);
                                                            // The request code is a random value from 0 to 99;
                                                            // for example, Math.random() returning 0.734 gives
                                                            // 73. With FLAG_UPDATE_CURRENT, a matching
                                                            // PendingIntent that already exists gets this
                                                            // intent's extras.
                                                            PendingIntent pi = PendingIntent.getActivity(NotifyService.this.getApplicationContext(), (int) (Math.random() * 100), visorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                            mBuilder.setContentIntent(pi);
                                                            // The post-increment means the first notification
                                                            // gets id 0, the next one 1, and so on.
                                                            mNotifyMgr.notify(id++, mBuilder.build());

                                                            // A download starts only when the auto-download
                                                            // setting is on and the current network is Wi-Fi;
                                                            // otherwise the user opens the chapter from the
                                                            // notification.
                                                            if (Sistema.auto_descarga_favorito && Sistema.chkNetworkStatus2() == Sistema.Network.WIFI){
                                                                Sistema.c_ControlErrores.addToLog("Automatic download");
                                                                capitulo.StartDownload();
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex){
                                                // Any exception in the id-based check is logged
                                                // here. Notifications and table updates already made
                                                // before it stay in place.
                                                ex.printStackTrace();
                                                Sistema.c_ControlErrores.addToLog("ERROR : " + ex.toString());
                                            }
                                        }
                                    }else{
                                        Sistema.c_ControlErrores.addToLog("Checking new chapters online for " + Application.getInstance().getCurrentUser().eMail);
                                        // No fields are sent. The request is identified by the
                                        // signed-in user's email, which Post's getServerData adds
                                        // to the fields it appends.
                                        ArrayList<String> parametros = new ArrayList<>();

                                        Post post = new Post();

                                        String php = Sistema.source + "app_GetLastChapter.php";
                                        // Every row returned counts as a new chapter. This branch
                                        // compares nothing locally and updates no last_chapter
                                        // value.
                                        JsonArray datos = post.getServerData2(parametros, php);
                                        if (datos != null) {

                                            Sistema.c_ControlErrores.addToLog("New chapters readed on WEB " + datos.size());

                                            // Each row is read for the fields MANGADATAID,
                                            // SOURCENAME, CAPITULO, ID and TITULO; a missing field
                                            // makes get return null and the call on it throw,
                                            // which ends the whole check.
                                            for (int y = 0, tam = datos.size(); y < tam;y++) {
                                                Sistema.c_ControlErrores.addToLog("Muestro notificacion");
                                                JsonObject json_data = datos.get(y).getAsJsonObject();
                                                CoreManga manga = CoreManga.getMangaOnlineFromMangadata(json_data.get("MANGADATAID").getAsInt(), null);

                                                // Obtengo source
                                                CoreSources source = new CoreSources();
                                                // The reply names no source id: it is the one of the
                                                // manga's sources that holds this manga data.
                                                for (CoreSources fuente : manga.getSourcesTask.call())
                                                    if (fuente.MangaID == json_data.get("MANGADATAID").getAsInt())
                                                        source.ID = fuente.ID;
                                                source.Name = json_data.get("SOURCENAME").getAsString();
                                                source.UltimoCapitulo = json_data.get("CAPITULO").getAsString();
                                                source.mangaPadre = manga;
                                                source.Web = manga.web;
                                                // Obtengo capitulo y lo envio.
                                                CoreCapitulo capitulo = new CoreCapitulo();
                                                // CAPITULO is read twice: as a float for the chapter
                                                // object, and as the server's own text for the
                                                // notification and UltimoCapitulo.
                                                capitulo.capitulo = json_data.get("CAPITULO").getAsFloat();
                                                capitulo.source = source;
                                                capitulo.ID = json_data.get("ID").getAsInt();
                                                capitulo.IDManga = manga.ID;

                                                try {
                                                    c_ConexionesBD.getInstance().ExecuteNonQuery("insert into notificacion (mangaid) values(" + manga.ID + ")");
                                                } catch (Exception e) { }
                                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(NotifyService.this);
                                                NotificationManager mNotifyMgr =
                                                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                // The text keeps the chapter exactly as the server
                                                // sent it. For source name S and chapter "42" it
                                                // reads "(S)Chapter 42 available."
                                                mBuilder.setSmallIcon(Sistema.getNotificationIcon())
                                                        .setContentTitle(json_data.get("TITULO").getAsString())
                                                        .setContentText("(" + source.Name + ")Chapter " + json_data.get("CAPITULO").getAsString() + " available.");


                                                Bitmap bmp_portada = null;
                                                try {
                                                    // The cover comes from the loaded manga's imagen
                                                    // here, whereas the other branch uses the img column
                                                    // stored in notif_capitulos.
                                                    bmp_portada = Picasso.with(Application.getContext()).load(manga.imagen).get();
                                                    if (bmp_portada != null)
                                                        mBuilder.setLargeIcon(bmp_portada);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                Intent visorIntent = new Intent(NotifyService.this, iuMenuVisor.class);
                                                visorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                visorIntent.putExtra(iuMenuVisor.CHAPTER_OBJECT, capitulo);
                                                PendingIntent pi = PendingIntent.getActivity(NotifyService.this.getApplicationContext(), (int) (Math.random() * 100), visorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                mBuilder.setContentIntent(pi);
                                                mNotifyMgr.notify(id++, mBuilder.build());
                                                // Follows the same rule as the other branch:
                                                // download only with the setting on and the network
                                                // on Wi-Fi.
                                                if (Sistema.auto_descarga_favorito && Sistema.chkNetworkStatus2() == Sistema.Network.WIFI){
                                                    Sistema.c_ControlErrores.addToLog("Comenzando autodescarga");
                                                    capitulo.StartDownload();
                                                }
                                        }
                                        }
                                    }
                                } catch (Exception ex) {
                                    // An exception in either branch ends the whole check and is
                                    // logged. Notifications posted before it remain.
                                    Sistema.c_ControlErrores.addToLog("Error: "+ex.toString());
                                }
                                // The flag is cleared after the try, so a check that failed with
                                // an exception does not block later ticks.
                                comprobando = false;
                            }
                        }.start();

                    }
                }
            };
        }
        return timerTask;
    }
    private void startCounter() {
        // The Timer is created only once and reused after that.
        if (timer == null) {
            timer = new Timer();
        }
        int tiempoComprobacionMinutos = 60;
        // 60 minutes is 60 × 60 × 1000 = 3,600,000 ms.
        int tiempoMilisegundos = tiempoComprobacionMinutos * 60 * 1000;
        // No delay, and a period of 3,600,000 × 4 = 14,400,000 ms, which is four hours. This value
        // fits in an int.
        timer.scheduleAtFixedRate(iniciarTimer(), 0, tiempoMilisegundos * 4);
    }

    private void shutdownCounter(){
        if (timer != null){
            // Once cancelled, the Timer cannot schedule again; a new service instance builds a new
            // Timer.
            timer.cancel();
        }
    }

    /**
     * Holds one row of notif_capitulos together with the server's answer for that row. A value of
     * -1 or "" marks a field that has not been filled yet.
     */
    class NotificacionCapitulo{
        int mangadataid = -1;
        float lastCapitulo = -1;
        String source = "";
        String imagen = "";
        String titulo = "";
        int sourceid = -1;
        /**
         * Boxed, so that toString can give the text stored in CoreSources.UltimoCapitulo.
         */
        Float lastCapituloObtenido = -1f;
        int capituloidObtenido = -1;

    }
}
