/*
 * Starts the app process and holds app-wide state. onCreate stores the singleton that getInstance
 * and getContext return, sets up crash and event reporting, and reads saved preferences into
 * Sistema. It then configures the image loader with the downloader field, picks the language and
 * country, waits up to 3 s for a value fetched from Sistema.web, and runs the BD.XML version
 * check. The current manga, chapter and user sit in synchronized fields that are written to disk
 * when set and read back from disk when empty.
 */
package com.dalmevan.mangav3_lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.CoreIdiomas;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.NotificacionNoticias;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.coreusuarios;
import com.dalmevan.mangav3_lite.masters.database.MiClaseEventListener;
import com.dalmevan.mangav3_lite.masters.database.MiEvento;
import com.dalmevan.mangav3_lite.masters.database.c_VersionBD;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class Application extends MultiDexApplication
{
    /**
     * Row layout codes; onCreate uses ROW_DETAIL or ROW_SINGLE as the default for
     * Sistema.lastRowDisplaySelected.
     */
    public static final int ROW_DETAIL = 1;
    public static final int ROW_SINGLE = 0;
    public static final int ROW_STYLED = 2;
    public static final int ROW_STYLED2 = 3;

    private static Application instance;
    public final CoreManga.Top100Adultos TOPADULTOS= new CoreManga.Top100Adultos();
    public final CoreManga.Top100Valorados TOPVALORADOS = new CoreManga.Top100Valorados();
    public final CoreManga.Top100Vistos TOPVISTOS = new CoreManga.Top100Vistos();
    public final ArrayList<CoreSources> SOURCES = new ArrayList<>();
    public ArrayList<coreusuarios> users = new ArrayList<>();
    /**
     * Created during class initialization, so it is bound to the Looper of the thread that first
     * loads this class.
     */
    public static final Handler mHandler = new Handler();
    public static boolean hayNoticia =false;
    public WebView wbNoticias;
    private coreusuarios user;
    private CoreManga MangaActual;
    private CoreCapitulo capituloActual;

    /**
     * Serializes on the calling thread while holding the lock; a null m throws
     * NullPointerException after the field has already been set to null.
     */
    public synchronized void setMangaActual(CoreManga m)
    {
        MangaActual = m;
        m.serializar();
    }

    /**
     * When the field is null, the manga is deserialized once and kept in it.
     */
    public synchronized CoreManga getMangaActual()
    {
        if (MangaActual == null)
            MangaActual = CoreManga.deserializar();
        return MangaActual;
    }

    public synchronized void setCapituloActual(CoreCapitulo c)
    {
        this.capituloActual = c;
        // Serialization runs on a new thread so the caller does not wait for the disk write; the
        // try covers only creating and starting that thread, not serializar itself.
        try {
            final CoreCapitulo cc = c;
            (new Thread(){
                @Override
                public void run() {
                    cc.serializar();
                }
            }).start();

        } catch (Exception e) {
        }
    }

    public synchronized CoreCapitulo getCapituloActual()
    {
        // Unlike getMangaActual, a deserialized chapter is not stored in the field, so while
        // capituloActual is null every call reads it from disk again.
        return capituloActual!=null?capituloActual:CoreCapitulo.deserializar();
    }

    /**
     * Receives the messages posted by ProgressThread, where arg1 holds the percentage and obj the
     * status text, if any.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                int total;
                total = msg.arg1;
                String input = "";
                if (msg.obj != null) {
                    input = msg.obj.toString();
                }
            } catch (Exception e) {
            }
        }
    };


    /**
     * Posts the progress of the BD.XML version check to the given handler: 0 with "Leyendo
     * BD.XML", one message per PORCENTAJE event with "Procesando BD.XML", then 100 with no text.
     * total and msg are shared with the listener below.
     */
    private class ProgressThread extends Thread {

        Handler mHandler;
        int total;
        Message msg;

        ProgressThread(Handler h) {
            mHandler = h;
        }

        public void run() {
            total = 0;
            msg = mHandler.obtainMessage();
            msg.arg1 = total;
            msg.obj = "Leyendo BD.XML";
            mHandler.sendMessage(msg);
            c_VersionBD version = new c_VersionBD();
            version.addMiEventoListener(new MiClaseEventListener() {
                @Override
                public void capturarMiEvento(MiEvento evt) {
                    switch (evt.getAccion()) {
                        case PORCENTAJE:
                            int porcentaje = (int) Sistema.parseDouble(evt.getAdicional()).doubleValue();
                            // Multiplying by 100 and dividing by 100.0 leaves the value as it was,
                            // e.g. 42 becomes 4200 / 100.0 = 42.0; total is still 0 during
                            // processing, so arg1 ends up as 42.
                            Double res = porcentaje * 100 / 100.0;
                            porcentaje = total + res.intValue();
                            msg = mHandler.obtainMessage();
                            msg.arg1 = porcentaje;
                            msg.obj = "Procesando BD.XML";
                            mHandler.sendMessage(msg);
                            break;
                    }
                }
            });
            version.CompruebaVersionBD("BD.XML");

            total = 100;
            msg = mHandler.obtainMessage();
            msg.arg1 = total;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Returns null until onCreate has run, since instance is assigned only there.
     */
    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * A null user deletes the tmp_usr file under Sistema.BD_PATH; otherwise the user's online
     * favorites are fetched before it is serialized.
     */
    public synchronized void setUser(coreusuarios c)
    {
        user = c;
        if(c == null)
        {
            new File(Sistema.BD_PATH + "tmp_usr").delete();
        }
        else {
            user.getFavoritosOnline();
            c.serializar();
        }
    }

    /**
     * Restores the user from disk on first use and caches it in the field; the restored user's
     * online favorites are fetched, as setUser does.
     */
    public synchronized coreusuarios getCurrentUser()
    {
        if (user == null && (user = coreusuarios.deserializar()) != null)
            user.getFavoritosOnline();
        return user;
    }

    /**
     * Tags crash reports with the current user's e-mail, or with "ALL user" when there is none;
     * the first getCurrentUser call may restore the user from disk.
     */
    public void logUser()
    {
        if(Application.getInstance().getCurrentUser() != null)
            Crashlytics.setUserName(Application.getInstance().getCurrentUser().eMail);
        else
            Crashlytics.setUserName("ALL user");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so getInstance and getContext already return this object for any code
        // called later in onCreate.
        instance = this;
        // Crashlytics is registered through Fabric before the Answers events below are logged;
        // those event calls sit in try blocks, so an exception there does not stop start-up.
        Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)
                .build();

        Fabric.with(fabric);
        try {
            Answers.getInstance().logCustom(new CustomEvent("Versiones")
                    .putCustomAttribute("Version", 1));
        }catch(Exception e){}
        // SOURCES starts empty, so this entry, with Idioma -1 and the localized sources label,
        // becomes its first element.
        CoreSources fo = new CoreSources();
        fo.Idioma = -1;
        fo.Name = getString(R.string.sources);
        SOURCES.add(fo);
        NotificacionNoticias.getNoticias();
        Sistema.InicializaEntorno(this);
        SharedPreferences sp = frgConfiguracion.getPreferences();
        //Inicializamos el tipo de vista a elegir
        Point dim = Sistema.getScreenSize();
        // The default row style depends on orientation: when the screen is wider than tall, e.g.
        // 1920 x 1080, it is ROW_DETAIL, otherwise ROW_SINGLE; a saved lastRowDisplaySelected
        // value overrides either default.
        if(dim.x > dim.y)
            Sistema.lastRowDisplaySelected = sp.getInt("lastRowDisplaySelected", Application.ROW_DETAIL);
        else
            Sistema.lastRowDisplaySelected = sp.getInt("lastRowDisplaySelected", Application.ROW_SINGLE);
        Sistema.rutaMangas = sp.getString("ruta", Sistema.BD_PATH);
        Sistema.zipDescarga = sp.getString("ZIP","ZIP");
        Sistema.parentalControl = sp.getBoolean("chkParentalControl", true);
        Sistema.auto_descarga_favorito =sp.getBoolean("auto_descarga_favorito", false);
        Sistema.pagina_inicio = sp.getInt("pagina_inicioo",0);
        Sistema.modo_descarga = sp.getInt("modo_descarga",1);
        // Maps the saved download mode to the archive format: 0 NONE, 1 ZIP, 2 CBR, 3 CBZ, any
        // other value ZIP; with no saved mode the default 1 gives ZIP.
        switch (Sistema.modo_descarga)
        {
            case 0:
                Sistema.zipDescarga="NONE";
                break;
            case 1:
                Sistema.zipDescarga="ZIP";
                break;
            case 2:
                Sistema.zipDescarga="CBR";
                break;
            case 3:
                Sistema.zipDescarga="CBZ";
                break;
            default:
                Sistema.zipDescarga="ZIP";
                break;
        }
        // Up to 3 download threads, and LIFO serves the most recently requested image first. The
        // memory cache is capped at 2,000,000 bytes, and disk entries in the cache directory under
        // BD_PATH expire after 864000 s, that is 10 days. downloader is a field initializer, so it
        // is already set when onCreate runs.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPriority(Thread.NORM_PRIORITY-1)
                .memoryCacheSize(2000000)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCache(new LimitedAgeDiscCache(new File(Sistema.BD_PATH+"cache"), 864000L))
                .imageDownloader(downloader)
                .build();
        ImageLoader.getInstance().init(config);

        // English is the default, and the checks below override it for a matching language code,
        // e.g. "es" gives ESPANOL while "ja" stays INGLES. The codes all differ, so at most one
        // check matches.
        Sistema.idioma = CoreIdiomas.INGLES;
        String countrycode = Locale.getDefault().getLanguage();

        if (countrycode.equals("en")) {
            Sistema.idioma = CoreIdiomas.INGLES;
        }
        if (countrycode.equals("es")) {
            Sistema.idioma = CoreIdiomas.ESPANOL;
        }
        if (countrycode.equals("pt")) {
            Sistema.idioma = CoreIdiomas.PORTUGUES;
        }
        if (countrycode.equals("de")) {
            Sistema.idioma = CoreIdiomas.ALEMAN;
        }

        if (countrycode.equals("zh")) {
            Sistema.idioma = CoreIdiomas.CHINO;
        }
        if (countrycode.equals("ru")) {
            Sistema.idioma = CoreIdiomas.RUSO;
        }
        if (countrycode.equals("it")) {
            Sistema.idioma = CoreIdiomas.ITALIANO;
        }
        if (countrycode.equals("fr")) {
            Sistema.idioma = CoreIdiomas.FRANCES;
        }

        try {
            Answers.getInstance().logCustom(new CustomEvent("Idiomas")
                    .putCustomAttribute("Idioma", CoreIdiomas.getIdioma(Sistema.idioma)));
        } catch (Exception e) {}

        // Either the network country or the locale country can set Sistema.country to "US"; when
        // both match, the Paises event is logged twice. Any other country leaves Sistema.country
        // unchanged, and exceptions, such as from a null telephony service, are ignored.
        try {  //telephonymanager
            TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = telManager.getNetworkCountryIso().toUpperCase();
            if("US".equals(countryCodeValue)) {
                Sistema.country = "US";
                Answers.getInstance().logCustom(new CustomEvent("Paises")
                        .putCustomAttribute("Pais", "US"));
            }
        } catch (Exception e) {}

        try {  //locale
            String countryCodeValue = Locale.getDefault().getCountry().toUpperCase();
            if("US".equals(countryCodeValue)) {
                Sistema.country = "US";
                Answers.getInstance().logCustom(new CustomEvent("Paises")
                        .putCustomAttribute("Pais", "US"));
            }
        } catch (Exception e) {}

        // onCreate waits for this fetch, polling every 100 ms for at most 3 s, below the 5 s after
        // which Android reports the app as not responding. stupidVariable is true when the fetched
        // value parses to 0 or when anything fails, and until the answer comes when the wait ends
        // first.
        try{
            Thread tStupid = new Thread(){
                public void run() {
                    super.run();
                    try{
                        String valor = Sistema.getWebString(Sistema.web + "/stupidVarible.txt");
                        Sistema.stupidVariable= Sistema.parseInt(valor) == 0;
                    }catch(Exception e){
                        Sistema.stupidVariable=true;
                    }
                }
            };

            tStupid.start();
            for(int espera = 0; espera < 30 && tStupid.isAlive(); espera++)
            {
                Thread.sleep(100);
            }
            if(tStupid.isAlive())
                Sistema.stupidVariable= true;
        }catch(Exception e){
            Sistema.stupidVariable= true;
        }

        // run() is called directly rather than start(), so the version check runs on the thread
        // executing onCreate, and onCreate returns only after it finishes.
        ProgressThread pt = new ProgressThread(handler);
        pt.run();
    }


    /**
     * Supplies image streams to the image loader by trying three sources in turn: an HTTP
     * connection, URL.getContent, and finally imageUri as a local file path.
     */
    public ImageDownloader downloader = new ImageDownloader() {
        @Override
        public InputStream getStream(String imageUri, Object extra) throws IOException {
            InputStream inputStream = null;

            // extra's text becomes the Referer header; it is empty when extra is null.
            String segura="";
            if(extra!=null){
                segura = extra.toString();
            }

            try {
                URL url = new URI(imageUri).toURL();
                URLConnection connection;
                connection = url.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");

                // Connect and read each time out after 40 s, and the timeout exception moves the
                // request to the fallbacks in the catch block.
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                try {connection.addRequestProperty("Referer", segura);} catch (Exception e) {}

                inputStream = connection.getInputStream();
            } catch (Exception e) {

                try {
                    // The cast throws when getContent returns something other than a stream; that
                    // is caught and the file fallback is tried next.
                    inputStream = (InputStream)new java.net.URL(imageUri).getContent();
                    if(inputStream!=null)
                        return inputStream;
                }catch(Exception f){

                }

                try {
                    Log.e("Manga World",e.getMessage());
                    inputStream = new FileInputStream(new File(imageUri));
                }catch(Exception f){
                    Log.e("Manga World",f.getMessage());
                    Log.e("MangaWorld"," Null inputStream : "+imageUri);
                }
            }

            return inputStream;
        }
    };
}
