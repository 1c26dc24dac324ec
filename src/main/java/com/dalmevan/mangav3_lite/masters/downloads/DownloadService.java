/*
 * Runs a foreground Android service that downloads chapters queued in the downloads table, with up
 * to poolSize worker threads at once. onStartCommand does one of three things: it cancels one
 * chapter, stops the pool, or starts filling it. tryDownload puts the next COLA row, taken in
 * orden order, into each empty slot, then updates the progress notification. Each worker reports
 * start, progress, end, cancel and error through Downloadlistener callbacks posted to mHandler;
 * the end, cancel and error callbacks free the slot, refill the pool and send local broadcasts.
 * The iniciado flag, shared with the workers, decides whether an interrupt counts as a cancel or
 * returns the row to the queue.
 */
package com.dalmevan.mangav3_lite.masters.downloads;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.jalnenor.MButton;
import com.core.database.c_Cursor;
import com.dalmevan.mangav3_lite.iuMenuPrincipal;
import com.dalmevan.mangav3_lite.iuMenuVisor;
import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;

import java.io.Serializable;

public class DownloadService extends Service {

    /**
     * Notification id used both by startForeground and by the progress updates in tryDownload.
     */
    public static final Integer ID = 666;

    /**
     * Local broadcast action with a CapitulosDescargados under "capitulo", sent for each progress
     * step and once more with 100 of 100 when a chapter completes.
     */
    public static final String REFRESH_DATA_INTENT = "MANGAON_REFRESH_DATA_INTENT";
    /**
     * Local broadcast action sent when a worker begins, with the row under "CapitulosDescargados"
     * and ruta set to the manga's web value.
     */
    public static final String DOWNLOAD_STARTED = "DOWNLOAD_STARTED";
    /**
     * Local broadcast action sent when a chapter finishes, fails or is cancelled through
     * cancelDownload.
     */
    public static final String DOWNLOAD_ENDED = "DOWNLOAD_ENDED";
    /**
     * Intent extra holding the chapter id to cancel; -1, the default, means no cancel was asked.
     */
    public static final String CANCEL_DOWNLOAD = "CANCEL_DOWNLOAD";
    /**
     * Boolean intent extra; false stops the pool, and an absent extra counts as true.
     */
    public static final String INICIAR = "INICIAR";

    /**
     * Read once in onCreate to size thDownloadPool, and every loop over the pool uses it as its
     * bound, so it has to match the array length.
     */
    public static int poolSize = 3;
    /**
     * Counter for completion notification ids, raised once per notice so that each notice gets its
     * own entry.
     */
    private static int id = 0;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyMgr;
    /**
     * Bound to the thread that built the service; worker callbacks are posted here, so pool slots
     * and broadcasts are changed on that thread and not on the download threads.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by a start command and cleared by stop(); an interrupted worker reads it to choose
     * between cancelling and requeueing.
     */
    private boolean iniciado = false;

    private final IBinder mBinder = new DownloadBinder();
    /**
     * One slot per concurrent download; null marks a free slot.
     */
    private DownloadThread[] thDownloadPool;

