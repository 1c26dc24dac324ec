/*
 * Holds one manga's data and loads mangas, their sources, chapters, synopses and comments from
 * server scripts under Sistema.source, from info.txt folders under Sistema.rutaMangas and from the
 * local fav table. Each list loader posts parameters with Post, walks the JsonArray reply and
 * builds a CoreManga field by field, deriving the vote average, age rating, localized genre text
 * and last-read chapter on the way; the nested ISupportIncrementalLoading classes page through
 * those loaders, passing the requested offset as from and TO as to. A manga's sources are fetched
 * by getSources or the getSourcesTask callable, which store the ordered list in fuentes, and
 * getCapitulos then loads one source's chapters on an MThread and reports start, arrival or
 * cancellation to a single weakly held CapitulosNotification listener. writeObject and readObject
 * define a fixed field sequence so that serializar and deserializar can save and restore one manga
 * in a single file.
 */
package com.dalmevan.mangav3_lite.masters;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.jalnenor.ISupportIncrementalLoading;
import com.jalnenor.MButton;
import com.jalnenor.Tools;
import com.core.database.c_Cursor;
import com.core.database.iBindable;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.R;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public mutable fields make up the model, so loaders fill instances directly after the
 * no-argument constructor. Serialization does not use the default field layout: writeObject and
 * readObject below write and read an explicit sequence, so any field left out of that sequence is
 * lost when the object goes through serializar and deserializar.
 */
public class CoreManga implements Serializable {
    /**
     * Must stay unchanged for files already written by serializar to be readable; a different
     * value makes ObjectInputStream reject the stored object, and deserializar then returns null.
     */
    private static final long serialVersionUID = 7731134232691916830L;
    /**
     * File name appended to Sistema.BD_PATH by serializar and deserializar; there is one slot, so
     * each save overwrites the previous manga.
     */
    public static final String SERIALNAME = "tmp_mang";
    /**
     * Prepended to the title of every manga that the online loaders rate NC17, so a title "Abc" is
     * shown as "(+17)Abc" with no space in between.
     */
    public static final String Adult_Prefix = "(+17)";
    /**
     * Value passed as the to argument by every incremental loader below, while the offset they
     * receive becomes from; changing it changes the size requested from the server for each page.
     */
    private static final int TO = 50;

    /**
     * -1 means the manga has no server id; equals then compares titles instead of ids, and
     * folder-loaded mangas keep this value. Written with writeInt, so it must never be null when
     * the object is serialized.
     */
    public Integer ID = -1;
    public Integer IDManga = -1;
    public Integer autorID = -1;
    /**
     * Language code sent with source requests; the list loaders stamp the idioma they were called
     * with, so a manga from a loader called with -1 carries -1 here.
     */
    public Integer idioma = -1;
    public Integer source = -1;
    /**
     * Average score as text, computed by the loaders as total points divided by votes with two
     * decimals, or "0" when there are no votes.
     */
    public String puntuacion = "0";
    public Integer lecturas = 0;
    /**
     * Not part of the writeObject sequence, so it is null after deserializar.
     */
    public int[] colorPredominante;
    public String cabecera1 = "";
    public String fecha = "";
    public String autor = "";
    public String titulo = "";
    /**
     * Cache for getSinopsis: a non-empty value is returned without a request, an empty one
     * triggers a fetch.
     */
    public String Sinopsis = "";
    /**
     * For folder-loaded mangas this is the absolute folder path, which the local source and the
     * local chapter scan use as their root; getMangaOnlineFromMangadata fills it from the server's
     * WEB column.
     */
    public String web = "";
    public String imagen = "";
    /**
     * Set only by the folder loaders; when true, the source lookups build a single local source
     * instead of asking the server, and chapter loading lists files instead.
     */
    public boolean local = false;
    public Float ultimoCapitulo = 0.0f;
    /**
     * Filled by the loaders from coreMarcador through getUltimoCapituloLeido; it is not in the
     * writeObject sequence, so it is null after deserializar.
     */
    public Float ultimoCapituloLeido = 0.0f;
    public boolean isListado = false;
    /**
     * Nullable counter; it is written as an object rather than an int, so null survives
     * serialization.
     */
    public Integer sinLeer = null;
    /**
     * Localized, comma-separated genre names produced by getListaEstilos from the flags below.
     */
    public String generos = "";

    /**
     * Each genre flag matches the server column of the same name read by the online loaders, the
     * estilos entry matched case-insensitively by the folder loaders, the R.string key used by
     * getListaEstilos and a clause name in similares. writeObject and readObject store them in
     * this declaration order, so adding a genre means updating all of these, and a stream saved
     * before the change no longer reads back.
     */
    public boolean ACTION = false;
    public boolean ADULT = false;
    public boolean ADVENTURE = false;
    public boolean COMEDY = false;
    public boolean DOUJINSHI = false;
    public boolean DRAMA = false;
    public boolean ECCHI = false;
    public boolean FANTASY = false;
    public boolean GENDER_BENDER = false;
    public boolean HAREM = false;
    public boolean HISTORICAL = false;
    public boolean HORROR = false;
    public boolean JOSEI = false;
    public boolean MARTIAL_ARTS = false;
    public boolean MATURE = false;
    public boolean MECHA = false;
    public boolean MYSTERY = false;
    public boolean ONE_SHOT = false;
    public boolean PSYCHOLOGICAL = false;
    public boolean ROMANCE = false;
    public boolean SCHOOL_LIFE = false;
    public boolean SCI_FI = false;
    public boolean SEINEN = false;
    public boolean SHOUJO = false;
    public boolean SHOUJO_AI = false;
    public boolean SHOUNEN = false;
    public boolean SHOUNEN_AI = false;
    public boolean SLICE_OF_LIFE = false;
    public boolean SMUT = false;
    public boolean SPORTS = false;
    public boolean SUPERNATURAL = false;
    public boolean TRAGEDY = false;
    public boolean MANHWA = false;
    public boolean YAOI = false;
    public boolean YURI = false;
    /**
     * Set by the online loaders to "NC17", "PG13" or "PG" from the genre flags; not in the
     * writeObject sequence, so it is null after deserializar.
     */
    public String AgeRating = "PG";

    static NameGenerator nameGenerator = new NameGenerator();

    /**
     * The constructor seeds one empty CoreSources here so the list is never empty before loading;
     * getSources, the getSourcesTask callable, setFuentes and readObject replace the whole list
     * rather than adding to it.
     */
    protected ArrayList<CoreSources> fuentes = new ArrayList<>();

    /**
     * Licensing data; isLicenciado tests LICENCIADOR and openLicenciaWeb opens WEBLICENCIADOR of
     * the application's current manga. Neither is serialized, so both are null after deserializar.
     */
    public String WEBLICENCIADOR = "";
    public String LICENCIADOR = "";

    public MButton.OnClickListener onBorrarClick;

    // Set again by readObject, which runs no field initializer.
    public Callable<ArrayList<CoreSources>> getSourcesTask = sourcesTask();

    /**
     * Builds the callable held in getSourcesTask; it reads and writes this instance through
     * CoreManga.this, so a run always fills fuentes of the manga that created it, and readObject
     * calls this again because the callable is never part of the stream.
     */
    private Callable<ArrayList<CoreSources>> sourcesTask() { return new Callable<ArrayList<CoreSources>>() {
        @Override
        public ArrayList<CoreSources> call() throws Exception {
            // Off the main looper the worker thread is dropped to the lowest priority so the
            // network work below yields to the rest of the app; on the main thread the priority is
            // left alone.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            }
            try {
                ArrayList<CoreSources> result = new ArrayList<>();

                // A folder-loaded manga has exactly one source pointing at its folder, named with
                // the collection string, and no request is made; fuentes is replaced by that
                // one-element list.
                if (local) {
                    CoreSources source = new CoreSources();
                    source.MangaID = ID;
                    source.Web = web;
                    source.ID = 666;
                    source.UltimoCapitulo = "";
                    source.Segura = "";
                    source.Idioma = idioma;
                    source.mangaPadre = CoreManga.this;
                    source.Name = Application.getContext().getString(R.string.collection);
                    result.add(source);
                    fuentes = result;
                    return result;
                }

                // Failures in this block are absorbed here: the sources parsed so far come back in
                // server order and fuentes is left unchanged.
                try {
                    ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
                    parametros.add(new BasicNameValuePair("id", ID.toString()));
                    parametros.add(new BasicNameValuePair("idioma", idioma.toString()));

                    Post post = new Post();
                    String php = Sistema.source + "app_getSourcesOfManga.php";

                    JsonArray datos = null;
                    int intentos = 0;

                    // An empty or missing reply is requested again; the counter is checked after
                    // each request, so at most four requests are made before the loop gives up and
                    // logs it, leaving datos null or empty.
                    while (datos == null || datos.size() == 0) {
                        datos = post.getServerData(parametros, php);
                        if (++intentos > 3) {
                            Sistema.c_ControlErrores.addToLog("Se ha intentado obtener el numero maximo de fuentes");
                            break;
                        }
                    }

                    Sistema.tryStartDebug(post, "app_getSourcesOfManga.txt");

                    if (datos != null) {
                        for (int x = 0; x < datos.size(); x++) {
                            JsonObject json_data = datos.get(x).getAsJsonObject();

                            CoreSources source = new CoreSources();
                            source.MangaID = (json_data.get("ID").getAsInt());
                            source.Web = json_data.get("WEB").getAsString();
                            source.ID = (json_data.get("FUENTE").getAsInt());
                            source.UltimoCapitulo = json_data.get("ULTIMOCAPITULO").getAsString();
                            source.Segura = (json_data.get("SEGURA").getAsString());
                            source.Idioma = (json_data.get("IDIOMA").getAsInt());
                            source.Name = json_data.get("NAME").getAsString();
                            source.IMG = json_data.get("IMG").getAsString();
                            source.mangaPadre = CoreManga.this;

                            // The alarm icon shows whether chapter notifications are already set
                            // for this source: without a logged-in user the local notif_capitulos
                            // table is checked for the source's MangaID, otherwise the server's
                            // NOTIFICACION column decides.
                            if (Application.getInstance().getCurrentUser()==null) {
                                if (c_ConexionesBD.getInstance().alMenosUnRegistro("notif_capitulos", "where mangadataid=" + source.MangaID)) {
                                    source.drawableAdded = R.drawable.no_alarm;
                                } else {
                                    source.drawableAdded = R.drawable.alarm;
                                }
                            } else {
                                // A JSON null in NOTIFICACION prints as "null" through
                                // JsonElement.toString, so any other value means a notification
                                // exists and the no_alarm icon is used.
                                if (!"null".equals(json_data.get("NOTIFICACION").toString())) {
                                    source.drawableAdded = R.drawable.no_alarm;
                                } else {
                                    source.drawableAdded = R.drawable.alarm;
                                }
                            }

                            result.add(source);
                        }
                    }

                    int size = result.size();
                    ArrayList<CoreSources> resultOrdenadoIdioma = new ArrayList<>();

                    // Sources in the app language Sistema.idioma are moved to the front by
                    // inserting at index 0, which reverses their relative order. Example: server
                    // order A(es), B(en), C(es) with Sistema.idioma es gives [A], then [A, B],
                    // then [C, A, B].
                    for (int i = 0; i < size; i++) {
                        if (result.get(i).Idioma == Sistema.idioma) {
                            resultOrdenadoIdioma.add(0, result.get(i));
                        } else {
                            resultOrdenadoIdioma.add(result.get(i));
                        }
                    }

                    // Sources are renamed "Server N", numbering restarts for every language group
                    if (Sistema.stupidVariable && resultOrdenadoIdioma.size() > 0) {
                        // Numbering starts at 1 and restarts at each change of language along the
                        // ordered list. Example: [C(es), A(es), B(en)] becomes "Server 1", "Server
                        // 2", "Server 1". size here equals the ordered list's length because every
                        // source was copied into it.
                        int pos = 1, idiomaAnterior = resultOrdenadoIdioma.get(0).Idioma;

                        for (int i = 0; i < size; i++) {
                            if (idiomaAnterior == resultOrdenadoIdioma.get(i).Idioma) {
                                resultOrdenadoIdioma.get(i).Name = "Server " + (pos++);
                            } else {
                                pos = 1;
                                resultOrdenadoIdioma.get(i).Name = "Server " + (pos++);
                                idiomaAnterior = resultOrdenadoIdioma.get(i).Idioma;
                            }
                        }
                    }

                    // fuentes is replaced before the sleep. Thread.sleep throws if the thread has
                    // been interrupted, which sends the run into the catch paths: from here the
                    // inner catch returns the unordered list, and from the sleep inside that catch
                    // the outer handler returns null.
                    fuentes = resultOrdenadoIdioma;
                    Thread.sleep(1L);
                    return resultOrdenadoIdioma;
                } catch (Exception ex) {
                    Thread.sleep(1L);
                    return result;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached only through the outer handlers, so callers of getSourcesTask must accept a
            // null list.
            return null;
        }
    };}

    /**
     * Stores the given list itself, so later changes made by the caller are seen by this manga.
     */
    public void setFuentes(ArrayList<CoreSources> fuentes){
        this.fuentes = fuentes;
    }

    /**
     * Returns the live list rather than a copy; the source lookups replace it, so a reference held
     * by a caller may go stale after another lookup.
     */
    public ArrayList<CoreSources> getFuentes(){
        return this.fuentes;
    }

    /**
     * The placeholder source keeps fuentes non-empty for code that reads it before any lookup;
     * objects restored by readObject skip this constructor.
     */
    public CoreManga(){
        fuentes.add(new CoreSources());
    }

    /**
     * True only when LICENCIADOR is non-null and non-empty; after deserializar it is null, so this
     * returns false.
     */
    public boolean isLicenciado(){
        return ((LICENCIADOR != null) && !"".equals(LICENCIADOR)) ? true : false;
    }

    /**
     * Opens the licensing web page of the manga returned by
     * Application.getInstance().getMangaActual(), not of the instance it is called on. Any
     * failure, such as no activity able to handle the address, is swallowed and nothing happens.
     */
    public static void openLicenciaWeb(){
        try {
            String url = Application.getInstance().getMangaActual().WEBLICENCIADOR;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The activity is started from the application context rather than from an activity,
            // and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            Application.getContext().startActivity(intent);
        } catch (Exception ex){
        }
    }

    /**
     * Reads the fields in exactly the order writeObject writes them; any change to one method must
     * be mirrored in the other. No field initializer runs on this path, so AgeRating,
     * ultimoCapituloLeido, colorPredominante, LICENCIADOR, WEBLICENCIADOR and favorito keep their
     * Java defaults (null) after reading.
     */
    private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException{
        this.ID=aInputStream.readInt();
        this.IDManga=aInputStream.readInt();
        this.autorID=aInputStream.readInt();
        this.idioma=aInputStream.readInt();
        this.source=aInputStream.readInt();
        this.getSourcesTask=sourcesTask();
        this.puntuacion=(String) aInputStream.readObject();
        this.lecturas=aInputStream.readInt();
        this.cabecera1=(String) aInputStream.readObject();
        this.fecha=(String) aInputStream.readObject();
        this.autor=(String) aInputStream.readObject();
        this.titulo=(String) aInputStream.readObject();
        this.Sinopsis=(String) aInputStream.readObject();
        this.web=(String) aInputStream.readObject();
        this.imagen=(String) aInputStream.readObject();
        // If the sources list cannot be read, the error is printed, fuentes stays null and reading
        // goes on with the next field.
        try {
            this.fuentes=(ArrayList<CoreSources>) aInputStream.readObject();
        } catch (Exception ex){
            ex.printStackTrace();
        }
        this.local=aInputStream.readBoolean();
        // The float read here is boxed into ultimoCapitulo; ultimoCapituloLeido is not in the
        // stream.
        this.ultimoCapitulo=aInputStream.readFloat();
        this.isListado=aInputStream.readBoolean();
        // sinLeer was written as an object, so a stored null comes back as null.
        this.sinLeer=(Integer) aInputStream.readObject();
        this.generos=(String) aInputStream.readObject();
        this.ACTION=aInputStream.readBoolean();
        this.ADULT=aInputStream.readBoolean();
        this.ADVENTURE=aInputStream.readBoolean();
        this.COMEDY=aInputStream.readBoolean();
        this.DOUJINSHI=aInputStream.readBoolean();
        this.DRAMA=aInputStream.readBoolean();
        this.ECCHI=aInputStream.readBoolean();
        this.FANTASY=aInputStream.readBoolean();
        this.GENDER_BENDER=aInputStream.readBoolean();
        this.HAREM=aInputStream.readBoolean();
        this.HISTORICAL=aInputStream.readBoolean();
        this.HORROR=aInputStream.readBoolean();
        this.JOSEI=aInputStream.readBoolean();
        this.MARTIAL_ARTS=aInputStream.readBoolean();
        this.MATURE=aInputStream.readBoolean();
        this.MECHA=aInputStream.readBoolean();
        this.MYSTERY=aInputStream.readBoolean();
        this.ONE_SHOT=aInputStream.readBoolean();
        this.PSYCHOLOGICAL=aInputStream.readBoolean();
        this.ROMANCE=aInputStream.readBoolean();
        this.SCHOOL_LIFE=aInputStream.readBoolean();
        this.SCI_FI=aInputStream.readBoolean();
        this.SEINEN=aInputStream.readBoolean();
        this.SHOUJO=aInputStream.readBoolean();
        this.SHOUJO_AI=aInputStream.readBoolean();
        this.SHOUNEN=aInputStream.readBoolean();
        this.SHOUNEN_AI=aInputStream.readBoolean();
        this.SLICE_OF_LIFE=aInputStream.readBoolean();
        this.SMUT=aInputStream.readBoolean();
        this.SPORTS=aInputStream.readBoolean();
        this.SUPERNATURAL=aInputStream.readBoolean();
        this.TRAGEDY=aInputStream.readBoolean();
        this.MANHWA=aInputStream.readBoolean();
        this.YAOI=aInputStream.readBoolean();
        this.YURI=aInputStream.readBoolean();
    }

    /**
     * Writes a fixed sequence that readObject must read back in the same order. The ints and
     * floats are unboxed, so ID, IDManga, autorID, idioma, source, lecturas and ultimoCapitulo
     * must be non-null or this throws NullPointerException; the strings go through writeObject and
     * may be null.
     */
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException{
        aOutputStream.writeInt(this.ID);
        aOutputStream.writeInt(this.IDManga);
        aOutputStream.writeInt(this.autorID);
        aOutputStream.writeInt(this.idioma);
        aOutputStream.writeInt(this.source);
        aOutputStream.writeObject(this.puntuacion);
        aOutputStream.writeInt(this.lecturas);
        aOutputStream.writeObject(this.cabecera1);
        aOutputStream.writeObject(this.fecha);
        aOutputStream.writeObject(this.autor);
        aOutputStream.writeObject(this.titulo);
        aOutputStream.writeObject(this.Sinopsis);
        aOutputStream.writeObject(this.web);
        aOutputStream.writeObject(this.imagen);
        // The sources list is written as one object, so each CoreSources in it must be
        // serializable; if writing it throws, the error is printed and the remaining fields are
        // still written.
        try{aOutputStream.writeObject(this.fuentes);} catch (Exception ex){ex.printStackTrace();}
        aOutputStream.writeBoolean(this.local);
        aOutputStream.writeFloat(this.ultimoCapitulo);
        aOutputStream.writeBoolean(this.isListado);
        aOutputStream.writeObject(this.sinLeer);
        aOutputStream.writeObject(this.generos);
        aOutputStream.writeBoolean(this.ACTION);
        aOutputStream.writeBoolean(this.ADULT);
        aOutputStream.writeBoolean(this.ADVENTURE);
        aOutputStream.writeBoolean(this.COMEDY);
        aOutputStream.writeBoolean(this.DOUJINSHI);
        aOutputStream.writeBoolean(this.DRAMA);
        aOutputStream.writeBoolean(this.ECCHI);
        aOutputStream.writeBoolean(this.FANTASY);
        aOutputStream.writeBoolean(this.GENDER_BENDER);
        aOutputStream.writeBoolean(this.HAREM);
        aOutputStream.writeBoolean(this.HISTORICAL);
        aOutputStream.writeBoolean(this.HORROR);
        aOutputStream.writeBoolean(this.JOSEI);
        aOutputStream.writeBoolean(this.MARTIAL_ARTS);
        aOutputStream.writeBoolean(this.MATURE);
        aOutputStream.writeBoolean(this.MECHA);
        aOutputStream.writeBoolean(this.MYSTERY);
        aOutputStream.writeBoolean(this.ONE_SHOT);
        aOutputStream.writeBoolean(this.PSYCHOLOGICAL);
        aOutputStream.writeBoolean(this.ROMANCE);
        aOutputStream.writeBoolean(this.SCHOOL_LIFE);
        aOutputStream.writeBoolean(this.SCI_FI);
        aOutputStream.writeBoolean(this.SEINEN);
        aOutputStream.writeBoolean(this.SHOUJO);
        aOutputStream.writeBoolean(this.SHOUJO_AI);
        aOutputStream.writeBoolean(this.SHOUNEN);
        aOutputStream.writeBoolean(this.SHOUNEN_AI);
        aOutputStream.writeBoolean(this.SLICE_OF_LIFE);
        aOutputStream.writeBoolean(this.SMUT);
        aOutputStream.writeBoolean(this.SPORTS);
        aOutputStream.writeBoolean(this.SUPERNATURAL);
        aOutputStream.writeBoolean(this.TRAGEDY);
        aOutputStream.writeBoolean(this.MANHWA);
        aOutputStream.writeBoolean(this.YAOI);
        aOutputStream.writeBoolean(this.YURI);
    }

    /**
     * Incremental loader for a manga's comments; it extends ArrayList<CoreManga> but each page it
     * returns holds Comentarios objects.
     */
    public static class ComentariosLoader extends ArrayList<CoreManga> implements ISupportIncrementalLoading {
        String MangaID="";

        public ComentariosLoader(String MangaID){
            this.MangaID=MangaID;
        }

        @Override
        public ArrayList<?> LoadMoreItemsAsync(int count) {

            ArrayList<Comentarios> result=new ArrayList<>();
            try {
                // Asks getComentarios for 20 comments starting at the given count. An empty page
                // is turned into null; if getComentarios itself returns null, the size check
                // throws and the catch leaves that null in place.
                result= CoreManga.getComentarios(MangaID, count, 20);

                if (result.size()==0){
                    result=null;
                }
            } catch (Exception ex){
            }

            return result;
        }
    }

    /**
     * Listener for one chapter load; the call methods below skip it when the source ID is -1 or
     * the listener has been collected.
     */
    public interface CapitulosNotification {
        void onCapitulosCancelled(CoreSources source);

        void onCapitulosRecived(CoreSources source);

        void onCapitulosStarted(CoreSources source);
    }

    /**
     * Cached favourite state; while it is null, every isFavorito call asks coreFavoritos.
     */
    Boolean favorito=null;
    public boolean isFavorito(){
        return isFavorito(this);
    }

    public static boolean isFavorito(CoreManga manga){
        // Uses the cached value when set, otherwise delegates to coreFavoritos.isFavorito for that
        // manga.
        return (manga.favorito==null) ? coreFavoritos.isFavorito(manga) : manga.favorito;
    }

    /**
     * Builds the genre text in the given language, or in the device's default language when
     * languaje is null. Strings come from a separate Resources object built for that locale, so
     * the app's own Resources keep answering in the original language.
     */
    public String getListaEstilos(String languaje){
        String original=Locale.getDefault().getLanguage(), aux="";
        languaje=(languaje==null) ? original : languaje;

        // getConfiguration hands back the configuration object of the app's Resources, and its
        // locale is changed in place here, which is why the tail of this method sets it back to
        // the original language.
        Configuration conf = Application.getContext().getResources().getConfiguration();
        conf.locale = new Locale(languaje);
        DisplayMetrics metrics = Application.getContext().getResources().getDisplayMetrics();
        Resources resources = new Resources(Application.getContext().getAssets(), metrics, conf);

        StringBuilder sb=new StringBuilder();

        if (ACTION){
            sb.append(resources.getString(R.string.ACTION)).append(", ");
        }
        if (ADULT){
            sb.append(resources.getString(R.string.ADULT)).append(", ");
        }
        if (ADVENTURE){
            sb.append(resources.getString(R.string.ADVENTURE)).append(", ");
        }
        if (COMEDY){
            sb.append(resources.getString(R.string.COMEDY)).append(", ");
        }
        if (DOUJINSHI){
            sb.append(resources.getString(R.string.DOUJINSHI)).append(", ");
        }
        if (DRAMA){
            sb.append(resources.getString(R.string.DRAMA)).append(", ");
        }
        if (ECCHI){
            sb.append(resources.getString(R.string.ECCHI)).append(", ");
        }
        if (FANTASY){
            sb.append(resources.getString(R.string.FANTASY)).append(", ");
        }
        if (GENDER_BENDER){
            sb.append(resources.getString(R.string.GENDER_BENDER)).append(", ");
        }
        if (HAREM){
            sb.append(resources.getString(R.string.HAREM)).append(", ");
        }
        if (HISTORICAL){
            sb.append(resources.getString(R.string.HISTORICAL)).append(", ");
        }
        if (HORROR){
            sb.append(resources.getString(R.string.HORROR)).append(", ");
        }
        if (JOSEI){
            sb.append(resources.getString(R.string.JOSEI)).append(", ");
        }
        if (MARTIAL_ARTS){
            sb.append(resources.getString(R.string.MARTIAL_ARTS)).append(", ");
        }
        if (MATURE){
            sb.append(resources.getString(R.string.MATURE)).append(", ");
        }
        if (MECHA){
            sb.append(resources.getString(R.string.MECHA)).append(", ");
        }
        if (MYSTERY){
            sb.append(resources.getString(R.string.MYSTERY)).append(", ");
        }
        if (ONE_SHOT){
            sb.append(resources.getString(R.string.ONE_SHOT)).append(", ");
        }
        if (PSYCHOLOGICAL){
            sb.append(resources.getString(R.string.PSYCHOLOGICAL)).append(", ");
        }
        if (ROMANCE){
            sb.append(resources.getString(R.string.ROMANCE)).append(", ");
        }
        if (SCHOOL_LIFE){
            sb.append(resources.getString(R.string.SCHOOL_LIFE)).append(", ");
        }
        if (SCI_FI){
            sb.append(resources.getString(R.string.SCI_FI)).append(", ");
        }
        if (SEINEN){
            sb.append(resources.getString(R.string.SEINEN)).append(", ");
        }
        if (SHOUJO){
            sb.append(resources.getString(R.string.SHOUJO)).append(", ");
        }
        if (SHOUJO_AI){
            sb.append(resources.getString(R.string.SHOUJO_AI)).append(", ");
        }
        if (SHOUNEN){
            sb.append(resources.getString(R.string.SHOUNEN)).append(", ");
        }
        if (SHOUNEN_AI){
            sb.append(resources.getString(R.string.SHOUNEN_AI)).append(", ");
        }
        if (SLICE_OF_LIFE){
            sb.append(resources.getString(R.string.SLICE_OF_LIFE)).append(", ");
        }
        if (SMUT){
            sb.append(resources.getString(R.string.SMUT)).append(", ");
        }
        if (SPORTS){
            sb.append(resources.getString(R.string.SPORTS)).append(", ");
        }
        if (SUPERNATURAL){
            sb.append(resources.getString(R.string.SUPERNATURAL)).append(", ");
        }
        if (TRAGEDY){
            sb.append(resources.getString(R.string.TRAGEDY)).append(", ");
        }
        if (MANHWA){
            sb.append(resources.getString(R.string.MANHWA)).append(", ");
        }
        if (YAOI){
            sb.append(resources.getString(R.string.YAOI)).append(", ");
        }
        if (YURI){
        sb.append(resources.getString(R.string.YURI)).append(", ");
        }

        // Every genre name is followed by ", ", so the text is cut at the last comma and trimmed.
        // Example: names A and B give "A, B, ", cut to "A, B"; with no flag set there is no comma,
        // index is -1 and the empty string is returned.
        aux=sb.toString();

        int index=aux.lastIndexOf(",");
        String result=(index<0) ? aux : aux.substring(0,index).trim();

        // Sets the shared configuration's locale back to the language read at the start so the
        // in-place change above does not outlast this call.
        conf = Application.getContext().getResources().getConfiguration();
        conf.locale = new Locale(original);
        metrics = Application.getContext().getResources().getDisplayMetrics();
        resources = new Resources(Application.getContext().getAssets(), metrics, conf);
        return result;
    }

    /**
     * Asks the server for mangas sharing genres with origen, excluding origen itself by id. At
     * most four genre clauses go into the query, so a manga with many genres gets a random subset
     * each call and pages may differ between calls. idioma is not sent; it is only stamped on each
     * result.
     */
    public static ArrayList<CoreManga> similares(final CoreManga origen, Integer idioma, Integer from, Integer to){
        ArrayList<CoreManga> result = new ArrayList<>();
        try{
            StringBuilder sb = new StringBuilder();
            final int MAX_COLS = 4;
            int cont = 0;

            if (origen.ACTION && cont < MAX_COLS) {
                sb.append(" AND ACTION = 1 ");
            }
            if (origen.ADULT && cont < MAX_COLS) {
                sb.append(" AND ADULT = 1 ");
            }
            if (origen.ADVENTURE && cont < MAX_COLS) {
                sb.append(" AND ADVENTURE = 1 ");
            }
            if (origen.COMEDY && cont < MAX_COLS) {
                sb.append(" AND COMEDY = 1 ");
            }
            if (origen.DOUJINSHI && cont < MAX_COLS) {
                sb.append(" AND DOUJINSHI = 1 ");
            }
            if (origen.DRAMA && cont < MAX_COLS) {
                sb.append(" AND DRAMA = 1 ");
            }
            if (origen.ECCHI && cont < MAX_COLS) {
                sb.append(" AND ECCHI = 1 ");
            }
            if (origen.FANTASY && cont < MAX_COLS) {
                sb.append(" AND FANTASY = 1 ");
            }
            if (origen.GENDER_BENDER && cont < MAX_COLS) {
                sb.append(" AND GENDER_BENDER = 1 ");
            }
            if (origen.HAREM && cont < MAX_COLS) {
                sb.append(" AND HAREM = 1 ");
            }
            if (origen.HISTORICAL && cont < MAX_COLS) {
                sb.append(" AND HISTORICAL = 1 ");
            }
            if (origen.HORROR && cont < MAX_COLS) {
                sb.append(" AND HORROR = 1 ");
            }
            if (origen.JOSEI && cont < MAX_COLS) {
                sb.append(" AND JOSEI = 1 ");
            }
            if (origen.MARTIAL_ARTS && cont < MAX_COLS) {
                sb.append(" AND MARTIAL_ARTS = 1 ");
            }
            if (origen.MATURE && cont < MAX_COLS) {
                sb.append(" AND MATURE = 1 ");
            }
            if (origen.MECHA && cont < MAX_COLS) {
                sb.append(" AND MECHA = 1 ");
            }
            if (origen.MYSTERY && cont < MAX_COLS) {
                sb.append(" AND MYSTERY = 1 ");
            }
            if (origen.ONE_SHOT && cont < MAX_COLS) {
                sb.append(" AND ONE_SHOT = 1 ");
            }
            if (origen.PSYCHOLOGICAL && cont < MAX_COLS) {
                sb.append(" AND PSYCHOLOGICAL = 1 ");
            }
            if (origen.ROMANCE && cont < MAX_COLS) {
                sb.append(" AND ROMANCE = 1 ");
            }
            if (origen.SCHOOL_LIFE && cont < MAX_COLS) {
                sb.append(" AND SCHOOL_LIFE = 1 ");
            }
            if (origen.SCI_FI && cont < MAX_COLS) {
                sb.append(" AND SCI_FI = 1 ");
            }
            if (origen.SEINEN && cont < MAX_COLS) {
                sb.append(" AND SEINEN = 1 ");
            }
            if (origen.SHOUJO && cont < MAX_COLS) {
                sb.append(" AND SHOUJO = 1 ");
            }
            if (origen.SHOUJO_AI && cont < MAX_COLS) {
                sb.append(" AND SHOUJO_AI = 1 ");
            }
            if (origen.SHOUNEN && cont < MAX_COLS) {
                sb.append(" AND SHOUNEN = 1 ");
            }
            if (origen.SHOUNEN_AI && cont < MAX_COLS) {
                sb.append(" AND SHOUNEN_AI = 1 ");
            }
            if (origen.SLICE_OF_LIFE && cont < MAX_COLS) {
                sb.append(" AND SLICE_OF_LIFE = 1 ");
            }
            if (origen.SMUT && cont < MAX_COLS) {
                sb.append(" AND SMUT = 1 ");
            }
            if (origen.SPORTS && cont < MAX_COLS) {
                sb.append(" AND SPORTS = 1 ");
            }
            if (origen.SUPERNATURAL && cont < MAX_COLS) {
                sb.append(" AND SUPERNATURAL = 1 ");
            }
            if (origen.TRAGEDY && cont < MAX_COLS) {
                sb.append(" AND TRAGEDY = 1 ");
            }
            if (origen.MANHWA && cont < MAX_COLS) {
                sb.append(" AND MANHWA = 1 ");
            }
            if (origen.YAOI && cont < MAX_COLS) {
                sb.append(" AND YAOI = 1 ");
            }
            if (origen.YURI && cont < MAX_COLS) {
                sb.append(" AND YURI = 1 ");
            }
            // Every clause starts with " AND ", so the split leaves an empty first element and one
            // element per set genre. Example: ACTION and DRAMA set give ["", "ACTION = 1 ", "DRAMA
            // = 1 "]; with no genre set the result is [""], so no clause is used.
            String[] opciones=sb.toString().split(" AND ");

            ArrayList<String> generoSimilar=new ArrayList<>();

            // With four or fewer genres all clauses are kept, in declaration order.
            if ((opciones.length-1)<=MAX_COLS){
                for (int i=1;i<opciones.length;i++){
                    generoSimilar.add(opciones[i]);
                }
            } else {
                for (int i=1;i<(1+MAX_COLS);i++){
                    String genero="";

                    do {
                        // Draws random indexes between 1 and opciones.length-1, skipping the empty
                        // first element, and repeats until the clause is not already chosen, so
                        // the four picks are distinct.
                        genero=opciones[Tools.OS.getRandom(1,opciones.length-1)];
                    } while (generoSimilar.contains(genero));

                    generoSimilar.add(genero);
                }
            }

            // Example: origen ID 12 with ACTION and DRAMA gives " AND MANGAS.ID != 12 AND ACTION =
            // 1  AND DRAMA = 1 "; the text is sent as the where parameter and starts with AND, so
            // the server appends it to its own condition.
            String where=" AND MANGAS.ID != "+origen.ID;

            for (int i=0;i<generoSimilar.size();i++){
                where+=" AND "+generoSimilar.get(i);
            }

            ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
            parametros.add(new BasicNameValuePair("where", where));
            parametros.add(new BasicNameValuePair("from", from.toString()));
            parametros.add(new BasicNameValuePair("to", to.toString()));
            Post post = new Post();
            String php = Sistema.source + "app_getSimilares.php";
            JsonArray datos = post.getServerData(parametros, php);
            Sistema.tryStartDebug(post, "app_getSimilares.txt");

            if (datos != null) {
                for (int x = 0; x < datos.size(); x++) {
                    JsonObject json_data = datos.get(x).getAsJsonObject();

                    CoreManga manga = new CoreManga();
                    manga.titulo = json_data.get("TITULIN").getAsString();
                    manga.imagen = json_data.get("IMG").getAsString();
                    manga.ID = (json_data.get("ID").getAsInt());

                    int votos = json_data.get("VOTOS").getAsInt();
                    // Average of the server's point total over its vote count with two decimals;
                    // for example 45 points over 10 votes gives "4.50". String.format uses the
                    // default locale, so some locales show "4,50". Zero votes give "0" without
                    // dividing.
                    manga.puntuacion = (votos == 0) ? "0" : String.format("%.2f", (float) json_data.get("PUNTUACION").getAsDouble() / votos);

                    manga.lecturas = json_data.get("LECTURAS").getAsInt();
                    manga.fecha = json_data.get("FECHA").getAsString();
                    manga.autorID = json_data.get("AUTOR").getAsInt();
                    manga.autor = json_data.get("NOMBREAUTOR").getAsString();
                    manga.idioma = idioma;

                    manga.cabecera1 = json_data.get("CABECERA1").getAsString();
                    manga.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();

                    manga.ACTION = json_data.get("ACTION").getAsInt() == 1;
                    manga.ADULT = json_data.get("ADULT").getAsInt() == 1;
                    manga.ADVENTURE = json_data.get("ADVENTURE").getAsInt() == 1;
                    manga.COMEDY = json_data.get("COMEDY").getAsInt() == 1;
                    manga.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt() == 1;
                    manga.DRAMA = json_data.get("DRAMA").getAsInt() == 1;
                    manga.ECCHI = json_data.get("ECCHI").getAsInt() == 1;
                    manga.FANTASY = json_data.get("FANTASY").getAsInt() == 1;
                    manga.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt() == 1;
                    manga.HAREM = json_data.get("HAREM").getAsInt() == 1;
                    manga.HISTORICAL = json_data.get("HISTORICAL").getAsInt() == 1;
                    manga.HORROR = json_data.get("HORROR").getAsInt() == 1;
                    manga.JOSEI = json_data.get("JOSEI").getAsInt() == 1;
                    manga.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt() == 1;
                    manga.MATURE = json_data.get("MATURE").getAsInt() == 1;
                    manga.MECHA = json_data.get("MECHA").getAsInt() == 1;
                    manga.MYSTERY = json_data.get("MYSTERY").getAsInt() == 1;
                    manga.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt() == 1;
                    manga.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt() == 1;
                    manga.ROMANCE = json_data.get("ROMANCE").getAsInt() == 1;
                    manga.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt() == 1;
                    manga.SCI_FI = json_data.get("SCI_FI").getAsInt() == 1;
                    manga.SEINEN = json_data.get("SEINEN").getAsInt() == 1;
                    manga.SHOUJO = json_data.get("SHOUJO").getAsInt() == 1;
                    manga.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt() == 1;
                    manga.SHOUNEN = json_data.get("SHOUNEN").getAsInt() == 1;
                    manga.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt() == 1;
                    manga.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt() == 1;
                    manga.SMUT = json_data.get("SMUT").getAsInt() == 1;
                    manga.SPORTS = json_data.get("SPORTS").getAsInt() == 1;
                    manga.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt() == 1;
                    manga.TRAGEDY = json_data.get("TRAGEDY").getAsInt() == 1;
                    manga.MANHWA = json_data.get("MANHWA").getAsInt() == 1;
                    manga.YAOI = json_data.get("YAOI").getAsInt() == 1;
                    manga.YURI = json_data.get("YURI").getAsInt() == 1;

                    // Any of MATURE, ADULT, ECCHI, YAOI or YURI makes the manga NC17 and prefixes
                    // the title with Adult_Prefix; otherwise any of the listed action and
                    // demographic genres gives PG13, and everything else stays PG. Only the first
                    // matching rule applies.
                    if (manga.MATURE || manga.ADULT || manga.ECCHI || manga.YAOI || manga.YURI) {//LISTA AMPLIADA MATURE
                        manga.AgeRating = "NC17";
                        manga.titulo = CoreManga.Adult_Prefix + manga.titulo;
                    } else {
                        if (manga.ACTION || manga.GENDER_BENDER || manga.HAREM || manga.DRAMA || manga.HORROR || manga.JOSEI || manga.SEINEN || manga.SHOUJO || manga.SHOUJO_AI || manga.SHOUNEN_AI || manga.SHOUNEN) {
                            manga.AgeRating = "PG13";
                        } else {
                            manga.AgeRating = "PG";
                        }
                    }

                    // Genre text is built in the device's default language because null is passed.
                    manga.generos = manga.getListaEstilos(null);
                    // getUltimoCapituloLeido returns a string array from coreMarcador; only its
                    // first entry is parsed through Sistema.parseFloat.
                    manga.ultimoCapituloLeido=Sistema.parseFloat(manga.getUltimoCapituloLeido()[0]);

                    // When Sistema.country is JP or KR, every manga is marked licensed with fixed
                    // values and the server's licensing columns are ignored.
                    if ("JP".equals(Sistema.country) || "KR".equals(Sistema.country)){
                        manga.LICENCIADOR="AUTHOR";
                        manga.WEBLICENCIADOR="www.google.com";
                    } else{
                        // A JSON null in the reply arrives as JsonNull.INSTANCE and becomes an
                        // empty string; a missing key gives null, getAsString throws and the catch
                        // returns the mangas built so far.
                        manga.LICENCIADOR=(json_data.get("LICENCIADOR")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIADOR").getAsString();
                        manga.WEBLICENCIADOR=(json_data.get("LICENCIAWEB")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIAWEB").getAsString();
                    }

                    // When Sistema.stupidVariable is set, the cover image address is cleared after
                    // parsing.
                    if (Sistema.stupidVariable) manga.imagen = "";
                    result.add(manga);
                }
            } else if (post.errorConectando){
                result=null;
            }
        } catch (Exception ex){
        }

        return result;
    }

    /**
     * Loads one page of the most-read list for idioma, sending idioma even when it is -1. Parsing,
     * rating and licensing follow the same rules as in similares.
     */
    public static ArrayList<CoreManga> top100Vistos(Integer idioma, Integer from, Integer to){
        ArrayList<CoreManga> result = new ArrayList<>();
        try{
            ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
            parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
            parametros.add(new BasicNameValuePair("from", from.toString()));
            parametros.add(new BasicNameValuePair("to", to.toString()));
            Post post = new Post();
            String php = Sistema.source + "app_top100visitas_frag.php";
            JsonArray datos = post.getServerData(parametros, php);
            Sistema.tryStartDebug(post, "app_top100visitas_frag.txt");

            if (datos != null) {
                for (int x = 0; x < datos.size(); x++) {
                    JsonObject json_data = datos.get(x).getAsJsonObject();

                    CoreManga manga = new CoreManga();
                    manga.titulo = json_data.get("TITULIN").getAsString();
                    manga.imagen = json_data.get("IMG").getAsString();
                    manga.ID = (json_data.get("ID").getAsInt());

                    int votos = json_data.get("VOTOS").getAsInt();
                    manga.puntuacion = (votos == 0) ? "0" : String.format("%.2f", (float) json_data.get("PUNTUACION").getAsDouble() / votos);

                    manga.lecturas = json_data.get("LECTURAS").getAsInt();
                    manga.fecha = json_data.get("FECHA").getAsString();
                    manga.autorID = json_data.get("AUTOR").getAsInt();
                    manga.autor = json_data.get("NOMBREAUTOR").getAsString();
                    manga.idioma = idioma;

                    // The header image is only read when Sistema.stupidVariable is off; otherwise
                    // cabecera1 keeps its empty default.
                    if (!Sistema.stupidVariable) manga.cabecera1 = json_data.get("CABECERA1").getAsString();
                    manga.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();

                    manga.ACTION = json_data.get("ACTION").getAsInt() == 1;
                    manga.ADULT = json_data.get("ADULT").getAsInt() == 1;
                    manga.ADVENTURE = json_data.get("ADVENTURE").getAsInt() == 1;
                    manga.COMEDY = json_data.get("COMEDY").getAsInt() == 1;
                    manga.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt() == 1;
                    manga.DRAMA = json_data.get("DRAMA").getAsInt() == 1;
                    manga.ECCHI = json_data.get("ECCHI").getAsInt() == 1;
                    manga.FANTASY = json_data.get("FANTASY").getAsInt() == 1;
                    manga.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt() == 1;
                    manga.HAREM = json_data.get("HAREM").getAsInt() == 1;
                    manga.HISTORICAL = json_data.get("HISTORICAL").getAsInt() == 1;
                    manga.HORROR = json_data.get("HORROR").getAsInt() == 1;
                    manga.JOSEI = json_data.get("JOSEI").getAsInt() == 1;
                    manga.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt() == 1;
                    manga.MATURE = json_data.get("MATURE").getAsInt() == 1;
                    manga.MECHA = json_data.get("MECHA").getAsInt() == 1;
                    manga.MYSTERY = json_data.get("MYSTERY").getAsInt() == 1;
                    manga.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt() == 1;
                    manga.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt() == 1;
                    manga.ROMANCE = json_data.get("ROMANCE").getAsInt() == 1;
                    manga.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt() == 1;
                    manga.SCI_FI = json_data.get("SCI_FI").getAsInt() == 1;
                    manga.SEINEN = json_data.get("SEINEN").getAsInt() == 1;
                    manga.SHOUJO = json_data.get("SHOUJO").getAsInt() == 1;
                    manga.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt() == 1;
                    manga.SHOUNEN = json_data.get("SHOUNEN").getAsInt() == 1;
                    manga.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt() == 1;
                    manga.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt() == 1;
                    manga.SMUT = json_data.get("SMUT").getAsInt() == 1;
                    manga.SPORTS = json_data.get("SPORTS").getAsInt() == 1;
                    manga.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt() == 1;
                    manga.TRAGEDY = json_data.get("TRAGEDY").getAsInt() == 1;
                    manga.MANHWA = json_data.get("MANHWA").getAsInt() == 1;
                    manga.YAOI = json_data.get("YAOI").getAsInt() == 1;
                    manga.YURI = json_data.get("YURI").getAsInt() == 1;

                    if (manga.MATURE || manga.ADULT || manga.ECCHI || manga.YAOI || manga.YURI) {//LISTA AMPLIADA MATURE
                        manga.AgeRating = "NC17";
                        manga.titulo = CoreManga.Adult_Prefix + manga.titulo;
                    } else {
                        if (manga.ACTION || manga.GENDER_BENDER || manga.HAREM || manga.DRAMA || manga.HORROR || manga.JOSEI || manga.SEINEN || manga.SHOUJO || manga.SHOUJO_AI || manga.SHOUNEN_AI || manga.SHOUNEN) {
                            manga.AgeRating = "PG13";
                        } else {
                            manga.AgeRating = "PG";
                        }
                    }

                    manga.generos = manga.getListaEstilos(null);
                    manga.ultimoCapituloLeido=Sistema.parseFloat(manga.getUltimoCapituloLeido()[0]);

                    if ("JP".equals(Sistema.country) || "KR".equals(Sistema.country)){
                        manga.LICENCIADOR="AUTHOR";
                        manga.WEBLICENCIADOR="www.google.com";
                    } else{
                        manga.LICENCIADOR=(json_data.get("LICENCIADOR")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIADOR").getAsString();
                        manga.WEBLICENCIADOR=(json_data.get("LICENCIAWEB")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIAWEB").getAsString();
                    }

                    if (Sistema.stupidVariable) manga.imagen = "";
                    result.add(manga);
                }
            } else if (post.errorConectando){
                result=null;
            }
        } catch (Exception ex){
        }

        return result;
    }

    /**
     * Loads one page of the best-rated list; same request shape, parsing and return rules as
     * top100Vistos, only the server script differs.
     */
    public static ArrayList<CoreManga> top100Rated(Integer idioma, Integer from, Integer to){
        ArrayList<CoreManga> result = new ArrayList<>();
        try{
            ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
            parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
            parametros.add(new BasicNameValuePair("from", from.toString()));
            parametros.add(new BasicNameValuePair("to", to.toString()));
            Post post = new Post();
            String php = Sistema.source + "app_top100rated_frag.php";
            JsonArray datos = post.getServerData(parametros, php);
            Sistema.tryStartDebug(post, "app_top100rated_frag.txt");

            if (datos != null) {
                for (int x = 0; x < datos.size(); x++) {
                    JsonObject json_data = datos.get(x).getAsJsonObject();

                    CoreManga manga = new CoreManga();
                    manga.titulo = json_data.get("TITULIN").getAsString();
                    manga.imagen = json_data.get("IMG").getAsString();
                    manga.ID = (json_data.get("ID").getAsInt());

                    int votos = json_data.get("VOTOS").getAsInt();
                    manga.puntuacion = (votos == 0) ? "0" : String.format("%.2f", (float) json_data.get("PUNTUACION").getAsDouble() / votos);

                    manga.lecturas = json_data.get("LECTURAS").getAsInt();
                    manga.fecha = json_data.get("FECHA").getAsString();
                    manga.autorID = json_data.get("AUTOR").getAsInt();
                    manga.autor = json_data.get("NOMBREAUTOR").getAsString();
                    manga.idioma = idioma;

                    if (!Sistema.stupidVariable) manga.cabecera1 = json_data.get("CABECERA1").getAsString();
                    manga.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();

                    manga.ACTION = json_data.get("ACTION").getAsInt() == 1;
                    manga.ADULT = json_data.get("ADULT").getAsInt() == 1;
                    manga.ADVENTURE = json_data.get("ADVENTURE").getAsInt() == 1;
                    manga.COMEDY = json_data.get("COMEDY").getAsInt() == 1;
                    manga.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt() == 1;
                    manga.DRAMA = json_data.get("DRAMA").getAsInt() == 1;
                    manga.ECCHI = json_data.get("ECCHI").getAsInt() == 1;
                    manga.FANTASY = json_data.get("FANTASY").getAsInt() == 1;
                    manga.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt() == 1;
                    manga.HAREM = json_data.get("HAREM").getAsInt() == 1;
                    manga.HISTORICAL = json_data.get("HISTORICAL").getAsInt() == 1;
                    manga.HORROR = json_data.get("HORROR").getAsInt() == 1;
                    manga.JOSEI = json_data.get("JOSEI").getAsInt() == 1;
                    manga.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt() == 1;
                    manga.MATURE = json_data.get("MATURE").getAsInt() == 1;
                    manga.MECHA = json_data.get("MECHA").getAsInt() == 1;
                    manga.MYSTERY = json_data.get("MYSTERY").getAsInt() == 1;
                    manga.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt() == 1;
                    manga.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt() == 1;
                    manga.ROMANCE = json_data.get("ROMANCE").getAsInt() == 1;
                    manga.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt() == 1;
                    manga.SCI_FI = json_data.get("SCI_FI").getAsInt() == 1;
                    manga.SEINEN = json_data.get("SEINEN").getAsInt() == 1;
                    manga.SHOUJO = json_data.get("SHOUJO").getAsInt() == 1;
                    manga.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt() == 1;
                    manga.SHOUNEN = json_data.get("SHOUNEN").getAsInt() == 1;
                    manga.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt() == 1;
                    manga.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt() == 1;
                    manga.SMUT = json_data.get("SMUT").getAsInt() == 1;
                    manga.SPORTS = json_data.get("SPORTS").getAsInt() == 1;
                    manga.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt() == 1;
                    manga.TRAGEDY = json_data.get("TRAGEDY").getAsInt() == 1;
                    manga.MANHWA = json_data.get("MANHWA").getAsInt() == 1;
                    manga.YAOI = json_data.get("YAOI").getAsInt() == 1;
                    manga.YURI = json_data.get("YURI").getAsInt() == 1;

                    if (manga.MATURE || manga.ADULT || manga.ECCHI || manga.YAOI || manga.YURI) {//LISTA AMPLIADA MATURE
                        manga.AgeRating = "NC17";
                        manga.titulo = CoreManga.Adult_Prefix + manga.titulo;
                    } else {
                        if (manga.ACTION || manga.GENDER_BENDER || manga.HAREM || manga.DRAMA || manga.HORROR || manga.JOSEI || manga.SEINEN || manga.SHOUJO || manga.SHOUJO_AI || manga.SHOUNEN_AI || manga.SHOUNEN) {
                            manga.AgeRating = "PG13";
                        } else {
                            manga.AgeRating = "PG";
                        }
                    }

                    manga.generos = manga.getListaEstilos(null);
                    manga.ultimoCapituloLeido=Sistema.parseFloat(manga.getUltimoCapituloLeido()[0]);

                    if ("JP".equals(Sistema.country) || "KR".equals(Sistema.country)){
                        manga.LICENCIADOR="AUTHOR";
                        manga.WEBLICENCIADOR="www.google.com";
                    } else{
                        manga.LICENCIADOR=(json_data.get("LICENCIADOR")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIADOR").getAsString();
                        manga.WEBLICENCIADOR=(json_data.get("LICENCIAWEB")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIAWEB").getAsString();
                    }

                    if (Sistema.stupidVariable) manga.imagen = "";
                    result.add(manga);
                }
            } else if (post.errorConectando){
                result=null;
            }
        } catch (Exception ex){
        }

        return result;
    }

    /**
     * Loads one page of the adult list; unlike the other top lists, the header image is always
     * read, whatever Sistema.stupidVariable holds.
     */
    public static ArrayList<CoreManga> top100Adult(Integer idioma, Integer from, Integer to){
        ArrayList<CoreManga> result = new ArrayList<>();
        try{
            ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
            parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
            parametros.add(new BasicNameValuePair("from", from.toString()));
            parametros.add(new BasicNameValuePair("to", to.toString()));
            Post post = new Post();
            String php = Sistema.source + "app_top100adult_frag.php";
            JsonArray datos = post.getServerData(parametros, php);
            Sistema.tryStartDebug(post, "app_top100adult_frag.txt");

            if (datos != null) {
                for (int x = 0; x < datos.size(); x++) {
                    JsonObject json_data = datos.get(x).getAsJsonObject();

                    CoreManga manga = new CoreManga();
                    manga.titulo = json_data.get("TITULIN").getAsString();
                    manga.imagen = json_data.get("IMG").getAsString();
                    manga.ID = (json_data.get("ID").getAsInt());

                    int votos = json_data.get("VOTOS").getAsInt();
                    manga.puntuacion = (votos == 0) ? "0" : String.format("%.2f", (float) json_data.get("PUNTUACION").getAsDouble() / votos);

                    manga.lecturas = json_data.get("LECTURAS").getAsInt();
                    manga.fecha = json_data.get("FECHA").getAsString();
                    manga.autorID = json_data.get("AUTOR").getAsInt();
                    manga.autor = json_data.get("NOMBREAUTOR").getAsString();
                    manga.idioma = idioma;

                    manga.cabecera1 = json_data.get("CABECERA1").getAsString();
                    manga.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();

                    manga.ACTION = json_data.get("ACTION").getAsInt() == 1;
                    manga.ADULT = json_data.get("ADULT").getAsInt() == 1;
                    manga.ADVENTURE = json_data.get("ADVENTURE").getAsInt() == 1;
                    manga.COMEDY = json_data.get("COMEDY").getAsInt() == 1;
                    manga.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt() == 1;
                    manga.DRAMA = json_data.get("DRAMA").getAsInt() == 1;
                    manga.ECCHI = json_data.get("ECCHI").getAsInt() == 1;
                    manga.FANTASY = json_data.get("FANTASY").getAsInt() == 1;
                    manga.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt() == 1;
                    manga.HAREM = json_data.get("HAREM").getAsInt() == 1;
                    manga.HISTORICAL = json_data.get("HISTORICAL").getAsInt() == 1;
                    manga.HORROR = json_data.get("HORROR").getAsInt() == 1;
                    manga.JOSEI = json_data.get("JOSEI").getAsInt() == 1;
                    manga.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt() == 1;
                    manga.MATURE = json_data.get("MATURE").getAsInt() == 1;
                    manga.MECHA = json_data.get("MECHA").getAsInt() == 1;
                    manga.MYSTERY = json_data.get("MYSTERY").getAsInt() == 1;
                    manga.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt() == 1;
                    manga.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt() == 1;
                    manga.ROMANCE = json_data.get("ROMANCE").getAsInt() == 1;
                    manga.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt() == 1;
                    manga.SCI_FI = json_data.get("SCI_FI").getAsInt() == 1;
                    manga.SEINEN = json_data.get("SEINEN").getAsInt() == 1;
                    manga.SHOUJO = json_data.get("SHOUJO").getAsInt() == 1;
                    manga.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt() == 1;
                    manga.SHOUNEN = json_data.get("SHOUNEN").getAsInt() == 1;
                    manga.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt() == 1;
                    manga.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt() == 1;
                    manga.SMUT = json_data.get("SMUT").getAsInt() == 1;
                    manga.SPORTS = json_data.get("SPORTS").getAsInt() == 1;
                    manga.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt() == 1;
                    manga.TRAGEDY = json_data.get("TRAGEDY").getAsInt() == 1;
                    manga.MANHWA = json_data.get("MANHWA").getAsInt() == 1;
                    manga.YAOI = json_data.get("YAOI").getAsInt() == 1;
                    manga.YURI = json_data.get("YURI").getAsInt() == 1;

                    if (manga.MATURE || manga.ADULT || manga.ECCHI || manga.YAOI || manga.YURI) {//LISTA AMPLIADA MATURE
                        manga.AgeRating = "NC17";
                        manga.titulo = CoreManga.Adult_Prefix + manga.titulo;
                    } else {
                        if (manga.ACTION || manga.GENDER_BENDER || manga.HAREM || manga.DRAMA || manga.HORROR || manga.JOSEI || manga.SEINEN || manga.SHOUJO || manga.SHOUJO_AI || manga.SHOUNEN_AI || manga.SHOUNEN) {
                            manga.AgeRating = "PG13";
                        } else {
                            manga.AgeRating = "PG";
                        }
                    }

                    manga.generos = manga.getListaEstilos(null);
                    manga.ultimoCapituloLeido=Sistema.parseFloat(manga.getUltimoCapituloLeido()[0]);

                    if ("JP".equals(Sistema.country) || "KR".equals(Sistema.country)){
                        manga.LICENCIADOR="AUTHOR";
                        manga.WEBLICENCIADOR="www.google.com";
                    } else{
                        manga.LICENCIADOR=(json_data.get("LICENCIADOR")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIADOR").getAsString();
                        manga.WEBLICENCIADOR=(json_data.get("LICENCIAWEB")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIAWEB").getAsString();
                    }

                    if (Sistema.stupidVariable) manga.imagen = "";
                    result.add(manga);
                }
            } else if (post.errorConectando){
                result=null;
            }
        } catch (Exception ex){
        }

        return result;
    }

    /**
     * Searches the server by title, author, wanted and excluded genres, language and source.
     * Unlike the other list loaders, a null reply or any exception returns null, and a non-null
     * reply returns all parsed mangas.
     */
    public static ArrayList<CoreManga> buscarOnline(String titulo, Integer idioma, String autor,
                                                    ArrayList<String> generos, ArrayList<String> noGeneros,
                                                    Integer from, Integer to, Integer fuente) {
        ArrayList<CoreManga> result = new ArrayList<>();

        try {
            int x;
            // A title of "#" is sent as "*"; every other title is sent upper-cased in the default
            // locale, so titulo and autor must be non-null or the catch returns null.
            String busqueda = titulo.equals("#") ? "*" : titulo;
            ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            parametros.add(new BasicNameValuePair("titulo", busqueda.toUpperCase(Locale.getDefault())));
            parametros.add(new BasicNameValuePair("autor", autor.toUpperCase(Locale.getDefault())));
            // The parameter list gets two pairs named genero: this one carries the to value and
            // the one added after the loop carries the joined genre list.
            parametros.add(new BasicNameValuePair("genero", to.toString()));

            String genero="";

            // Genres are joined with "@"; each entry but the last is upper-cased before the
            // separator, and the last is appended as given. Example: ["action", "drama"] gives
            // "ACTION@drama"; an empty list gives "". Excluded genres are joined the same way
            // below.
            if (generos.size()>0){
                for (int i=0;i<generos.size()-1;i++){
                    genero+=generos.get(i).toUpperCase(Locale.getDefault())+"@";
                }

                genero+=generos.get(generos.size()-1);
            }

            parametros.add(new BasicNameValuePair("genero", genero));

            String nogenero="";

            if (noGeneros.size()>0){
                for (int i=0;i<noGeneros.size()-1;i++){
                    nogenero+=noGeneros.get(i).toUpperCase(Locale.getDefault())+"@";
                }

                nogenero+=noGeneros.get(noGeneros.size()-1);
            }

            parametros.add(new BasicNameValuePair("nogenero", nogenero));

            // Passing -1 for idioma or fuente leaves that parameter out of the request.
            if (idioma > -1) parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
            if (fuente > -1) parametros.add(new BasicNameValuePair("fuente", fuente.toString()));
            parametros.add(new BasicNameValuePair("from", from.toString()));
            parametros.add(new BasicNameValuePair("to", to.toString()));

            Post post = new Post();
            String php = Sistema.source + "app_search_frag.php";
            JsonArray datos = post.getServerData(parametros, php);
            Sistema.tryStartDebug(post, "app_search_frag.txt");

            if (datos != null) {
                for (x = 0; x < datos.size(); x++) {
                    JsonObject json_data = datos.get(x).getAsJsonObject();

                    CoreManga manga = new CoreManga();
                    manga.titulo = json_data.get("TITULIN").getAsString();
                    manga.imagen = json_data.get("IMG").getAsString();
                    manga.ID = (json_data.get("ID").getAsInt());

                    int votos = json_data.get("VOTOS").getAsInt();
                    manga.puntuacion = (votos == 0) ? "0" : String.format("%.2f", (float) json_data.get("PUNTUACION").getAsDouble() / votos);

                    manga.lecturas = json_data.get("LECTURAS").getAsInt();
                    manga.fecha = json_data.get("FECHA").getAsString();
                    manga.autorID = json_data.get("AUTOR").getAsInt();
                    manga.autor = json_data.get("NOMBREAUTOR").getAsString();
                    manga.idioma = idioma;

                    if (!Sistema.stupidVariable) manga.cabecera1 = json_data.get("CABECERA1").getAsString();
                    manga.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();

                    manga.ACTION = json_data.get("ACTION").getAsInt() == 1;
                    manga.ADULT = json_data.get("ADULT").getAsInt() == 1;
                    manga.ADVENTURE = json_data.get("ADVENTURE").getAsInt() == 1;
                    manga.COMEDY = json_data.get("COMEDY").getAsInt() == 1;
                    manga.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt() == 1;
                    manga.DRAMA = json_data.get("DRAMA").getAsInt() == 1;
                    manga.ECCHI = json_data.get("ECCHI").getAsInt() == 1;
                    manga.FANTASY = json_data.get("FANTASY").getAsInt() == 1;
                    manga.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt() == 1;
                    manga.HAREM = json_data.get("HAREM").getAsInt() == 1;
                    manga.HISTORICAL = json_data.get("HISTORICAL").getAsInt() == 1;
                    manga.HORROR = json_data.get("HORROR").getAsInt() == 1;
                    manga.JOSEI = json_data.get("JOSEI").getAsInt() == 1;
                    manga.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt() == 1;
                    manga.MATURE = json_data.get("MATURE").getAsInt() == 1;
                    manga.MECHA = json_data.get("MECHA").getAsInt() == 1;
                    manga.MYSTERY = json_data.get("MYSTERY").getAsInt() == 1;
                    manga.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt() == 1;
                    manga.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt() == 1;
                    manga.ROMANCE = json_data.get("ROMANCE").getAsInt() == 1;
                    manga.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt() == 1;
                    manga.SCI_FI = json_data.get("SCI_FI").getAsInt() == 1;
                    manga.SEINEN = json_data.get("SEINEN").getAsInt() == 1;
                    manga.SHOUJO = json_data.get("SHOUJO").getAsInt() == 1;
                    manga.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt() == 1;
                    manga.SHOUNEN = json_data.get("SHOUNEN").getAsInt() == 1;
                    manga.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt() == 1;
                    manga.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt() == 1;
                    manga.SMUT = json_data.get("SMUT").getAsInt() == 1;
                    manga.SPORTS = json_data.get("SPORTS").getAsInt() == 1;
                    manga.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt() == 1;
                    manga.TRAGEDY = json_data.get("TRAGEDY").getAsInt() == 1;
                    manga.MANHWA = json_data.get("MANHWA").getAsInt() == 1;
                    manga.YAOI = json_data.get("YAOI").getAsInt() == 1;
                    manga.YURI = json_data.get("YURI").getAsInt() == 1;

                    if (manga.MATURE || manga.ADULT || manga.ECCHI || manga.YAOI || manga.YURI) {//LISTA AMPLIADA MATURE
                        manga.AgeRating = "NC17";
                        manga.titulo = CoreManga.Adult_Prefix + manga.titulo;
                    } else {
                        if (manga.ACTION || manga.GENDER_BENDER || manga.HAREM || manga.DRAMA || manga.HORROR || manga.JOSEI || manga.SEINEN || manga.SHOUJO || manga.SHOUJO_AI || manga.SHOUNEN_AI || manga.SHOUNEN) {
                            manga.AgeRating = "PG13";
                        } else {
                            manga.AgeRating = "PG";
                        }
                    }

                    manga.generos = manga.getListaEstilos(null);
                    manga.ultimoCapituloLeido=Sistema.parseFloat(manga.getUltimoCapituloLeido()[0]);

                    if ("JP".equals(Sistema.country) || "KR".equals(Sistema.country)){
                        manga.LICENCIADOR="AUTHOR";
                        manga.WEBLICENCIADOR="www.google.com";
                    } else{
                        manga.LICENCIADOR=(json_data.get("LICENCIADOR")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIADOR").getAsString();
                        manga.WEBLICENCIADOR=(json_data.get("LICENCIAWEB")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIAWEB").getAsString();
                    }

                    if (Sistema.stupidVariable) manga.imagen = "";
                    result.add(manga);
                }
            } else {
                result = null;
            }

        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    /**
     * Incremental loader for mangas similar to one manga; each page is a fresh similares call, so
     * the random genre pick may change between pages.
     */
    public static class similares extends ArrayList<CoreManga> implements ISupportIncrementalLoading {
        final CoreManga manga;

        public similares(final CoreManga manga){
            this.manga=manga;
        }

        @Override
        public ArrayList<?> LoadMoreItemsAsync(int cantidad) {
            ArrayList<CoreManga> result = new ArrayList<>();
            try {
                // The offset arrives as cantidad and goes out as from, with TO as to; -1 as idioma
                // only affects the idioma stamped on each result.
                result = similares(manga, -1, cantidad, TO);
            } catch (Exception e) {

            }
            return result;
        }
    }

    /**
     * Incremental loader over top100Vistos with idioma -1, which is sent to the server as is; a
     * null page from a connection error is passed back unchanged.
     */
    public static class Top100Vistos extends ArrayList<CoreManga> implements ISupportIncrementalLoading {
        @Override
        public ArrayList<?> LoadMoreItemsAsync(int cantidad) {
            ArrayList<CoreManga> result = new ArrayList<>();
            try {
                result = top100Vistos(-1, cantidad, TO);
            } catch (Exception e) {

            }
            return result;
        }
    }

    /**
     * Incremental loader over top100Rated with idioma -1, offset cantidad and TO as to.
     */
    public static class Top100Valorados extends ArrayList<CoreManga> implements ISupportIncrementalLoading {
        @Override
        public ArrayList<?> LoadMoreItemsAsync(int cantidad) {
            ArrayList<CoreManga> result = new ArrayList<>();
            try {
                result = top100Rated(-1, cantidad, TO);
            } catch (Exception e) {

            }
            return result;
        }
    }

    /**
     * Incremental loader over top100Adult with idioma -1, offset cantidad and TO as to.
     */
    public static class Top100Adultos extends ArrayList<CoreManga> implements ISupportIncrementalLoading {
        @Override
        public ArrayList<?> LoadMoreItemsAsync(int cantidad) {
            ArrayList<CoreManga> result = new ArrayList<>();
            try {
                result = top100Adult(-1, cantidad, TO);
            } catch (Exception e) {

            }
            return result;
        }
    }

    /**
     * Incremental loader that keeps a search's criteria and replays them with the new offset on
     * every page; a page is null when buscarOnline fails or gets no reply.
     */
    public static class BuscarOnline extends ArrayList<CoreManga> implements ISupportIncrementalLoading {
        public final String titulo;
        public final Integer idioma;
        public final String autor;
        public final ArrayList<String> generos;
        public final ArrayList<String> noGeneros;
        public final Integer fuente;

        public BuscarOnline(String titulo, Integer idioma, String autor, ArrayList<String> generos, ArrayList<String> noGeneros, int fuente) {
            this.titulo = titulo;
            this.idioma = idioma;
            this.fuente = fuente;
            this.autor = autor;
            this.generos = generos;
            this.noGeneros = noGeneros;
        }

        @Override
        public ArrayList<?> LoadMoreItemsAsync(int cantidad) {
            ArrayList<CoreManga> result = new ArrayList<>();
            try {
                result = buscarOnline(titulo, idioma, autor, generos, noGeneros, cantidad, TO,fuente);
            } catch (Exception e) {

            }
            return result;
        }
    }

    /**
     * Incremental loader over the favourites; both branches make the same call, and
     * getMangasFavoritosOnline itself chooses between the user's server list and the local table.
     */
    public static class BuscarFavoritos extends ArrayList<CoreManga> implements ISupportIncrementalLoading {
        public final String titulo;
        public final Integer idioma;
        public final String autor;
        public final ArrayList<String> generos;
        public final ArrayList<String> noGeneros;

        public BuscarFavoritos(String titulo, Integer idioma, String autor, ArrayList<String> generos, ArrayList<String> noGeneros) {
            this.titulo = titulo;
            this.idioma = idioma;
            this.autor = autor;
            this.generos = generos;
            this.noGeneros = noGeneros;
        }

        @Override
        public ArrayList<?> LoadMoreItemsAsync(int cantidad) {
            ArrayList<CoreManga> result = new ArrayList<>();
            try {
                if (Application.getInstance().getCurrentUser()==null){
                    result = getMangasFavoritosOnline(titulo, idioma, autor, generos, noGeneros, cantidad, TO);
                } else {
                    result = getMangasFavoritosOnline(titulo, idioma, autor, generos, noGeneros, cantidad, TO);
                }

                // A page whose size equals the requested offset, or an empty page, is turned into
                // null. Example: cantidad 50 with 50 results gives null, and so does cantidad 0
                // with no results. A null list from the loader makes size() throw, and the catch
                // returns that null.
                if (cantidad==result.size() || result.size()==0){
                    result=null;
                }
            } catch (Exception e) {

            }
            return result;
        }
    }

    /**
     * Loader over the manga folders on the device; the criteria are kept so each load repeats the
     * same scan.
     */
    public static class BuscarLocal extends ArrayList<CoreManga> implements ISupportIncrementalLoading {
        public final String titulo;
        public final Integer idioma;
        public final String autor;
        public final ArrayList<String> generos;
        public final ArrayList<String> noGeneros;

        public BuscarLocal(String titulo, Integer idioma, String autor, ArrayList<String> generos, ArrayList<String> noGeneros) {
            this.titulo = titulo;
            this.idioma = idioma;
            this.autor = autor;
            this.generos = generos;
            this.noGeneros = noGeneros;
        }

        @Override
        public ArrayList<?> LoadMoreItemsAsync(int cantidad) {
            ArrayList<CoreManga> result = new ArrayList<>();
            try {
                // cantidad is ignored: every call rescans all folders and returns every match.
                result = buscarLocal(titulo, idioma, autor, generos, noGeneros);
            } catch (Exception e) {

            }
            return result;
        }

        /**
         * Synchronous variant that adds the scan's matches to this list and returns it. Each call
         * appends a full scan, so a second call adds every manga again.
         */
        public BuscarLocal LoadItems() {
            ArrayList<CoreManga> result = new ArrayList<>();
            try {
                result = buscarLocal(titulo, idioma, autor, generos, noGeneros);
            } catch (Exception e) {

            }
            for (CoreManga c : result) {
                this.add(c);
            }
            return this;
        }
    }

    /**
     * A comment as shown in the list, filled by getComentarios; flag and avatar hold image
     * addresses built from the country code and the e-mail.
     */
    public static class Comentarios implements iBindable {
        public String autor;
        public String comentario;
        public String flag;
        public String avatar = "";
        public String email = "";
        public String fecha = "";
        public MButton.OnClickListener downVote;
        public MButton.OnClickListener upVote;

        /**
         * The iBindable write operations store nothing and report success, so binding code can
         * treat comments as already persisted.
         */
        @Override
        public boolean Insert() {
            return true;
        }

        @Override
        public boolean Update() {
            return true;
        }

        @Override
        public boolean Delete() {
            return true;
        }
    }

    /**
     * Delegates to coreMarcador; the loaders parse only the first element of the returned array.
     */
    public String[] getUltimoCapituloLeido(){
        return coreMarcador.getUltimoLeido(this);
    }

    /**
     * Loads favourites: with a logged-in user the server list from getMangasFavoritosUserOnline is
     * returned, and since that method never returns null the local path is used only without a
     * user.
     */
    public static ArrayList<CoreManga> getMangasFavoritosOnline(String titulo, Integer idioma, String autor,
                                                                ArrayList<String> generos, ArrayList<String> noGeneros,
                                                                Integer from, Integer to) {

        // The local path below runs only when this is null, which happens when there is no current
        // user.
        ArrayList<CoreManga> result = (Application.getInstance().getCurrentUser()!=null)
                ? getMangasFavoritosUserOnline(titulo, idioma, autor, generos, noGeneros, from, to)
                : null;
        if (result != null) {
            return result;
        } else {
            result = null;

            ArrayList<String> MangaDataIDs = new ArrayList<>();

            String where = " where titulo like";

            // A one-character title matches titles starting with it, anything longer matches
            // titles containing it; the pattern is quoted with DatabaseUtils.sqlEscapeString.
            // Example: "a" gives 'a%', "ab" gives '%ab%', and "" gives '%%', which matches every
            // row.
            if (titulo.length() == 1) {
                where += " " + DatabaseUtils.sqlEscapeString(titulo + "%") + " ";
            } else {
                where += " " + DatabaseUtils.sqlEscapeString("%" + titulo + "%") + " ";
            }

            // In SQLite "limit from,to" skips from rows and returns at most to rows.
            c_Cursor cursor = c_ConexionesBD.getInstance().ExecuteCursor("select mangaid from fav " + where + " limit " + from + "," + to);
            if (c_Cursor.moveToFirst(cursor)) {
                // result is created only when the table has a matching row; with no rows it stays
                // null and the method ends up returning null.
                result = new ArrayList<>();
                do {
                    MangaDataIDs.add(cursor.getString(0));
                } while (cursor.moveToNext());

                cursor.close();
                if (MangaDataIDs.size() == 0) {
                    return null;
                }
            }

            try {
                int x;
                ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                StringBuilder mangas = new StringBuilder();
                // Ids are joined with a trailing "@"; for example ids 12 and 34 give "12@34@".
                for (String mangadataID : MangaDataIDs) {
                    mangas.append(mangadataID);
                    mangas.append("@");
                }
                parametros.add(new BasicNameValuePair("mangas", mangas.toString()));
                Post post = new Post();
                String php = Sistema.source + "app_getFavoritos.php";
                JsonArray datos = post.getServerData(parametros, php);

                if (datos != null) {
                    for (x = 0; x < datos.size(); x++) {
                        JsonObject json_data = datos.get(x).getAsJsonObject();

                        CoreManga manga = new CoreManga();
                        manga.titulo = json_data.get("TITULO").getAsString();
                        manga.imagen = json_data.get("IMG").getAsString();
                        manga.ID = (json_data.get("ID").getAsInt());

                        int votos = json_data.get("VOTOS").getAsInt();
                        manga.puntuacion = (votos == 0) ? "0" : String.format("%.2f", (float) json_data.get("PUNTUACION").getAsDouble() / votos);

                        manga.lecturas = json_data.get("LECTURAS").getAsInt();
                        manga.fecha = json_data.get("FECHA").getAsString();
                        manga.autorID = json_data.get("AUTOR").getAsInt();
                        manga.autor = json_data.get("NOMBREAUTOR").getAsString();

                        // This path sets neither idioma nor the licensing fields, so those keep
                        // their defaults (-1 and empty strings).
                        manga.cabecera1 = json_data.get("CABECERA1").getAsString();
                        manga.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();

                        manga.ACTION = json_data.get("ACTION").getAsInt() == 1;
                        manga.ADULT = json_data.get("ADULT").getAsInt() == 1;
                        manga.ADVENTURE = json_data.get("ADVENTURE").getAsInt() == 1;
                        manga.COMEDY = json_data.get("COMEDY").getAsInt() == 1;
                        manga.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt() == 1;
                        manga.DRAMA = json_data.get("DRAMA").getAsInt() == 1;
                        manga.ECCHI = json_data.get("ECCHI").getAsInt() == 1;
                        manga.FANTASY = json_data.get("FANTASY").getAsInt() == 1;
                        manga.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt() == 1;
                        manga.HAREM = json_data.get("HAREM").getAsInt() == 1;
                        manga.HISTORICAL = json_data.get("HISTORICAL").getAsInt() == 1;
                        manga.HORROR = json_data.get("HORROR").getAsInt() == 1;
                        manga.JOSEI = json_data.get("JOSEI").getAsInt() == 1;
                        manga.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt() == 1;
                        manga.MATURE = json_data.get("MATURE").getAsInt() == 1;
                        manga.MECHA = json_data.get("MECHA").getAsInt() == 1;
                        manga.MYSTERY = json_data.get("MYSTERY").getAsInt() == 1;
                        manga.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt() == 1;
                        manga.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt() == 1;
                        manga.ROMANCE = json_data.get("ROMANCE").getAsInt() == 1;
                        manga.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt() == 1;
                        manga.SCI_FI = json_data.get("SCI_FI").getAsInt() == 1;
                        manga.SEINEN = json_data.get("SEINEN").getAsInt() == 1;
                        manga.SHOUJO = json_data.get("SHOUJO").getAsInt() == 1;
                        manga.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt() == 1;
                        manga.SHOUNEN = json_data.get("SHOUNEN").getAsInt() == 1;
                        manga.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt() == 1;
                        manga.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt() == 1;
                        manga.SMUT = json_data.get("SMUT").getAsInt() == 1;
                        manga.SPORTS = json_data.get("SPORTS").getAsInt() == 1;
                        manga.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt() == 1;
                        manga.TRAGEDY = json_data.get("TRAGEDY").getAsInt() == 1;
                        manga.MANHWA = json_data.get("MANHWA").getAsInt() == 1;
                        manga.YAOI = json_data.get("YAOI").getAsInt() == 1;
                        manga.YURI = json_data.get("YURI").getAsInt() == 1;

                        if (manga.MATURE || manga.ADULT || manga.ECCHI || manga.YAOI || manga.YURI) {//LISTA AMPLIADA MATURE
                            manga.AgeRating = "NC17";
                            manga.titulo = CoreManga.Adult_Prefix + manga.titulo;
                        } else {
                            if (manga.ACTION || manga.GENDER_BENDER || manga.HAREM || manga.DRAMA || manga.HORROR || manga.JOSEI || manga.SEINEN || manga.SHOUJO || manga.SHOUJO_AI || manga.SHOUNEN_AI || manga.SHOUNEN) {
                                manga.AgeRating = "PG13";
                            } else {
                                manga.AgeRating = "PG";
                            }
                        }

                        manga.generos = manga.getListaEstilos(null);
                        manga.ultimoCapituloLeido=Sistema.parseFloat(manga.getUltimoCapituloLeido()[0]);
                        if (Sistema.stupidVariable) manga.imagen = "";
                        result.add(manga);
                    }
                } else if (post.errorConectando){
                    result=null;
                }

            } catch (Exception ex) {

            }
            return result;
        }
    }

    /**
     * Server favourites of the logged-in user, filtered like buscarOnline but without a source
     * filter and with the user's e-mail. Failures, including no current user, are swallowed and
     * the list built so far is returned, never null.
     */
    public static ArrayList<CoreManga> getMangasFavoritosUserOnline(String titulo, Integer idioma, String autor,
                                                              ArrayList<String> generos, ArrayList<String> noGeneros,
                                                              Integer from, Integer to) {
        ArrayList<CoreManga> result = new ArrayList<>();

        try {
            int x;
            ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            parametros.add(new BasicNameValuePair("titulo", titulo.toUpperCase(Locale.getDefault())));
            parametros.add(new BasicNameValuePair("autor", autor.toUpperCase(Locale.getDefault())));
            // As in buscarOnline, the list carries two genero pairs: this one with the to value
            // and the joined genre list after the loop.
            parametros.add(new BasicNameValuePair("genero", to.toString()));

            String genero="";

            if (generos.size()>0){
                for (int i=0;i<generos.size()-1;i++){
                    genero+=generos.get(i).toUpperCase(Locale.getDefault())+"@";
                }

                genero+=generos.get(generos.size()-1);
            }

            parametros.add(new BasicNameValuePair("genero", genero));

            String nogenero="";

            if (noGeneros.size()>0){
                for (int i=0;i<noGeneros.size()-1;i++){
                    nogenero+=noGeneros.get(i).toUpperCase(Locale.getDefault())+"@";
                }

                nogenero+=noGeneros.get(noGeneros.size()-1);
            }

            parametros.add(new BasicNameValuePair("nogenero", nogenero));

            if (idioma > -1) parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
            parametros.add(new BasicNameValuePair("from", from.toString()));
            parametros.add(new BasicNameValuePair("to", to.toString()));
            // getCurrentUser must be non-null here; without a user this throws, the catch swallows
            // it and an empty list comes back.
            parametros.add(new BasicNameValuePair("mail", Application.getInstance().getCurrentUser().eMail));

            Post post = new Post();
            String php = Sistema.source + "app_getFavoritosUser_frag2.php";
            JsonArray datos = post.getServerData(parametros, php);
            Sistema.tryStartDebug(post, "app_getFavoritosUser_frag2.txt");

            if (datos != null) {
                for (x = 0; x < datos.size(); x++) {
                    JsonObject json_data = datos.get(x).getAsJsonObject();

                    CoreManga manga = new CoreManga();
                    manga.titulo = json_data.get("TITULO").getAsString();
                    manga.imagen = json_data.get("IMG").getAsString();
                    manga.ID = (json_data.get("ID").getAsInt());

                    int votos = json_data.get("VOTOS").getAsInt();
                    manga.puntuacion = (votos == 0) ? "0" : String.format("%.2f", (float) json_data.get("PUNTUACION").getAsDouble() / votos);

                    manga.lecturas = json_data.get("LECTURAS").getAsInt();
                    manga.fecha = json_data.get("FECHA").getAsString();
                    manga.autorID = json_data.get("AUTOR").getAsInt();
                    manga.autor = json_data.get("NOMBREAUTOR").getAsString();

                    manga.cabecera1 = json_data.get("CABECERA1").getAsString();
                    manga.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();

                    manga.ACTION = json_data.get("ACTION").getAsInt() == 1;
                    manga.ADULT = json_data.get("ADULT").getAsInt() == 1;
                    manga.ADVENTURE = json_data.get("ADVENTURE").getAsInt() == 1;
                    manga.COMEDY = json_data.get("COMEDY").getAsInt() == 1;
                    manga.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt() == 1;
                    manga.DRAMA = json_data.get("DRAMA").getAsInt() == 1;
                    manga.ECCHI = json_data.get("ECCHI").getAsInt() == 1;
                    manga.FANTASY = json_data.get("FANTASY").getAsInt() == 1;
                    manga.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt() == 1;
                    manga.HAREM = json_data.get("HAREM").getAsInt() == 1;
                    manga.HISTORICAL = json_data.get("HISTORICAL").getAsInt() == 1;
                    manga.HORROR = json_data.get("HORROR").getAsInt() == 1;
                    manga.JOSEI = json_data.get("JOSEI").getAsInt() == 1;
                    manga.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt() == 1;
                    manga.MATURE = json_data.get("MATURE").getAsInt() == 1;
                    manga.MECHA = json_data.get("MECHA").getAsInt() == 1;
                    manga.MYSTERY = json_data.get("MYSTERY").getAsInt() == 1;
                    manga.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt() == 1;
                    manga.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt() == 1;
                    manga.ROMANCE = json_data.get("ROMANCE").getAsInt() == 1;
                    manga.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt() == 1;
                    manga.SCI_FI = json_data.get("SCI_FI").getAsInt() == 1;
                    manga.SEINEN = json_data.get("SEINEN").getAsInt() == 1;
                    manga.SHOUJO = json_data.get("SHOUJO").getAsInt() == 1;
                    manga.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt() == 1;
                    manga.SHOUNEN = json_data.get("SHOUNEN").getAsInt() == 1;
                    manga.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt() == 1;
                    manga.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt() == 1;
                    manga.SMUT = json_data.get("SMUT").getAsInt() == 1;
                    manga.SPORTS = json_data.get("SPORTS").getAsInt() == 1;
                    manga.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt() == 1;
                    manga.TRAGEDY = json_data.get("TRAGEDY").getAsInt() == 1;
                    manga.MANHWA = json_data.get("MANHWA").getAsInt() == 1;
                    manga.YAOI = json_data.get("YAOI").getAsInt() == 1;
                    manga.YURI = json_data.get("YURI").getAsInt() == 1;

                    if (manga.MATURE || manga.ADULT || manga.ECCHI || manga.YAOI || manga.YURI) {//LISTA AMPLIADA MATURE
                        manga.AgeRating = "NC17";
                        manga.titulo = CoreManga.Adult_Prefix + manga.titulo;
                    } else {
                        if (manga.ACTION || manga.GENDER_BENDER || manga.HAREM || manga.DRAMA || manga.HORROR || manga.JOSEI || manga.SEINEN || manga.SHOUJO || manga.SHOUJO_AI || manga.SHOUNEN_AI || manga.SHOUNEN) {
                            manga.AgeRating = "PG13";
                        } else {
                            manga.AgeRating = "PG";
                        }
                    }

                    manga.generos = manga.getListaEstilos(null);
                    manga.ultimoCapituloLeido=Sistema.parseFloat(manga.getUltimoCapituloLeido()[0]);

                    if ("JP".equals(Sistema.country) || "KR".equals(Sistema.country)){
                        manga.LICENCIADOR="AUTHOR";
                        manga.WEBLICENCIADOR="www.google.com";
                    } else{
                        manga.LICENCIADOR=(json_data.get("LICENCIADOR")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIADOR").getAsString();
                        manga.WEBLICENCIADOR=(json_data.get("LICENCIAWEB")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIAWEB").getAsString();
                    }

                    if (Sistema.stupidVariable) manga.imagen = "";
                    result.add(manga);
                }
            }

        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Scans the subfolders of Sistema.rutaMangas and builds a local manga for each folder with an
     * info.txt whose folder name matches titulo. Any exception ends the whole scan and returns the
     * mangas found so far; a missing root makes listFiles return null, so the result is empty.
     */
    public static ArrayList<CoreManga> buscarLocal(String titulo, Integer idioma,
                                                   String autor, ArrayList<String> generos,
                                       ArrayList<String> noGenero) {

        ArrayList<CoreManga> result = new ArrayList<>();

        try {
            CoreManga dato;
            File[] mangas = new File(Sistema.rutaMangas).listFiles();

            for (File manga : mangas) {
                if (!manga.isDirectory()) continue;
                // The cache and temp folders hold no mangas and are skipped whatever their case.
                if ((manga.getName().toLowerCase(Locale.getDefault()).equals("cache")) || (manga.getName().toLowerCase().equals("temp"))) continue;
                dato = new CoreManga();

                dato.web = manga.getAbsolutePath();

                File[] ficheros = manga.listFiles();
                for (File archivo : ficheros) {
                    if (!archivo.isDirectory() && archivo.getName().equalsIgnoreCase("info.txt")) {
                        // A one-character titulo matches folder names starting with it, an empty
                        // titulo matches all, and a longer one matches names containing it, all
                        // case-insensitively. Example: "a" keeps "Abc" but not "Bac"; "bc" keeps
                        // both. & does not short-circuit, so a null titulo throws and the scan
                        // ends with an empty list.
                        boolean filtro=(titulo!=null & titulo.length() == 1)
                                ? manga.getName().toLowerCase(Locale.getDefault()).startsWith(titulo.toLowerCase())
                                : "".equals(titulo) || manga.getName()
                                .toLowerCase(Locale.getDefault())
                                .contains(titulo.toLowerCase());

                        if (filtro) {
                            // Lines are concatenated without separators; a read failure leaves the
                            // text partial or empty, and the JSON parse below then throws and ends
                            // the scan.
                            StringBuilder text = new StringBuilder();
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(archivo));
                                String line;

                                while ((line = br.readLine()) != null) {
                                    text.append(line);
                                }
                                br.close();
                            } catch (IOException e) {
                            }
                            // The file holds an object with a "manga" key whose value has title,
                            // author, year, sinopse, top, header1 and an estilos array; any
                            // missing key throws and ends the scan.
                            JSONObject json=new JSONObject(text.toString());
                            JSONObject base = (JSONObject) json.get("manga");
                            dato.local=true;
                            dato.titulo = base.getString("title");
                            dato.autor = base.getString("author");
                            dato.fecha = base.getString("year");
                            dato.Sinopsis = base.getString("sinopse");
                            // Cover and header become file: addresses inside the manga's folder,
                            // for example "file:/path/Abc/cover.jpg" when top is "cover.jpg".
                            dato.imagen = "file:" + dato.web + "/" + base.getString("top");
                            dato.cabecera1 = "file:"+dato.web + "/" + base.getString("header1");

                            // Each estilos entry sets the flag of the same name, ignoring case;
                            // unknown entries are skipped and repeated ones have no further
                            // effect.
                            JSONArray tipos = base.getJSONArray("estilos");
                            for (int i = 0; i < tipos.length(); i++) {
                                if (tipos.getString(i).equalsIgnoreCase("ACTION")) {
                                    dato.ACTION = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("ADULT")) {
                                    dato.ADULT = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("ADVENTURE")) {
                                    dato.ADVENTURE = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("COMEDY")) {
                                    dato.COMEDY = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("DOUJINSHI")) {
                                    dato.DOUJINSHI = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("DRAMA")) {
                                    dato.DRAMA = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("ECCHI")) {
                                    dato.ECCHI = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("FANTASY")) {
                                    dato.FANTASY = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("GENDER_BENDER")) {
                                    dato.GENDER_BENDER = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("HAREM")) {
                                    dato.HAREM = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("HISTORICAL")) {
                                    dato.HISTORICAL = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("HORROR")) {
                                    dato.HORROR = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("JOSEI")) {
                                    dato.JOSEI = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("MARTIAL_ARTS")) {
                                    dato.MARTIAL_ARTS = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("MATURE")) {
                                    dato.MATURE = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("MECHA")) {
                                    dato.MECHA = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("MYSTERY")) {
                                    dato.MYSTERY = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("ONE_SHOT")) {
                                    dato.ONE_SHOT = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("PSYCHOLOGICAL")) {
                                    dato.PSYCHOLOGICAL = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("ROMANCE")) {
                                    dato.ROMANCE = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SCHOOL_LIFE")) {
                                    dato.SCHOOL_LIFE = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SCI_FI")) {
                                    dato.SCI_FI = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SEINEN")) {
                                    dato.SEINEN = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SHOUJO")) {
                                    dato.SHOUJO = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SHOUJO_AI")) {
                                    dato.SHOUJO_AI = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SHOUNEN")) {
                                    dato.SHOUNEN = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SHOUNEN_AI")) {
                                    dato.SHOUNEN_AI = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SLICE_OF_LIFE")) {
                                    dato.SLICE_OF_LIFE = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SMUT")) {
                                    dato.SMUT = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SPORTS")) {
                                    dato.SPORTS = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("SUPERNATURAL")) {
                                    dato.SUPERNATURAL = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("TRAGEDY")) {
                                    dato.TRAGEDY = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("MANHWA")) {
                                    dato.MANHWA = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("YAOI")) {
                                    dato.YAOI = true;
                                } else if (tipos.getString(i).equalsIgnoreCase("YURI")) {
                                    dato.YURI = true;
                                }
                            }

                            // Local mangas get the genre text and read position but no rating, age
                            // rating or licensing; their ID stays -1, so equals compares them by
                            // title.
                            dato.generos = dato.getListaEstilos(null);
                            dato.ultimoCapituloLeido=Sistema.parseFloat(dato.getUltimoCapituloLeido()[0]);
                            result.add(dato);
                        }
                    }
                }
            }

        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Loads one page of a manga's comments. A CancellationException empties the list, any other
     * failure returns the comments parsed so far; the outer null result is only reached if
     * creating the list itself fails.
     */
    public static ArrayList<Comentarios> getComentarios(String MangaID, Integer from, Integer to){
        ArrayList<Comentarios> result =null;

        try{

            result = new ArrayList<>();
            try {
                ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                parametros.add(new BasicNameValuePair("mangaid", MangaID.toString()));
                parametros.add(new BasicNameValuePair("from", from.toString()));
                parametros.add(new BasicNameValuePair("to", to.toString()));
                Post post = new Post();
                String php = Sistema.source + "app_getComentarios.php";
                JsonArray datos = post.getServerData(parametros, php);
                int x;

                if (datos != null) {
                    for (x = 0; x < datos.size(); x++) {
                        JsonObject json_data = datos.get(x).getAsJsonObject();

                        Comentarios comentario = new Comentarios();
                        comentario.autor = json_data.get("NICK").getAsString();
                        comentario.comentario = json_data.get("COMENTARIO").getAsString();
                        // The flag address is built from the trimmed, lower-cased country code,
                        // for example "ES" gives ".../ip2c/flags/png/es.png" under Sistema.source;
                        // the avatar address below uses the e-mail as file name under Sistema.web.
                        comentario.flag=Sistema.source + "/ip2c/flags/png/" + json_data.get("COUNTRY_CODE").getAsString().trim().toLowerCase(Locale.getDefault()) + ".png";
                        comentario.email = json_data.get("EMAIL").getAsString();
                        comentario.avatar = Sistema.web+"/avatar/" + comentario.email + ".png";
                        comentario.fecha = json_data.get("FECHA").getAsString();
                        result.add(comentario);
                    }
                }
            } catch (CancellationException ex){
                result.clear();
            } catch (Exception ex) {
            }
        } catch (Exception ex){
            result=null;
        }
        return result;
    }

    /**
     * Only one listener is kept; each call replaces the previous one.
     */
    public void addCapitulosNotification(CapitulosNotification notificacion){
        _CaputulosNotification = new WeakReference<CapitulosNotification>(notificacion);
    }

    /**
     * Held weakly so this manga does not keep the listener alive; every call method checks get()
     * before using it.
     */
    private WeakReference<CapitulosNotification> _CaputulosNotification;

    /**
     * Current chapter loader; its data field holds the CoreSources being loaded, which
     * getCapitulos uses to reuse a finished load for the same source.
     */
    private MThread tCapitulos;

    /**
     * Runs the listener through Application.mHandler instead of on the loader thread; skipped when
     * the source ID is -1 or the listener is gone.
     */
    public synchronized void callCapitulosRecived(final CoreSources source){
        if (source.ID != -1 && _CaputulosNotification != null && _CaputulosNotification.get() != null) {
            Application.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    _CaputulosNotification.get().onCapitulosRecived(source);
                }
            });
        }
    }

    /**
     * Unlike the other two, this calls the listener directly on the calling thread, which is why
     * getCapitulos only calls it from start or from the main looper.
     */
    public synchronized void callCapitulosStarted(final CoreSources source){
        if (source.ID != -1 && _CaputulosNotification != null && _CaputulosNotification.get() != null) {
            _CaputulosNotification.get().onCapitulosStarted(source);
        }
    }

    /**
     * Posted through Application.mHandler like the arrival callback, under the same source-ID and
     * listener checks.
     */
    public synchronized void callCapitulosCancelled(final CoreSources source){
        if (source.ID != -1 && _CaputulosNotification != null && _CaputulosNotification.get() != null) {
            Application.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    _CaputulosNotification.get().onCapitulosCancelled(source);
                }
            });
        }
    }

    /**
     * Fetches one manga by id. Returns null if t is already interrupted before or after the
     * request, if the reply is null or empty, or on any parse failure; idioma is not set and stays
     * -1.
     */
    public static CoreManga getMangaOnline(Integer mangadataID, Thread t) {
        try {
            if (t != null && t.isInterrupted()) return null;
            ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            parametros.add(new BasicNameValuePair("id", mangadataID.toString()));
            Post post = new Post();
            String php = Sistema.source + "app_getManga.php";
            JsonArray datos = post.getServerData(parametros, php);

            if (datos != null) {
                if (t != null && t.isInterrupted()) return null;
                if (t != null && t.isInterrupted()) return null;
                // Only the first row is used; an empty array makes get(0) throw and the method
                // returns null.
                JsonObject json_data = datos.get(0).getAsJsonObject();

                CoreManga manga = new CoreManga();
                manga.titulo = json_data.get("TITULIN").getAsString();
                manga.imagen = json_data.get("IMG").getAsString();
                manga.ID = (json_data.get("ID").getAsInt());

                int votos = json_data.get("VOTOS").getAsInt();
                manga.puntuacion = (votos == 0) ? "0" : String.format("%.2f", (float) json_data.get("PUNTUACION").getAsDouble() / votos);

                manga.lecturas = json_data.get("LECTURAS").getAsInt();
                manga.fecha = json_data.get("FECHA").getAsString();
                manga.autorID = json_data.get("AUTOR").getAsInt();
                manga.autor = json_data.get("NOMBREAUTOR").getAsString();

                if (!Sistema.stupidVariable) manga.cabecera1 = json_data.get("CABECERA1").getAsString();
                manga.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();

                manga.ACTION = json_data.get("ACTION").getAsInt() == 1;
                manga.ADULT = json_data.get("ADULT").getAsInt() == 1;
                manga.ADVENTURE = json_data.get("ADVENTURE").getAsInt() == 1;
                manga.COMEDY = json_data.get("COMEDY").getAsInt() == 1;
                manga.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt() == 1;
                manga.DRAMA = json_data.get("DRAMA").getAsInt() == 1;
                manga.ECCHI = json_data.get("ECCHI").getAsInt() == 1;
                manga.FANTASY = json_data.get("FANTASY").getAsInt() == 1;
                manga.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt() == 1;
                manga.HAREM = json_data.get("HAREM").getAsInt() == 1;
                manga.HISTORICAL = json_data.get("HISTORICAL").getAsInt() == 1;
                manga.HORROR = json_data.get("HORROR").getAsInt() == 1;
                manga.JOSEI = json_data.get("JOSEI").getAsInt() == 1;
                manga.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt() == 1;
                manga.MATURE = json_data.get("MATURE").getAsInt() == 1;
                manga.MECHA = json_data.get("MECHA").getAsInt() == 1;
                manga.MYSTERY = json_data.get("MYSTERY").getAsInt() == 1;
                manga.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt() == 1;
                manga.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt() == 1;
                manga.ROMANCE = json_data.get("ROMANCE").getAsInt() == 1;
                manga.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt() == 1;
                manga.SCI_FI = json_data.get("SCI_FI").getAsInt() == 1;
                manga.SEINEN = json_data.get("SEINEN").getAsInt() == 1;
                manga.SHOUJO = json_data.get("SHOUJO").getAsInt() == 1;
                manga.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt() == 1;
                manga.SHOUNEN = json_data.get("SHOUNEN").getAsInt() == 1;
                manga.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt() == 1;
                manga.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt() == 1;
                manga.SMUT = json_data.get("SMUT").getAsInt() == 1;
                manga.SPORTS = json_data.get("SPORTS").getAsInt() == 1;
                manga.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt() == 1;
                manga.TRAGEDY = json_data.get("TRAGEDY").getAsInt() == 1;
                manga.MANHWA = json_data.get("MANHWA").getAsInt() == 1;
                manga.YAOI = json_data.get("YAOI").getAsInt() == 1;
                manga.YURI = json_data.get("YURI").getAsInt() == 1;

                if (manga.MATURE || manga.ADULT || manga.ECCHI || manga.YAOI || manga.YURI) {//LISTA AMPLIADA MATURE
                    manga.AgeRating = "NC17";
                    manga.titulo = CoreManga.Adult_Prefix + manga.titulo;
                } else {
                    if (manga.ACTION || manga.GENDER_BENDER || manga.HAREM || manga.DRAMA || manga.HORROR || manga.JOSEI || manga.SEINEN || manga.SHOUJO || manga.SHOUJO_AI || manga.SHOUNEN_AI || manga.SHOUNEN) {
                        manga.AgeRating = "PG13";
                    } else {
                        manga.AgeRating = "PG";
                    }
                }

                manga.generos = manga.getListaEstilos(null);
                manga.ultimoCapituloLeido=Sistema.parseFloat(manga.getUltimoCapituloLeido()[0]);

                if ("JP".equals(Sistema.country) || "KR".equals(Sistema.country)){
                    manga.LICENCIADOR="AUTHOR";
                    manga.WEBLICENCIADOR="www.google.com";
                } else{
                    manga.LICENCIADOR=(json_data.get("LICENCIADOR")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIADOR").getAsString();
                    manga.WEBLICENCIADOR=(json_data.get("LICENCIAWEB")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIAWEB").getAsString();
                }


                if (Sistema.stupidVariable) manga.imagen = "";
                return manga;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Same as getMangaOnline but looks the manga up through a mangadata id with another server
     * script, and also fills web from the reply.
     */
    public static CoreManga getMangaOnlineFromMangadata(Integer mangadataID, Thread t) {
        try {
            if (t != null && t.isInterrupted()) return null;
            ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            parametros.add(new BasicNameValuePair("id", mangadataID.toString()));
            Post post = new Post();
            String php = Sistema.source + "app_getMangaFromMangaData.php";
            JsonArray datos = post.getServerData(parametros, php);

            if (datos != null) {
                if (t != null && t.isInterrupted()) return null;
                if (t != null && t.isInterrupted()) return null;
                JsonObject json_data = datos.get(0).getAsJsonObject();

                CoreManga manga = new CoreManga();
                manga.titulo = json_data.get("TITULIN").getAsString();
                manga.imagen = json_data.get("IMG").getAsString();
                manga.ID = (json_data.get("ID").getAsInt());

                int votos = json_data.get("VOTOS").getAsInt();
                manga.puntuacion = (votos == 0) ? "0" : String.format("%.2f", (float) json_data.get("PUNTUACION").getAsDouble() / votos);

                manga.lecturas = json_data.get("LECTURAS").getAsInt();
                manga.fecha = json_data.get("FECHA").getAsString();
                manga.autorID = json_data.get("AUTOR").getAsInt();
                manga.autor = json_data.get("NOMBREAUTOR").getAsString();

                if (!Sistema.stupidVariable) manga.cabecera1 = json_data.get("CABECERA1").getAsString();
                manga.ultimoCapitulo = json_data.get("ULTIMOCAP").getAsFloat();
                // Only this loader sets web from the server.
                manga.web = json_data.get("WEB").getAsString();

                manga.ACTION = json_data.get("ACTION").getAsInt() == 1;
                manga.ADULT = json_data.get("ADULT").getAsInt() == 1;
                manga.ADVENTURE = json_data.get("ADVENTURE").getAsInt() == 1;
                manga.COMEDY = json_data.get("COMEDY").getAsInt() == 1;
                manga.DOUJINSHI = json_data.get("DOUJINSHI").getAsInt() == 1;
                manga.DRAMA = json_data.get("DRAMA").getAsInt() == 1;
                manga.ECCHI = json_data.get("ECCHI").getAsInt() == 1;
                manga.FANTASY = json_data.get("FANTASY").getAsInt() == 1;
                manga.GENDER_BENDER = json_data.get("GENDER_BENDER").getAsInt() == 1;
                manga.HAREM = json_data.get("HAREM").getAsInt() == 1;
                manga.HISTORICAL = json_data.get("HISTORICAL").getAsInt() == 1;
                manga.HORROR = json_data.get("HORROR").getAsInt() == 1;
                manga.JOSEI = json_data.get("JOSEI").getAsInt() == 1;
                manga.MARTIAL_ARTS = json_data.get("MARTIAL_ARTS").getAsInt() == 1;
                manga.MATURE = json_data.get("MATURE").getAsInt() == 1;
                manga.MECHA = json_data.get("MECHA").getAsInt() == 1;
                manga.MYSTERY = json_data.get("MYSTERY").getAsInt() == 1;
                manga.ONE_SHOT = json_data.get("ONE_SHOT").getAsInt() == 1;
                manga.PSYCHOLOGICAL = json_data.get("PSYCHOLOGICAL").getAsInt() == 1;
                manga.ROMANCE = json_data.get("ROMANCE").getAsInt() == 1;
                manga.SCHOOL_LIFE = json_data.get("SCHOOL_LIFE").getAsInt() == 1;
                manga.SCI_FI = json_data.get("SCI_FI").getAsInt() == 1;
                manga.SEINEN = json_data.get("SEINEN").getAsInt() == 1;
                manga.SHOUJO = json_data.get("SHOUJO").getAsInt() == 1;
                manga.SHOUJO_AI = json_data.get("SHOUJO_AI").getAsInt() == 1;
                manga.SHOUNEN = json_data.get("SHOUNEN").getAsInt() == 1;
                manga.SHOUNEN_AI = json_data.get("SHOUNEN_AI").getAsInt() == 1;
                manga.SLICE_OF_LIFE = json_data.get("SLICE_OF_LIFE").getAsInt() == 1;
                manga.SMUT = json_data.get("SMUT").getAsInt() == 1;
                manga.SPORTS = json_data.get("SPORTS").getAsInt() == 1;
                manga.SUPERNATURAL = json_data.get("SUPERNATURAL").getAsInt() == 1;
                manga.TRAGEDY = json_data.get("TRAGEDY").getAsInt() == 1;
                manga.MANHWA = json_data.get("MANHWA").getAsInt() == 1;
                manga.YAOI = json_data.get("YAOI").getAsInt() == 1;
                manga.YURI = json_data.get("YURI").getAsInt() == 1;

                if (manga.MATURE || manga.ADULT || manga.ECCHI || manga.YAOI || manga.YURI) {//LISTA AMPLIADA MATURE
                    manga.AgeRating = "NC17";
                    manga.titulo = CoreManga.Adult_Prefix + manga.titulo;
                } else {
                    if (manga.ACTION || manga.GENDER_BENDER || manga.HAREM || manga.DRAMA || manga.HORROR || manga.JOSEI || manga.SEINEN || manga.SHOUJO || manga.SHOUJO_AI || manga.SHOUNEN_AI || manga.SHOUNEN) {
                        manga.AgeRating = "PG13";
                    } else {
                        manga.AgeRating = "PG";
                    }
                }

                manga.generos = manga.getListaEstilos(null);
                manga.ultimoCapituloLeido=Sistema.parseFloat(manga.getUltimoCapituloLeido()[0]);

                if ("JP".equals(Sistema.country) || "KR".equals(Sistema.country)){
                    manga.LICENCIADOR="AUTHOR";
                    manga.WEBLICENCIADOR="www.google.com";
                } else{
                    manga.LICENCIADOR=(json_data.get("LICENCIADOR")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIADOR").getAsString();
                    manga.WEBLICENCIADOR=(json_data.get("LICENCIAWEB")==JsonNull.INSTANCE) ? "" : json_data.get("LICENCIAWEB").getAsString();
                }

                if (Sistema.stupidVariable) manga.imagen = "";
                return manga;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Builds one local manga from the folder at web. Returns null when the path is not a folder,
     * is the cache or temp folder, has no info.txt, or when reading or parsing that file fails.
     */
    public static CoreManga getMangaLocal(String web){
        try {
            File manga = new File(web);

            if (!manga.isDirectory()) return null;
            if ((manga.getName().toLowerCase(Locale.getDefault()).equals("cache")) || (manga.getName().toLowerCase().equals("temp")))
                return null;
            CoreManga result = new CoreManga();
            result.web = manga.getAbsolutePath();


            File[] ficheros = manga.listFiles();
            // The first info.txt found ends the search with a result; a read failure leaves the
            // text incomplete, the JSON parse throws and null is returned.
            for (File archivo : ficheros) {
                if (!archivo.isDirectory() && archivo.getName().equalsIgnoreCase("info.txt")) {

                    StringBuilder text = new StringBuilder();
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(archivo));
                        String line;

                        while ((line = br.readLine()) != null) {
                            text.append(line);
                        }
                        br.close();
                    } catch (IOException e) {
                    }

                    JSONObject json=new JSONObject(text.toString());
                    JSONObject base = (JSONObject) json.get("manga");
                    result.local = true;
                    result.titulo = base.getString("title");
                    result.autor = base.getString("author");
                    result.fecha = base.getString("year");
                    result.Sinopsis = base.getString("sinopse");
                    result.imagen = "file:" + result.web + "/" + base.getString("top");
                    result.cabecera1 = "file:" + result.web + "/" + base.getString("header1");

                    JSONArray tipos = base.getJSONArray("estilos");
                    for (int x = 0; x < tipos.length(); x++) {
                        if (tipos.getString(x).equalsIgnoreCase("ACTION")) {
                            result.ACTION = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("ADULT")) {
                            result.ADULT = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("ADVENTURE")) {
                            result.ADVENTURE = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("COMEDY")) {
                            result.COMEDY = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("DOUJINSHI")) {
                            result.DOUJINSHI = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("DRAMA")) {
                            result.DRAMA = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("ECCHI")) {
                            result.ECCHI = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("FANTASY")) {
                            result.FANTASY = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("GENDER_BENDER")) {
                            result.GENDER_BENDER = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("HAREM")) {
                            result.HAREM = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("HISTORICAL")) {
                            result.HISTORICAL = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("HORROR")) {
                            result.HORROR = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("JOSEI")) {
                            result.JOSEI = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("MARTIAL_ARTS")) {
                            result.MARTIAL_ARTS = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("MATURE")) {
                            result.MATURE = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("MECHA")) {
                            result.MECHA = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("MYSTERY")) {
                            result.MYSTERY = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("ONE_SHOT")) {
                            result.ONE_SHOT = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("PSYCHOLOGICAL")) {
                            result.PSYCHOLOGICAL = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("ROMANCE")) {
                            result.ROMANCE = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SCHOOL_LIFE")) {
                            result.SCHOOL_LIFE = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SCI_FI")) {
                            result.SCI_FI = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SEINEN")) {
                            result.SEINEN = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SHOUJO")) {
                            result.SHOUJO = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SHOUJO_AI")) {
                            result.SHOUJO_AI = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SHOUNEN")) {
                            result.SHOUNEN = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SHOUNEN_AI")) {
                            result.SHOUNEN_AI = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SLICE_OF_LIFE")) {
                            result.SLICE_OF_LIFE = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SMUT")) {
                            result.SMUT = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SPORTS")) {
                            result.SPORTS = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("SUPERNATURAL")) {
                            result.SUPERNATURAL = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("TRAGEDY")) {
                            result.TRAGEDY = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("MANHWA")) {
                            result.MANHWA = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("YAOI")) {
                            result.YAOI = true;
                        } else if (tipos.getString(x).equalsIgnoreCase("YURI")) {
                            result.YURI = true;
                        }
                    }

                    result.generos = result.getListaEstilos(null);
                    result.ultimoCapituloLeido=Sistema.parseFloat(result.getUltimoCapituloLeido()[0]);
                    return result;
                }
            }
        } catch (Exception ex){
            return null;
        }
        return null;
    }

    /**
     * Synchronous source lookup; task must be non-null for an online manga, since a null task
     * makes isInterrupted throw and the catch returns the empty list. Unlike the getSourcesTask
     * callable, sources are not renamed, a logged-in user's e-mail is sent, and the local source
     * gets CoreSources.LOCAL as ID with no name.
     */
    public ArrayList<CoreSources> getSources(Thread task) {

        ArrayList<CoreSources> result = new ArrayList<>();

        if (local) {
            CoreSources source = new CoreSources();
            source.MangaID = ID;
            source.Web = web;
            source.ID = CoreSources.LOCAL;
            source.UltimoCapitulo = "";
            source.Segura = "";
            source.Idioma = idioma;
            source.mangaPadre = this;
            result.add(source);
            fuentes = result;
        } else {
            try {
                // An already interrupted task gets an empty list and fuentes is left as it was.
                if (!task.isInterrupted()) {
                    ArrayList<BasicNameValuePair> parametros = new ArrayList<>();
                    parametros.add(new BasicNameValuePair("id", ID.toString()));
                    parametros.add(new BasicNameValuePair("idioma", idioma.toString()));

                    if (Application.getInstance().getCurrentUser()!=null) {
                        parametros.add(new BasicNameValuePair("email", Application.getInstance().getCurrentUser().eMail));
                    }

                    Post post = new Post();
                    String php = Sistema.source + "app_getSourcesOfManga.php";

                    JsonArray datos = null;
                    int intentos = 0;

                    // Same retry rule as the callable: at most four requests, then the loop logs
                    // and gives up with datos null or empty.
                    while (datos == null || datos.size() == 0) {
                        datos = post.getServerData(parametros, php);
                        //si se ha conectado, es un error en el servidor el que no hay fuentes para ese manga
                        if (++intentos > 3) {
                            Sistema.c_ControlErrores.addToLog("Se ha intentado obtener el numero maximo de fuentes");
                            break;
                        }
                    }

                    Sistema.tryStartDebug(post, "app_getSourcesOfManga.txt");

                    if (datos != null) {
                        // Interruption while parsing returns a new empty list and leaves fuentes
                        // unchanged, so partial results never replace the stored sources.
                        if (task.isInterrupted()){
                            return new ArrayList<>();
                        }
                        for (int x = 0; x < datos.size(); x++) {
                            if (task.isInterrupted()){
                                return new ArrayList<>();
                            }
                            JsonObject json_data = datos.get(x).getAsJsonObject();

                            CoreSources source = new CoreSources();
                            source.MangaID = (json_data.get("ID").getAsInt());
                            source.Web = json_data.get("WEB").getAsString();
                            source.ID = (json_data.get("FUENTE").getAsInt());
                            source.UltimoCapitulo = json_data.get("ULTIMOCAPITULO").getAsString();
                            source.Segura = (json_data.get("SEGURA").getAsString());
                            source.Idioma = (json_data.get("IDIOMA").getAsInt());
                            source.Name = json_data.get("NAME").getAsString();
                            source.IMG = json_data.get("IMG").getAsString();
                            source.mangaPadre = this;

                            if (Application.getInstance().getCurrentUser()==null) {
                                if (c_ConexionesBD.getInstance().alMenosUnRegistro("notif_capitulos", "where mangadataid=" + source.MangaID)) {
                                    source.drawableAdded = R.drawable.no_alarm;
                                } else {
                                    source.drawableAdded = R.drawable.alarm;
                                }
                            } else {
                                if (!"null".equals(json_data.get("NOTIFICACION").toString())) {
                                    source.drawableAdded = R.drawable.no_alarm;
                                } else {
                                    source.drawableAdded = R.drawable.alarm;
                                }
                            }

                            result.add(source);
                        }
                    }

                    // Same ordering as the callable: sources in Sistema.idioma are inserted at the
                    // front, reversing their relative order. Example: A(es), B(en), C(es) with es
                    // gives [C, A, B].
                    int size = (result == null) ? 0 : result.size();
                    ArrayList<CoreSources> resultOrdenadoIdioma = new ArrayList<>();

                    for (int i = 0; i < size; i++) {
                        if (result.get(i).Idioma == Sistema.idioma) {
                            resultOrdenadoIdioma.add(0, result.get(i));
                        } else {
                            resultOrdenadoIdioma.add(result.get(i));
                        }
                    }

                    // Any exception before this point skips it, so the method returns the sources
                    // parsed so far in server order and fuentes keeps its old value.
                    this.fuentes = resultOrdenadoIdioma;
                    return result=resultOrdenadoIdioma;
                } else {
                    return result =new ArrayList<>();
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Builds the manga's folder address on Sistema.web by bucketing the id into hundreds: the
     * first multiple of 100 above ID names the bucket. Example: ID 250 gives ".../mangas/300/250",
     * ID 100 gives ".../mangas/200/100" and ID -1 gives ".../mangas/100/-1"; ids beyond the loop
     * keep the fallback text.
     */
    public String getMangaDirectorio(){
        String result="No hay tanto manga";
        for (int i=100;i<100000000;i+=100){
            if (ID<i){
                result=Sistema.web+"/mangas/" + String.valueOf(i) + "/" + ID;break;
            }
        }

        return result;
    }

    /**
     * Starts or reuses the chapter load for source and returns the thread doing it; with asynk
     * false the work runs on the calling thread before this returns. A negative source ID returns
     * null without loading.
     */
    public Thread getCapitulos(final CoreSources source, boolean asynk){

        Thread result;

        if (source.ID < 0) return null;
        else if (tCapitulos != null && source.equals(tCapitulos.data) && (tCapitulos.data instanceof CoreSources) && ((CoreSources)tCapitulos.data).capitulos.size()>0){
            callCapitulosRecived((CoreSources) tCapitulos.data);
            result=tCapitulos;
        } else {
            // Only one chapter load runs at a time: the previous loader is interrupted and its
            // interruption checks then report cancellation.
            if (tCapitulos != null) tCapitulos.interrupt();

            tCapitulos=new MThread(source) {
                @Override
                public void run() {

                    // The whole load is tried up to three times: an exception anywhere in the body
                    // increments n_intentos and starts again, and after three failures run ends
                    // without notifying the listener.
                    int x,n_intentos=0;
                    ArrayList<CoreCapitulo> result=new ArrayList<>();

                    while(n_intentos<3){
                        try {
                            final CoreSources source = (CoreSources) data;

                            // When run is called directly on the main thread, start is bypassed,
                            // so the start notification is sent here instead; on a worker thread
                            // start has already sent it.
                            if (Looper.myLooper()==Looper.getMainLooper()) callCapitulosStarted(source);
                            if (this.isInterrupted()) return;

                            if (!source.mangaPadre.local) {
                                ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                                parametros.add(new BasicNameValuePair("id", source.MangaID.toString()));
                                parametros.add(new BasicNameValuePair("idioma", source.Idioma.toString()));

                                Post post = new Post();
                                String php = Sistema.source + "app_getCapitulos.php";

                                JsonArray datos = null;
                                int intentos = 0;

                                // An interrupt between requests cancels the load; otherwise up to
                                // four requests are made for an empty or missing reply.
                                while (datos == null || datos.size() == 0) {
                                    if (this.isInterrupted()) {
                                        callCapitulosCancelled(source);
                                        return;
                                    }
                                    datos = post.getServerData(parametros, php);
                                    //si se ha conectado, es un error en el servidor el que no hay capitulos para ese manga
                                    if (++intentos > 3) {
                                        Sistema.c_ControlErrores.addToLog("Se ha intentado obtener el numero maximo de capitulos");
                                        break;
                                    }
                                }

                                Sistema.tryStartDebug(post, "app_getCapitulos.txt");

                                if (datos != null) {
                                    if (this.isInterrupted()) {
                                        callCapitulosCancelled(source);
                                        return;
                                    }
                                    for (x = 0; x < datos.size(); x++) {

                                        if (this.isInterrupted()) {
                                            callCapitulosCancelled(source);
                                            return;
                                        }

                                        JsonObject json_data = datos.get(x).getAsJsonObject();

                                        CoreCapitulo capitulo = new CoreCapitulo();
                                        capitulo.ID = (json_data.get("ID").getAsInt());
                                        capitulo.IDMangaData = (json_data.get("MANGADATAID").getAsInt());
                                        capitulo.IDManga = (source.mangaPadre.ID);
                                        capitulo.capitulo = (float) json_data.get("CAPITULO").getAsDouble();
                                        // The chapter number is turned into a dash form. Example:
                                        // 12.0 prints as "12.0", loses ".0" and stays "12"; 12.5
                                        // prints as "12.5" and becomes "12-5".
                                        capitulo.stCapitulo=capitulo.capitulo.toString();
                                        if (capitulo.stCapitulo.endsWith(".0")) capitulo.stCapitulo=capitulo.stCapitulo.substring(0,capitulo.stCapitulo.length()-2);
                                        capitulo.stCapitulo=capitulo.stCapitulo.replace(".","-");
                                        capitulo.titulo = (json_data.get("CAPTITULO").getAsString());
                                        capitulo.Web = (json_data.get("WEB").getAsString());

                                        // A chapter without a title gets "Chapter " followed by
                                        // the float's text, for example "Chapter 12.0".
                                        if ("".equals(capitulo.titulo)) capitulo.titulo = "Chapter " + capitulo.capitulo;
                                        capitulo.source = source;

                                        // coreMarcador's status picks state and icon: 1 means
                                        // read, 0 means in progress, and any other value means not
                                        // started.
                                        int status=coreMarcador.getStatus(capitulo);

                                        if (status==1){
                                            capitulo.estado=CoreCapitulo.LEIDO;
                                            capitulo.icon=R.drawable.read_end;
                                        } else if (status==0){
                                            capitulo.estado=CoreCapitulo.LEYENDO;
                                            capitulo.icon=R.drawable.read_pause;
                                        } else {
                                            capitulo.estado=CoreCapitulo.LEER;
                                            capitulo.icon=R.drawable.read;
                                        }

                                        // Rows whose ESTADO is "B" are still parsed and marked but
                                        // are left out of the chapter list.
                                        if (!(json_data.get("ESTADO").getAsString().equals("B"))) {
                                            result.add(capitulo);
                                        }
                                    }

                                    if (this.isInterrupted()) {
                                        callCapitulosCancelled(source);
                                        return;
                                    }
                                    source.capitulos = result;
                                }
                            } else {
                                // Local chapters are the folder's subfolders and its ZIP, CBR and
                                // CBZ archives; a missing folder leaves source.capitulos unchanged
                                // and the listener is still told the load arrived.
                                File root = new File(source.mangaPadre.web);
                                if (root.exists()) {
                                    File[] files = root.listFiles();
                                    // AlphanumComparator orders names with embedded numbers, so
                                    // the chapter list follows that order.
                                    Arrays.sort(files, new AlphanumComparator());

                                    for (File file : files) {

                                        String Ext = file.getName().toUpperCase();
                                        // Plain files are kept only when their upper-cased name
                                        // ends in ZIP, CBR or CBZ; subfolders always pass this
                                        // check.
                                        if ((!file.isDirectory()) && !Ext.endsWith("ZIP") && !Ext.endsWith("CBR") && !Ext.endsWith("CBZ"))
                                            continue;
                                        if (".nomedia".equals(file.getName()))
                                            continue;
                                        if (file.getAbsolutePath().endsWith(".dwnl"))
                                            continue;

                                        CoreCapitulo dato = new CoreCapitulo();
                                        dato.ID = -1;
                                        dato.IDMangaData = -1;
                                        dato.IDManga = -1;

                                        // The name is upper-cased and stripped of the archive
                                        // suffixes; text before the first dash is the number and
                                        // the rest, without dashes, is the title. Example: "12 -
                                        // The end.cbz" gives number "12" and title "THE END.".
                                        // Without a dash the number is the original name minus the
                                        // suffix and a trailing dot, so "15.cbz" gives "15", and
                                        // the title is the full file name.
                                        String CAPITULO = Ext.replace("ZIP", "").replace("CBR", "").replace("CBZ", "");
                                        String capit = CAPITULO;
                                        String titulo = CAPITULO;
                                        int index = titulo.indexOf("-");

                                        if (index > -1) {
                                            capit = capit.substring(0, index).trim();
                                            titulo = titulo.substring(index).replace("-", "").trim();
                                        } else {
                                            capit = file.getName().replaceAll("(?i)ZIP|CBR|CBZ", "");
                                            if (capit.endsWith(".")) capit = capit.substring(0, capit.length() - 1);
                                            titulo = file.getName();
                                        }

                                        dato.capitulo = Sistema.parseFloat(capit);
                                        dato.titulo = titulo;
                                        dato.source = source;
                                        dato.RutaLocal = file.getAbsolutePath();
                                        dato.OnClickDownload = null;
                                        result.add(dato);
                                    }

                                    if (this.isInterrupted()) {
                                        callCapitulosCancelled(source);
                                        return;
                                    }

                                    source.capitulos = result;
                                }
                            }

                            // A final interruption check decides which callback the listener gets;
                            // both go through Application.mHandler.
                            if (this.isInterrupted()) {
                                callCapitulosCancelled(source);
                            } else {
                                callCapitulosRecived(source);
                            }

                            // Success leaves run here; only an exception reaches the retry counter
                            // below.
                            return;

                        } catch (Exception ex) {
                            //si no se ha podido conectar, que lo intente otra vez.
                            n_intentos++;
                        }
                    }
                }

                @Override
                public synchronized void start() {
                    CoreSources source = (CoreSources) data;
                    callCapitulosStarted(source);
                    super.start();
                }
            };

            // start runs the load on its own thread; run executes it synchronously on the caller,
            // so callers on the main thread block until the requests finish.
            if (asynk){
                tCapitulos.start();
            } else {
                tCapitulos.run();
            }

            result=tCapitulos;
        }
        return result;
    }

    /**
     * Returns the cached Sinopsis when non-empty; otherwise fetches it for this manga's ID and
     * stores the answer, so an empty answer causes a new request on the next call.
     */
    public String getSinopsis(Integer idioma, Thread task){
        String result;

        if (Sinopsis.length()>0){
            result=Sinopsis;
        } else {
            Sinopsis=getSinopsis(ID,idioma,task);
            result=Sinopsis;
        }

        return result;
    }

    /**
     * Fetches the synopsis text for mangaid in idioma from the first row of the reply. Returns ""
     * when task is interrupted before or after the request, when the reply is null or empty, or on
     * any failure.
     */
    public static String getSinopsis(Integer mangaid, Integer idioma, Thread task){
        String result="";
        try {

            if (task != null && task.isInterrupted()) return "";

            ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
            parametros.add(new BasicNameValuePair("mangaid", mangaid.toString()));
            parametros.add(new BasicNameValuePair("idioma", idioma.toString()));
            Post post = new Post();
            String php = Sistema.source + "app_getSinopsis.php";

            JsonArray datos = post.getServerData(parametros, php);
            if (datos != null) {
                if (task != null && task.isInterrupted()) return "";

                result = datos.get(0).getAsJsonObject().get("SINOPSIS").getAsString();
            }
        } catch (Exception ex){

        }
        return result;
    }

    /**
     * Builds a small HTML block of labelled paragraphs with the values inserted unescaped.
     * Example: titulo "Abc" starts the result with "<p>Titulo : Abc</P>", followed by author,
     * genre, an empty paragraph and the synopsis.
     */
    public static String htmlSinopsis(String titulo,String autor, String genero, String Sinopsis){
        String result="<p>Titulo : "+titulo+"</P>";
        result+="<p>Autor : "+autor+"</P>";
        result+="<p>Genero : "+genero+"</P>";
        result+="<p></p>";
        result+="<p>Sinopsis : "+Sinopsis+"</P>";
        return result;
    }

    @Override
    public String toString() {
        // The title is the text representation, including the adult prefix when a loader added it.
        return this.titulo;
    }

    public String getLocalPath(){
        // Spaces in the title become underscores under Sistema.rutaMangas; for example "My Title"
        // gives rutaMangas + "My_Title/".
        return Sistema.rutaMangas + titulo.replace(" ", "_") + "/";
    }

    /**
     * Indica que el objeto que se pasa por parámetro es
     * igual a este.
     *
     * @param o El objeto con el que se compara con this.
     */
    @Override
    public boolean equals(Object o) {
        // Two mangas without server ids (ID -1 on both) are equal when their titles are equal;
        // otherwise ID and IDManga are compared. Anything that is not a CoreManga, including null,
        // makes the cast or check fail and gives false.
        boolean result = false;
        try {
            final CoreManga objeto = (CoreManga) o;
            if (objeto != null) {
                if (this.ID == -1 && objeto.ID == -1) {
                    result = this.titulo.equals(objeto.titulo);
                } else {
                    result = (this.ID.equals(objeto.ID) && (this.IDManga == objeto.IDManga));
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Restores the manga saved by serializar; any failure, including a missing file or a stream
     * written with another field sequence, returns null.
     */
    public static CoreManga deserializar(){
        CoreManga result=null;
        try
        {
            FileInputStream fileIn = new FileInputStream(Sistema.BD_PATH+SERIALNAME);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            result = (CoreManga) in.readObject();
            in.close();
            fileIn.close();
        }catch(Exception i)
        {
        }
        return result;
    }

    /**
     * Writes this manga over the single saved slot and reports success by checking that the file
     * exists afterwards; an IOException gives false.
     */
    public boolean serializar(){
        boolean result=false;
        try
        {
            FileOutputStream fileOut = new FileOutputStream(Sistema.BD_PATH+SERIALNAME);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(this);
            out.close();
            fileOut.close();
            result=new File(Sistema.BD_PATH+SERIALNAME).exists();
        }catch(IOException i)
        {
        }
        return result;
    }

    CoreSources temp;

    /**
     * Returns a task that is not started; the caller must run it, and running it yields an empty
     * string.
     */
    public FutureTask<String> getImagenFromGoogleAsynk(){
        return new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return "";
            }
        });
    }
}