    /**
     * Lets local clients that bind to the service get the running instance; getService is
     * package-private.
     */
    public class DownloadBinder extends Binder {
        DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
        int cancell_ID = intent.getIntExtra(CANCEL_DOWNLOAD,-1);
        if (cancell_ID != -1) {
            cancelDownload(cancell_ID);
            // The system may recreate the service after it is killed.
            return START_STICKY;
        }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            boolean iniciar = intent.getBooleanExtra(INICIAR, true);
            if (iniciar == false) {
                stop();
                return START_STICKY;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Set before any worker starts, so a later cancel interrupt is read as a cancel and not as
        // a stop.
        iniciado = true;
        Log.v("Download", "Starting Service");
        download();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each callback gets the worker itself, so a handler can read its download and aux objects.
     */
    public interface Downloadlistener {
        public void onDownloadStart(DownloadThread thread);

        public void onDownloadProgress(DownloadThread thread);

        public void onDownloadCancelled(DownloadThread thread);

        public void onDownloadEnd(DownloadThread thread);

        public void onDownloadError(DownloadThread thread);
    }

    @Override
    public void onDestroy() {
        // Running rows go back to COLA before the service is torn down.
        stop();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This builder is kept and reused by tryDownload for the ongoing progress notice; tapping
        // it opens iuMenuPrincipal with the DESCARGAS extra.
        mBuilder = new NotificationCompat.Builder(this);
        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder.setSmallIcon(Sistema.getNotificationIcon())
                .setContentTitle("Downloading ...")
                .setContentText("");
        Intent i = new Intent(this, iuMenuPrincipal.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("DESCARGAS", "DESCARGAS");
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                i, 0);
        mBuilder.setContentIntent(pi);
        // Allocated once; onStartCommand and the callbacks rely on it being non-null, which holds
        // because onCreate runs first.
        thDownloadPool = new DownloadThread[poolSize];
    }

    private void download() {
        // The service goes to the foreground before any worker starts.
        startForeground(ID,mBuilder.build());
        tryDownload();
    }

        /**
         * Synchronized refill. Each worker's start() marks its row DESCARGANDO before the next
         * slot queries, so each slot takes a different COLA row. For example, with 3 slots and 2
         * queued rows, slots 0 and 1 get workers, slot 2 finds no row and stays null, and the
         * notice reads "Downloading 2 mangas".
         */
        private synchronized void tryDownload(){
        int i = 0;
        for(i = 0;i < poolSize;i++) {
            if (thDownloadPool[i] == null) {
                thDownloadPool[i] = this.getDownloadThread();
                if (thDownloadPool[i] != null) {
                    thDownloadPool[i].setDownloadListener(downloadlistener);
                    thDownloadPool[i].start();
                }
            }
        }

        // Counts rows in COLA or DESCARGANDO; the value is null when the query failed.
        Integer numDescargas = this.getTotalDownload();
        if (numDescargas == null || numDescargas == 0) {
            stop();
            return;
        }
        mBuilder.setContentTitle("Downloading " + numDescargas + " mangas")
                .setContentText(numDescargas + " remaining")
                .setProgress(0, 0, true);
        mNotifyMgr.notify(ID, mBuilder.build());

        // Keep the service running while any slot is still busy
        for(i = 0;i < poolSize;i++) {
            if(thDownloadPool[i]!=null)
                return;
        }
        // Reached when rows are counted but no worker could be made, such as when every
        // getDownloadThread call failed.
        stop();
    }

    private Downloadlistener downloadlistener = new Downloadlistener() {
        @Override
        public void onDownloadStart(DownloadThread thread) {
            Intent in = new Intent(DOWNLOAD_STARTED);
            // The cast holds because getDownloadCapitulo builds the download with createChapter.
            thread.aux.ruta = ((CoreCapitulo)thread.download).source.mangaPadre.web;
            in.putExtra("CapitulosDescargados",thread.aux);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(in);
        }

        @Override
        public void onDownloadProgress(DownloadThread thread) {

            Intent in = new Intent(REFRESH_DATA_INTENT);
            // Copies the live counters into the serializable aux, because the broadcast carries
            // aux and not the download object.
            thread.aux.progreso = thread.download.progress;
            thread.aux.total = thread.download.total;
            in.putExtra("capitulo", thread.aux);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(in);
        }

        @Override
        public void onDownloadEnd(DownloadThread thread) {
            int i = 0;
            for(i = 0;i < poolSize;i++) {
                if (thDownloadPool[i] == thread) {
                    thDownloadPool[i] = null;
                    break;
                }
            }
            // The slot is freed first so this refill can reuse it; a thread that no longer holds
            // one (stop() cleared it) refills nothing. The completion notice uses its own id, so
            // stop() dropping the foreground notification does not remove it.
            if (i < poolSize)
                tryDownload();
            notifyDownloadComplete(false, thread);
        }

        // No completion notice here; when cancelDownload or stop() already cleared the slot, the
        // loop finds nothing and no refill runs (cancelDownload has refilled already).
        @Override
        public void onDownloadCancelled(DownloadThread thread) {

            int i = 0;
            for(i = 0;i < poolSize;i++) {
                if (thDownloadPool[i] == thread) {
                    thDownloadPool[i] = null;
                    break;
                }
            }
            if (i < poolSize)
                tryDownload();
        }

        @Override
        public void onDownloadError(DownloadThread thread) {
            // Same slot release and refill as the end callback; the completion notice then uses
            // the download's withError flag to pick its title.
            int i = 0;
            for(i = 0;i < poolSize;i++) {
                if (thDownloadPool[i] == thread) {
                    thDownloadPool[i] = null;
                    break;}
            }
            if (i < poolSize)
                tryDownload();
            notifyDownloadComplete(thread.download.withError, thread);
        }
    };

    /**
     * Adds a separate, auto-cancelling notice for one chapter, then sends a final 100-of-100
     * refresh and a DOWNLOAD_ENDED broadcast.
     */
    private synchronized void notifyDownloadComplete(boolean withError, DownloadThread thread) {
        // A local builder that shadows the field, so the foreground progress builder keeps its own
        // title and progress bar.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CoreCapitulo capitulo = (CoreCapitulo) thread.download;
        String title = "Download Complete";
        if (withError == true) {
            title = "Download with some error. See if it's completed";
        }
        mBuilder.setSmallIcon(Sistema.getNotificationIcon())
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(capitulo.source.mangaPadre.titulo + "  (" + capitulo.capitulo.toString() + ")");
        // The cover is shown only when the chapter object already holds a bitmap.
        if (capitulo.bmp_portada != null) {
            mBuilder.setLargeIcon((capitulo.bmp_portada));
        }

        // Tapping the notice opens the reader at this chapter, keyed by the chapter number text
        // and the manga's web value.
        Intent visorIntent = new Intent(this, iuMenuVisor.class);
        visorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String web = capitulo.source.mangaPadre.web;
        visorIntent.putExtra(iuMenuVisor.CHAPTER, capitulo.capitulo.toString());
        visorIntent.putExtra(iuMenuVisor.WEB, web);

        // The request code is 0 to 99. PendingIntents with the same request code and a matching
        // intent are one and the same, and FLAG_UPDATE_CURRENT replaces its extras with this
        // chapter's.
        PendingIntent pi = PendingIntent.getActivity(this.getApplicationContext(), (int) (Math.random() * 100), visorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        // The post-increment gives successive notices the ids 0, 1, 2 and so on, so a new notice
        // doesn't replace an earlier one.
        mNotifyMgr.notify(id++, mBuilder.build());

        Intent in = new Intent(REFRESH_DATA_INTENT);
        // Reports the chapter as 100 of 100 whatever the last progress step sent.
        thread.aux.progreso = 100;
        thread.aux.total = 100;
        in.putExtra("capitulo", thread.aux);
        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(in);

        Intent in2 = new Intent(DOWNLOAD_ENDED);
        thread.aux.ruta = ((CoreCapitulo) thread.download).source.mangaPadre.web;
        in2.putExtra("CapitulosDescargados", thread.aux);
        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(in2);
    }

    /**
     * Returns {CoreCapitulo, CapitulosDescargados} for the COLA row with the lowest orden, or null
     * when no row is queued.
     */
    private synchronized Object[] getDownloadCapitulo() {
        Object[] objetos = null;
        c_Cursor cursor = c_ConexionesBD.getInstance().ExecuteCursor("select title, chapter,sourceid, state, mangaid, " +
                "strftime('%d', t) as dia," +
                " strftime('%m', t) as mes," +
                " strftime('%Y', t) as y," +
                " _ID, image, chapterid, orden, sourcename from downloads " +
                "where state == " + DownloadObject.STATE.COLA.getValue() + " order by orden asc");
        if (c_Cursor.moveToFirst(cursor)) {
            CapitulosDescargados aux = new CapitulosDescargados();
            // The column indexes follow the select list: 0 title, 1 chapter, 2 sourceid, 3 state,
            // 4 mangaid, 8 _ID, 9 image, 10 chapterid, 11 orden, 12 sourcename. The date parts at
            // 5 to 7 are not read.
            aux.titulo = cursor.getString(0);
            aux.capitulo = cursor.getFloat(1);
            aux.source = cursor.getInt(2);
            aux.state = cursor.getShort(3);
            aux.mangaid = cursor.getInt(4);
            aux.chapterid = cursor.getInt(10);
            aux.sourceText = cursor.getString(12);
            aux.imagen = cursor.getString(9);
            aux._ID = cursor.getInt(8);
            aux.orden = cursor.getInt(11);
            CoreCapitulo objetoCapitulo = aux.createChapter();
            objetos = new Object[]{objetoCapitulo, aux};
            cursor.close();
        }
        return objetos;
    }

    /**
     * Looks up a row by chapterid in any state and returns null when none matches; cancelDownload
     * then throws on the null, and its catch ends the call.
     */
    private synchronized CapitulosDescargados getDownloadCapitulo(int ID) {
        CapitulosDescargados objetos = null;
        c_Cursor cursor = c_ConexionesBD.getInstance().ExecuteCursor("select title, chapter,sourceid, state, mangaid," +
                " strftime('%d', t) as dia," +
                " strftime('%m', t) as mes," +
                " strftime('%Y', t) as y," +
                " _ID, image, chapterid, orden, sourcename from downloads where chapterid=" + ID +
                " order by orden asc");
        if (c_Cursor.moveToFirst(cursor)) {
            CapitulosDescargados aux = new CapitulosDescargados();
            aux.titulo = cursor.getString(0);
            aux.capitulo = cursor.getFloat(1);
            aux.source = cursor.getInt(2);
            aux.state = cursor.getShort(3);
            aux.mangaid = cursor.getInt(4);
            aux.chapterid = cursor.getInt(10);
            aux.sourceText = cursor.getString(12);
            aux.imagen = cursor.getString(9);
            aux._ID = cursor.getInt(8);
            aux.orden = cursor.getInt(11);
            objetos = aux;
            cursor.close();
        }
        return objetos;
    }

    private synchronized int getRemaingDownloadObjects() {
        // The scalar is turned to text and parsed as an int; with no matching rows the count is 0.
        return Sistema.parseInt(c_ConexionesBD.getInstance().ExecuteEscalar("SELECT count(_id) from downloads " + "where state=" + DownloadObject.STATE.COLA.getValue() + " or state=" + DownloadObject.STATE.DESCARGANDO.getValue()).toString());
    }

    /**
     * Returns null when no row is queued or when building the worker throws, so tryDownload leaves
     * that slot empty.
     */
    private synchronized DownloadThread getDownloadThread() {
        DownloadThread th = null;
        try {
            Log.v("Download", "Getting new Download");
            Object[] objetos = getDownloadCapitulo();
            // objetos[0] is the CoreCapitulo from createChapter, used here as the worker's
            // DownloadObject.
            th = (objetos != null) ? new DownloadThread((DownloadObject) objetos[0], (CapitulosDescargados) objetos[1]) : null;
        } catch (Exception e) {
        }
        return th;
    }

    /**
     * Serializable copy of one downloads row, plus progress counters, that is carried in broadcast
     * extras and holds a stop handler for a list button.
     */
    public static class CapitulosDescargados implements Serializable {
        public CoreCapitulo ObjetoCapitulo;
        public int _ID;
        public Float capitulo;
        public int chapterid;
        public String imagen;
        public int mangaid;
        public int orden;
        public String ruta;
        public int source;
        public String sourceText;
        public Short state;
        public String titulo;
        /**
         * Filled from the download's progress and total in each progress callback, and forced to
         * 100 and 100 on completion.
         */
        public int progreso = 0;
        public int total = 0;
        public float porcentual = 0.0F;

        /**
         * Rebuilds a chapter from this row's ids and calls StopDownload on that new object.
         */
        public MButton.OnClickListener OnClickStopDownload = new MButton.OnClickListener() {
            @Override
            public void onClick(View v, int posicion, String BindingContext, String Binding) {
                CapitulosDescargados.this.createChapter().StopDownload();
            }
        };

        /**
         * Builds a fresh CoreManga, CoreSources and CoreCapitulo chain from the stored ids on
         * every call. On any exception it logs the error and returns null.
         */
        public CoreCapitulo createChapter() {
            CoreCapitulo capitulo;
            try {
                CoreManga mangaPadre = new CoreManga();
                mangaPadre.titulo = titulo;
                mangaPadre.ID = mangaid;
                mangaPadre.imagen = imagen;
                CoreSources sourceAux = new CoreSources();
                sourceAux.ID = source;
                sourceAux.MangaID = mangaid;
                sourceAux.mangaPadre = mangaPadre;
                capitulo = new CoreCapitulo();
                capitulo.source = sourceAux;
                capitulo.ID = chapterid;
                capitulo.capitulo = this.capitulo;
            } catch (Exception ex) {
                Sistema.c_ControlErrores.addToLog(ex.toString());
                capitulo = null;
            }
            return capitulo;
        }

        // Matches by chapter id, either against another CapitulosDescargados or a CoreCapitulo
        @Override
        public boolean equals(Object o) {
            // A null argument passes both casts, and each field read then throws, so null ends in
            // false. An object of another type fails both casts and also gives false.
            try {
                CapitulosDescargados aux = (CapitulosDescargados) o;
                return aux.chapterid == chapterid;
            } catch (Exception e) {
                try {
                    CoreCapitulo aux = (CoreCapitulo) o;
                    return aux.ID.intValue() == chapterid;
                } catch (Exception e1) {
                    return false;
                }
            }
        }
    }

    /**
     * Runs one DownloadObject step by step on its own thread and reports each stage through the
     * listener on mHandler.
     */
    public class DownloadThread extends Thread {

        private Downloadlistener downloadlistener;
        public DownloadObject download;
        public CapitulosDescargados aux;

        public DownloadThread setDownloadListener(Downloadlistener downloadlistener) {
            this.downloadlistener = downloadlistener;
            return this;
        }

        /**
         * Like the other four On* methods, it writes the new state to the download at once, then
         * posts the callback. The callback runs later on mHandler's thread, and any exception it
         * throws is discarded.
         */
        private void OnDownloadStart() {
            this.download.updateState(DownloadObject.STATE.DESCARGANDO);
            if (this.downloadlistener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DownloadThread.this.downloadlistener.onDownloadStart(DownloadThread.this);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        /**
         * Posts once per download step and changes no state.
         */
        private void OnDownloadProgress() {
            if (this.downloadlistener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DownloadThread.this.downloadlistener.onDownloadProgress(DownloadThread.this);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        private void OnDownloadCancelled() {
            this.download.updateState(DownloadObject.STATE.CANCELADO);
            if (this.downloadlistener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DownloadThread.this.downloadlistener.onDownloadCancelled(DownloadThread.this);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        private void OnDownloadEnd() {
            this.download.updateState(DownloadObject.STATE.DESCARGADO);
            if (this.downloadlistener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DownloadThread.this.downloadlistener.onDownloadEnd(DownloadThread.this);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        private void OnDownloadError() {
            this.download.updateState(DownloadObject.STATE.ERROR);
            if (this.downloadlistener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DownloadThread.this.downloadlistener.onDownloadError(DownloadThread.this);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        public DownloadThread(DownloadObject download, CapitulosDescargados aux) {
            this.download = download;
            this.aux = aux;
        }

        @Override
        public synchronized void start() {
            // Marking the row DESCARGANDO before the thread starts removes it from the COLA query,
            // so the next slot filled in the same tryDownload pass takes a different row.
            this.download.updateState(DownloadObject.STATE.DESCARGANDO);
            super.start();
        }

        @Override
        public void run() {
            super.run();
            // Lowers only this worker's priority.
            Thread.currentThread().setPriority(MIN_PRIORITY);
            this.download.start();
            this.OnDownloadStart();
            // Each download() call does one step and returns the new state; the loop goes on while
            // that state is DESCARGANDO and the thread is not interrupted, and posts one progress
            // callback per step.
            while ((this.download.download()) == DownloadObject.STATE.DESCARGANDO && !isInterrupted()) {
                this.OnDownloadProgress();
            }
            // An interrupt wins over the error check, and the state is set to CANCELADO before the
            // callback. An interrupt from stop() instead puts the row back in the queue, with no
            // callback.
            if (isInterrupted()) {
                if (!iniciado) {
                    this.download.updateState(DownloadObject.STATE.COLA);
                    return;
                }
                this.download.state = DownloadObject.STATE.CANCELADO;
                this.OnDownloadCancelled();
            } else if (this.download.state == DownloadObject.STATE.ERROR) {
                // The error state was left on the download by its last step.
                this.OnDownloadError();
            } else {
                // Any other state the step loop ended on counts as finished.
                this.OnDownloadEnd();
            }
        }
    }

    /**
     * Wraps the count and returns null when the query or its parse throws.
     */
    private synchronized Integer getTotalDownload() {
        Integer numDescargas = null;
        try {
            numDescargas = getRemaingDownloadObjects();
        } catch (Exception e) {
        }
        return numDescargas;
    }

    /**
     * Cancels by chapter id. If a worker holds that chapter, it is interrupted, the row is marked
     * CANCELADO, DOWNLOAD_ENDED is broadcast, and the slot is freed and refilled. Otherwise only
     * the row state and the broadcast change. The interrupted worker later posts its own cancel
     * callback, because iniciado is still true.
     */
    private void cancelDownload(int ID) {
        try {
            int i = 0;
            for (i = 0; i < poolSize; i++) {
                // download.ID is the chapterid set by createChapter, the same key that
                // getDownloadCapitulo(ID) queries.
                if (thDownloadPool[i] != null && thDownloadPool[i].download.ID == ID) {
                    thDownloadPool[i].interrupt();
                    CapitulosDescargados decarga = getDownloadCapitulo(ID);
                    decarga.createChapter().updateState(DownloadObject.STATE.CANCELADO);
                    Intent in = new Intent(DOWNLOAD_ENDED);
                    in.putExtra("CapitulosDescargados", decarga);
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(in);

                    // The slot is freed before tryDownload, so the refill can use it and the
                    // worker's later cancel callback finds no slot.
                    thDownloadPool[i] = null;
                    Log.v("Download", "Detenido el capitulo" + decarga.capitulo);
                    tryDownload();
                    return;
                }
            }

            // No running worker holds the chapter, so a queued row is simply marked cancelled.
            CapitulosDescargados decarga = getDownloadCapitulo(ID);
            decarga.createChapter().updateState(DownloadObject.STATE.CANCELADO);
            Intent in = new Intent(DOWNLOAD_ENDED);
            in.putExtra("CapitulosDescargados", decarga);
            Log.v("Download", "Detenido el capitulo" + decarga.capitulo);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(in);

        }catch(Exception e){}

    }

    /**
     * Running rows go back to COLA so a later start picks them up again, and their slots are
     * emptied. Only the foreground state is left; the service itself is not stopped here.
     */
    private void stop(){
        // Cleared before the interrupts, which the threads read it after.
        iniciado = false;
        try {
            int i = 0;
            for (i = 0; i < poolSize; i++) {
                if (thDownloadPool[i] != null) {
                    thDownloadPool[i].interrupt();
                    // The row is set back to COLA here, and the worker also writes COLA when it
                    // sees the interrupt with iniciado false.
                    thDownloadPool[i].download.updateState(DownloadObject.STATE.COLA);
                    thDownloadPool[i] = null;
                }
            }

            Log.v("Download", "Stop Download Service");
            // Passing true removes the progress notice, and completion notices keep their own ids.
            stopForeground(true);
        }catch (Exception e){}
    }
}
