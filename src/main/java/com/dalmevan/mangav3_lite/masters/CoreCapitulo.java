/*
 * Models one manga chapter: it builds the list of page images and also acts as a download job.
 * getImages fills imagenes either from a local folder or archive or from a server POST, and
 * reports start, result and cancel to a single registered listener by posting to
 * Application.mHandler. StartDownload queues a row in the downloads table and starts
 * DownloadService. start() must succeed before download(), which fetches one page per call until
 * progress reaches total and then packages the folder. writeObject and readObject fix the stream
 * layout that serializar and deserializar use for one chapter stored in a fixed file.
 */
package com.dalmevan.mangav3_lite.masters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.jalnenor.MButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.R;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.dalmevan.mangav3_lite.masters.downloads.Compress;
import com.dalmevan.mangav3_lite.masters.downloads.Decompress;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadObject;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class CoreCapitulo extends DownloadObject implements Serializable
{
	private static final long serialVersionUID = 3243045007676362113L;
	
	/**
	 * Estados de lectura de los capitulos
	 */
	public static final Short LEIDO 	= 1;
	public static final Short LEYENDO 	= 2;
	public static final Short LEER 		= 3;
	
	/**
	 * ID de Manga desde BD
	 */
	public Integer IDManga = -1;
	
	/**
	 * ID de Manga desde Web
	 */
	public Integer IDMangaData = -1;
	
	/**
	 * Idioma del capitulo
	 */
	public Integer idioma = -1;
	
	/**
	 * Titulo del capitulo
	 */
	public String titulo = "";
	
	/**
	 * Numero del Capitulo
	 */
	public Float capitulo = -1f;
	
	public String stCapitulo = "";
	
	/**
	 * Objeto generador de peticiones de capitulos
	 * Puede ser de tipo CoreSources o cualquier otro heredado
	 */
	public CoreSources source = null;
	
	/**
	 * Ruta local donde quedara guardado el capitulo
	 */
	public String RutaLocal = "";
	
	/**
	 * Web del manga
	 */
	public String Web = "";
		
	/**
	 * Estado del capitulo
	 */
    public Short estado = -1;
    
    public int icon = R.drawable.read;
    
    public Bitmap bmp_portada = null;
    
    /**
     * Not part of the serialized form, because writeObject writes only the fields it lists;
     * download() uses it as the first way to fetch a page.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    
	/**
	 * Nombre del fichero donde se serializa el capitulo
	 */
	public final static String SERIALNAME = "tmp_cap";
    
	/**
	 * Lista de paginas del Capitulo
	 */
	public ArrayList<corePagina> imagenes = new ArrayList<corePagina>();
	
	
	/**
	 * Numero de imagenes del capitulo
	 */
    public Integer numImagenes = -1;
    
    public CoreCapitulo(){

    	if(Sistema.stupidVariable){
	    	// Field initializers run before this constructor body, so the listener declared below
	    	// already exists and this assignment removes it.
	    	OnClickDownload = null;
    	}
    }
    
    /**
     * The MButton position and binding arguments are ignored; a click just queues this chapter.
     */
    public MButton.OnClickListener OnClickDownload = new MButton.OnClickListener() {
		
		@Override
		public void onClick(View v, int posicion, String BindingContext, String Binding) {
			StartDownload();
		}
	};
	
	public MButton.OnClickListener OnClickStopDownload = new MButton.OnClickListener() {
		
		@Override
		public void onClick(View v, int posicion, String BindingContext, String Binding) {
			StopDownload();
		}
	};
	
	/**
	 * Only reset here, to 0 by updateState when a download finishes or is cancelled.
	 */
	public float porcentual = 0;
	
	/**
	 * Funciones para el modulo de notificaciones de lista de imagenes
	 */
	
	public interface ImagenesNotification {
		public void onImagenesRecived(CoreCapitulo obj);
		public void onImagenesStarted(CoreCapitulo obj);
		public void onImagenesCancelled(CoreCapitulo obj);
		
	}
	
	/**
	 * Keeps the last loader thread so that a new getImages call can interrupt the one still
	 * running.
	 */
	private MThread tImagenes;

	/**
	 * Only one listener is held; volatile because the UI sets it while loader threads read it.
	 */
	private volatile ImagenesNotification _ImagenesNotification;
	
	/**
	 * Replaces any earlier listener; if pages are already loaded, the new listener is called at
	 * once on the caller's thread instead of through the handler.
	 */
	public void addImagenesNotification(ImagenesNotification notificacion){
		_ImagenesNotification = notificacion;
		if(imagenes.size()>0 && _ImagenesNotification!=null){
			_ImagenesNotification.onImagenesRecived(this);
		}
	}
	
	/**
	 * Clears whatever listener is set, whatever argument is passed.
	 */
	public void removeImagenesNotification(ImagenesNotification notificacion){
		_ImagenesNotification = null;
	}
	
	/**
	 * The callback is posted to Application.mHandler and reads the listener field when it runs,
	 * not when it is posted; a listener removed in between is not called.
	 */
	public void callImagenesRecived(final CoreCapitulo source){
		if(_ImagenesNotification!=null){
			Application.mHandler.post(new Runnable() {
				public void run() {
					ImagenesNotification listener = _ImagenesNotification;
					if(listener!=null)
						listener.onImagenesRecived(source);	
				}
			});
			
		}
	}
	
	public void callImagenesStarted(final CoreCapitulo source){
		if(_ImagenesNotification!=null){
			Application.mHandler.post(new Runnable() {
				public void run(){
					try{
						// Any exception the listener throws is swallowed inside the posted
						// runnable.
						_ImagenesNotification.onImagenesStarted(source);
					} catch (Exception e) { }
				}
			});
		}
	}	
	
	public void callImagenesCancelled(final CoreCapitulo source){
		if(_ImagenesNotification!=null){
			Application.mHandler.post(new Runnable() {
				public void run() {
					ImagenesNotification listener = _ImagenesNotification;
					if(listener!=null)
						listener.onImagenesCancelled(source);	
				}
			});
			
		}
	}
	
	/**
	 * Metodos para las imagenes del capitulo
	 */
	
	public String getImagesPHPForDebug(){
		// Same parameters as the POST in getImages, minus forzado, plus a debug flag.
		return  Sistema.source+"app_getImages.php?id="+ID.toString()+
				"&mangaid="+IDManga.toString()+
				"&numcapitulo="+capitulo.toString()+"&debug=DEBUG";
	}
	
	/**
	 * Same as getImages(asynck, false).
	 */
	public MThread getImages(boolean asynck) {
		return getImages(asynck, false); 
	}
	/**
	 * With asynck true the loader runs on a new thread and the MThread is returned at once; with
	 * false it runs on the caller's thread, so imagenes is filled when the call returns, which
	 * start() relies on. The listener always hears through the handler, never directly.
	 */
	public MThread getImages(boolean asynck, boolean forzado) {
		if(tImagenes!=null)
			tImagenes.interrupt();
		
		tImagenes = new MThread(this) {
			@Override
			public void run() {
				try {
						
						//RECOGEMOS LAS IMAGENES
						ArrayList<corePagina> result 		= new ArrayList<corePagina>();
						// The parent manga is fetched online only when missing, and the result is
						// kept on the source for later calls.
						if(source.mangaPadre==null)
							source.mangaPadre = CoreManga.getMangaOnline(source.MangaID, this);
					
						if(source.mangaPadre.local){
							
							CoreCapitulo source = (CoreCapitulo) data;
							callImagenesStarted(source);
							
							if(isInterrupted()){
								callImagenesCancelled(source);
								return;
							}
							
							// Here source is the local chapter variable shadowing the field, so
							// source.source.Web is the sources folder, and the chapter sits under
							// it as a file or folder named by titulo.
							File root = new File(source.source.Web+"/"+source.titulo);
							
							String name = (source.titulo.toUpperCase());
							
							// The suffix test is case-insensitive because of the upper-casing,
							// e.g. "Vol 1.cbz" counts as an archive and is unpacked before
							// listing.
							if(name.endsWith("ZIP") || name.endsWith("CBR") || name.endsWith("CBZ")) {

								String direccion = root.getAbsolutePath();
								String direccionTO = direccion;
								// Example: "/m/Naruto/c1.zip" becomes "/m/Naruto/c1_temp/"; with
								// no dot after the first character the suffix is added to the
								// whole path.
								int index = direccionTO.lastIndexOf(".");
								
								if (index > 0) {
									direccionTO = direccionTO.substring(0, index);
								}
								
								direccionTO += "_temp/";
								
								new Decompress(direccion, direccionTO).unzip();
								
								root = new File(direccionTO);
							}
							
							
							ArrayList<File> imagenes = new ArrayList<File>();
							// Only plain files become pages, and subfolders are skipped;
							// File.listFiles returns null when root is not a directory, which
							// lands in the catch below.
							for (File child : root.listFiles()) {
								if(child.isFile())
									imagenes.add(new File(child.getAbsolutePath()));
								
							}
							
							int cantidad = 0;
							File[] files = imagenes.toArray(new File[0]);
						    // AlphanumComparator sets the page order from the file names.
						    Arrays.sort(files, new AlphanumComparator());
							
						    for (File child : files) {
						    	corePagina pagina = new corePagina();
						    	// The file: prefix lets local pages use the same url field as
						    	// remote ones.
						    	pagina.url = "file:" + child.getAbsolutePath();
						    	pagina.page = cantidad;
	
						    	source.numImagenes = cantidad;
						    	
						    	// Page numbers stay consecutive because cantidad advances only
						    	// when a page is actually added.
						    	if(!result.contains(pagina)){
								    result.add(pagina);
								    cantidad++;
						    	}
							}
						    
						    if(isInterrupted()){
								callImagenesCancelled(source);
								return;
							}
						    
							// YA TENEMOS LAS IMAGENES
							source.imagenes = result;
							callImagenesRecived(source);
				} else {
					CoreCapitulo source = (CoreCapitulo) data;
					callImagenesStarted(source);
					
					if(isInterrupted()){
						callImagenesCancelled(source);
						return;
					}
					
					ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
					parametros.add(new BasicNameValuePair("id", source.ID.toString()));
					parametros.add(new BasicNameValuePair("mangaid", source.IDManga.toString()));
					parametros.add(new BasicNameValuePair("numcapitulo", source.capitulo.toString()));
					// forzado is sent as "TRUE" or "FALSE".
					parametros.add(new BasicNameValuePair("forzado", String.valueOf(forzado).toUpperCase()));
			
					Post post	= new Post();
					String php 	= Sistema.source+"app_getImages.php";
					JsonArray datos = null;
					
					int intentos=0;
					// Up to four calls are made: with an empty answer each time, intentos reaches
					// 4 after the fourth call, the log entry is written and the loop stops.
					while(datos==null || datos.size()==0){
						datos = post.getServerData(parametros, php);
						intentos++;
						if(intentos>3){
							Sistema.c_ControlErrores.addToLog("Se ha intentado obtener el numero maximo de imagenes");
							break;
						}
						
					}
					
					Sistema.tryStartDebug(post, "app_getImages.txt");
					
					// datos can still be an empty array here; then the loop below does nothing and
					// result stays empty.
					if (datos != null) {
			
						if(isInterrupted()){
							callImagenesCancelled(source);
							return;
						}
						
					    final int TAM 		= datos.size();   
					    JsonObject json_data; 
					    corePagina pagina;
					    int cantidad = 0;
		
					    for (int i = 0; i < TAM; i++) {
					    	
							if(isInterrupted()){
								callImagenesCancelled(source);
								return;
							}
							
							json_data   = datos.get(i).getAsJsonObject();
						    pagina 		= new corePagina();
						    // Each element must carry "URL" and "TOTAL"; a missing key throws and
						    // the chapter is reported as cancelled.
						    pagina.url 	= json_data.get("URL").getAsString();
						    
						    if(!pagina.url.toLowerCase().startsWith("http://")){
						    	pagina.url = "http://" + pagina.url;
						    }
						    
						    pagina.page = cantidad;

						    // Taken from every element, so the last element's TOTAL is the one
						    // that stays.
						    source.numImagenes = json_data.get("TOTAL").getAsInt();
						    
						    if(!result.contains(pagina)){
								    result.add(pagina);
								    cantidad++;
						    }
						    	
						 }
					    
					    if(isInterrupted()){
							callImagenesCancelled(source);
							return;
						}
					    
				        // YA TENEMOS LAS IMAGENES
				        source.imagenes = result;
					}

					// This runs even when datos is null, so the listener is then told of a
					// received empty list.
					CoreCapitulo.this.imagenes = result;
					source.imagenes = result;
			        callImagenesRecived(source);
				
				}
			            
				} catch (Exception e) {
					// No pages will come, e.g. the chapter's folder is gone.
					callImagenesCancelled((CoreCapitulo) data);
				}
			}
		};

		// A synchronous run blocks the caller until the whole listing is done.
		if(asynck)
			tImagenes.start();
		else
			tImagenes.run();
		
		return tImagenes;
		
	}
	
	/**
	 * All bookmark methods pass this chapter to coreMarcador.
	 */
	public void marcar(Integer pagina, Integer paginas, boolean online){
		coreMarcador.marcar(this, pagina, paginas, online);
	}
	
	public void eliminarMarcador(){
		coreMarcador.eliminar(this);
	}
	
	public boolean isMarcado(){
		return coreMarcador.isMarcado(this);
	}
	
	public int getPage(){
		return coreMarcador.getPage(this);
	}
	
    @Override
    public String toString() {
        // Example: capitulo 12.5f gives "12.5", and 12f gives "12.0".
        return capitulo.toString();
    }
    
    /**
     * The match rule depends on the type of o: another chapter compares ids and chapter number; a
     * failed cast falls through to CapitulosDescargados, compared by chapterid; then an Integer,
     * compared with capitulo. Any other type, or null, gives false.
     */
    @Override
    public boolean equals(Object o) {
    	
        boolean test	= false;
    	try {
    		
    		CoreCapitulo objeto = (CoreCapitulo) o;
    		test =  (objeto !=null && 
                 	 ID.equals(objeto.ID) && 
                 	 IDManga.equals(objeto.IDManga) &&
                 	 IDMangaData.equals(objeto.IDMangaData) &&
                 	 capitulo.equals(objeto.capitulo));
    		
    		// Sources are compared only when both sides have one; if either is missing, the id
    		// match is enough.
    		if (test && objeto.source != null && source != null)
    			test = source.equals(objeto.source);
    			
    	} catch (Exception e) {
    		try {
    			DownloadService.CapitulosDescargados objeto = (DownloadService.CapitulosDescargados) o;
        		test = objeto.chapterid == ID;
    		} catch (Exception e2) {
    			try {
    				int cap = (Integer) o;
            		test = cap == capitulo;
    			} catch (Exception e3) {
				}
			}
		}
    	
    	return test;
    }	
    
    /**
     * The reads must follow writeObject's order exactly. Fields not read here, such as Web,
     * RutaLocal and the click listeners, come back null, because deserialization does not run this
     * class's field initializers.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	ID				= in.readInt();
    	IDManga			= in.readInt();
    	IDMangaData	    = in.readInt();
    	idioma	  		= in.readInt();
    	titulo	  		= (String) in.readObject();
    	
    	try {
    		// An unreadable page list or source is replaced by an empty list or null instead of
    		// failing the whole read.
    		imagenes = (ArrayList<corePagina>) in.readObject();
		} catch (Exception e) {
			imagenes = new ArrayList<corePagina> ();
		}
    	
    	capitulo	  	= in.readFloat();
    	stCapitulo  	= (String) in.readObject();
    	numImagenes		= in.readInt();
    	
    	
    	try {
    		source = (CoreSources) in.readObject();
		} catch (Exception e) {
			source = null;
		}
	
    }

    /**
     * The stream layout is ints, title, page list, float number, stCapitulo, image count and
     * source; readObject depends on this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
    	out.writeInt(ID);
    	out.writeInt(IDManga);
    	out.writeInt(IDMangaData);
    	out.writeInt(idioma);
    	out.writeObject(titulo);
    	out.writeObject(imagenes);
    	out.writeFloat(capitulo);
    	out.writeObject(stCapitulo);
    	out.writeInt(numImagenes);
    	out.writeObject(source);
    	
    }
    
	/**
	 * Returns whatever Sistema.deleteDirectory reports for the RutaLocal folder.
	 */
	public boolean eliminar() {
		
		return Sistema.deleteDirectory(new File(RutaLocal));
		
	}
	
	public void StopDownload(){
    	Intent intent = new Intent(Application.getContext(), DownloadService.class);
    	// DownloadService gets this chapter's ID under CANCEL_DOWNLOAD.
    	intent.putExtra(DownloadService.CANCEL_DOWNLOAD, ID);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Application.getContext().startService(intent);
	}
	
	public void StartDownload(){
		// s is null when the chapter has no row; a new row is added only then or when the old one
		// is finished or in error, so queued or running downloads are not duplicated.
		String s =  c_ConexionesBD.getInstance().ExecuteEscalar("SELECT state FROM downloads WHERE chapterid="+ID+" ");
		int estado = Sistema.parseInt(s);
		
		if(estado == STATE.DESCARGADO.getValue() || estado == STATE.ERROR.getValue() || s==null) {
			
			// Goes to the end of the queue: with a current max(orden) of 4 the new row gets 5.
			Integer maxorden = Sistema.parseInt(c_ConexionesBD.getInstance().ExecuteEscalar("Select max(orden) from downloads"))+1;
			
			// Only the first 200 characters of the cover image are stored; e.g. a 350-character
			// value is cut to 200.
			int endIndex = 200;
			
			if(source.mangaPadre.imagen.length() <= endIndex)
				endIndex = source.mangaPadre.imagen.length();
			
			// Las comillas simples se duplican para no romper el literal SQL
			c_ConexionesBD.getInstance().ExecuteNonQuery(
					"INSERT INTO DOWNLOADS (sourceid, mangaid, chapter, state, title, image, chapterid, orden) VALUES( "+
					""+source.ID+","+
					""+source.mangaPadre.ID+","+
					""+capitulo+","+
					""+STATE.COLA.getValue()+","+
					"'"+String.valueOf(source.mangaPadre.titulo).replace("'", "''")+"',"+
					"'"+source.mangaPadre.imagen.substring(0, endIndex).replace("'", "''")+"',"+
					""+ID+","+
					""+maxorden+" "+
					") ");
			
	    	Intent intent = new Intent(Application.getContext(), DownloadService.class);
	    	// INICIAR tells the service to start working through the queue.
	    	intent.putExtra(DownloadService.INICIAR, true);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	Application.getContext().startService(intent);
		}
		
	}
		
	/**
	 * Clears the chapter's target folder, loads the pages synchronously and arms the counters that
	 * download() checks. Three or fewer pages, or any exception, returns false with started left
	 * untouched.
	 */
	public boolean start() {
		
		try {
			
			Log.v("Download", "Downloading start : "+capitulo);
			
			String AuxImageRuta = 
				
				Sistema.rutaMangas+
				source.mangaPadre.titulo.replace(" ", "_")+
				"/"+
				capitulo.toString();
		
				Sistema.deleteDirectory(new File(AuxImageRuta));
				
				getImages(false);
					
			// Example: a chapter with 3 pages is refused; one with 4 gets total 4.
			if(imagenes==null || imagenes.size()<=3) {
				
				return false;
				
			}
			
			total = imagenes.size();
			progress = 0;
			started = true;
			
		} catch (Exception e) {
			return false;
		}
		
		return true;
		
	}
	
	public STATE download() {
		
		// Calling download() before a successful start() ends in ERROR straight away.
		if(!started) {
			Log.e("DOWNLOAD_SERVICE_CTM", new Exception("Download Object not started").toString());
			state = STATE.ERROR;
			return state;
		}
		
		// Once every page has been handled, this call packages the chapter instead of fetching a
		// page.
		if(progress>=total){
			
			state = STATE.DESCARGADO;
			
			Log.v("Download", "Downloading ending : "+capitulo);
			try{
				source.mangaPadre = CoreManga.getMangaOnline(source.mangaPadre.ID, null);
				
				// Paths are plain concatenation: with root "/x/Naruto/" and capitulo 12.0, pages
				// sit in "/x/Naruto/12.0.dwnl".
				String 	root	= source.mangaPadre.getLocalPath(),
						stPath	= root+capitulo+".dwnl";
				
				source.mangaPadre.web = root;
				
					// With zipDescarga set, every file in the .dwnl folder is packed into
					// root+capitulo+"."+zipDescarga (any old archive is deleted first) and the
					// folder is removed; with "NONE" the folder is just renamed to root+capitulo.
					if(!Sistema.zipDescarga.equals("NONE")){

						String aux = root+capitulo+"."+Sistema.zipDescarga;
						new File(aux).delete();
		
						File test [] = new File(stPath).listFiles();
				
						String files []= new String[test.length];
						
						for (int i = 0; i < test.length; i++) {
							files[i] = test[i].getAbsolutePath();
						}
						
						new Compress(files, aux).zip();
						Sistema.deleteDirectory(new File(stPath));
					}
					else
						new File(stPath).renameTo(new File(root+capitulo));
					
					bmp_portada = null;
					
					try {
						// Picasso's get() blocks until the cover is loaded.
						bmp_portada = Picasso.with(Application.getContext())
						.load(source.mangaPadre.imagen).get();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					File top = new File(root+"top.jpg");
					
					// top.jpg and header1.jpg are downloaded only when missing, so later chapters
					// reuse them.
					if(!top.exists())
						Sistema.descargarArchivo(source.mangaPadre.imagen, top.getAbsolutePath());
					
					//ESTO ES PARA OCULTAR LAS IMAGENES DE LA GALERÍA
					File noimage = new File(root+".nomedia");
					if(!noimage.exists())
						noimage.mkdirs();
									
					// When cabecera1 is empty, it is filled from Sistema.cargaDeGoogle before
					// header1.jpg is fetched.
					if(source.mangaPadre.cabecera1==null || source.mangaPadre.cabecera1.equals(""))
						source.mangaPadre.cabecera1 = Sistema.cargaDeGoogle(source.mangaPadre);
					
					File header1 = new File(root+"header1.jpg");
					
					if(!header1.exists())
						Sistema.descargarArchivo(source.mangaPadre.cabecera1, header1.getAbsolutePath());
					
					
					if(source.mangaPadre.Sinopsis==null || source.mangaPadre.Sinopsis.equals(""))
						source.mangaPadre.Sinopsis = source.mangaPadre.getSinopsis(Sistema.idioma, null);
					
					File info = new File(root+"info.txt");
					
					// info.txt is written only once per manga folder, as {"manga":{title, author,
					// year, sinopse, top, header1, estilos}}; estilos comes from the
					// comma-separated English style list, trimmed, e.g. "Action, Drama" gives
					// ["Action","Drama"].
					if(!info.exists()) {
													
						JSONArray array = new JSONArray();
						
						String dato = source.mangaPadre.getListaEstilos("en");
						String [] estilos = dato.split(",");
						for (String estilo : estilos)
							array.put(estilo.trim());

						
						JSONObject manga = new JSONObject();
						JSONObject datos = new JSONObject();
						
						try {
							
							datos.put("title", source.mangaPadre.titulo);
							datos.put("author", source.mangaPadre.autor);
							datos.put("year", source.mangaPadre.fecha);
							datos.put("sinopse", source.mangaPadre.Sinopsis);
							datos.put("top", top.getName());
							datos.put("header1", header1.getName());
							
							datos.put("estilos", array);
							
							manga.put("manga", datos);
							
						} catch (Exception e) { }
					
						// If a put above failed, the file still gets whatever manga holds,
						// possibly "{}".
						try {
							info.createNewFile();
							FileOutputStream fOut = new FileOutputStream(info);
							OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
							myOutWriter.append(manga.toString());
							myOutWriter.close();
							fOut.close();
						} catch (Exception e) {	}
					}
					
			}catch (Exception e) {}
			
		}
		else {				
			try {
				state = STATE.DESCARGANDO;
				
				String AuxImageRuta = Sistema.rutaMangas +
						"/" + source.mangaPadre.titulo.replace(" ", "_") + "/" + capitulo.toString()+".dwnl";
				
				// The page is tried with imageLoader first, then with Sistema.getBitmapFromURL
				// using source.Segura.
				Bitmap  bmp = imageLoader.loadImageSync(imagenes.get(progress).url);
				
				if (bmp == null) 
					bmp = Sistema.getBitmapFromURL(imagenes.get(progress).url, source.Segura);
				
				if (bmp == null)
					CustomPicasso.getImageLoader(Application.getContext()).load(imagenes.get(progress).url).get();
				
				// progress advances even when no bitmap was obtained, so a missing page sets
				// withError without stalling the loop.
				progress++;
				
				if(bmp != null) {
					
					// The name is built from progress after the increment, so the first page uses
					// "1", padded by Sistema.Rellena.
					String fileName=Sistema.Rellena(String.valueOf(progress), "0", "I", 2);
						
					fileName += ".jpg";
					Sistema.SaveBitmapToFile(AuxImageRuta, fileName, bmp, false);
					// The bitmap is recycled right after saving, so it must not be used
					// afterwards.
					bmp.recycle();
					
				} else {
					withError = true;
				}
				
			}
			catch (Exception e) {
				Log.e("DOWNLOAD_SERVICE_CTM", e.toString());
				withError = true;
				// Unlike a missing bitmap, an exception ends this call with ERROR.
				return state = STATE.ERROR;
			}
		}
		
		return state;
		
	}
	
	
	/**
	 * Finished or cancelled downloads delete their row and reset the counters; any other state
	 * only updates the row. The result says whether a row was affected.
	 */
	public boolean updateState(STATE state) {
		
		this.state = state;
		
		if(state == STATE.DESCARGADO || state == STATE.CANCELADO) {
			this.progress  	 = 0;
			this.total  	 = 0;
			this.porcentual  = 0;
						
			if(c_ConexionesBD.getInstance().ExecuteNonQuery("DELETE FROM DOWNLOADS WHERE chapterid="+ID) > 0)
				return true; 
			else 
				return false;
		}
		else {
			if(c_ConexionesBD.getInstance().ExecuteNonQuery("UPDATE DOWNLOADS SET state ="+state.getValue()+" WHERE chapterid="+ID) > 0)
				return true; 
			else 
				return false;
		}
		
	}
 
	/**
	 * Always writes to the same file, so each call overwrites the previously stored chapter;
	 * returns true when that file exists afterwards.
	 */
	public boolean serializar() {     
        boolean result = false;
    	try {
			FileOutputStream fileOut = new FileOutputStream(Sistema.BD_PATH+SERIALNAME);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(this);
			out.close();
			fileOut.close();
			result = new File(Sistema.BD_PATH+SERIALNAME).exists();
		} catch (IOException e){ }
		return result;
	}
	
	/**
	 * Returns null on any failure, including a missing file.
	 */
	public static CoreCapitulo deserializar() {
		CoreCapitulo result = null;
    	try {
			FileInputStream fileIn = new FileInputStream(Sistema.BD_PATH+SERIALNAME);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			result = (CoreCapitulo) in.readObject();
			in.close();
			fileIn.close();
		} catch (Exception e){ }
		return result;
	}
    
	//ABRE LA WEB EN EL NAVEGADOR
	public void OpenInBrowser(){
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Needed because the activity is started from the application context rather than from
			// an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(Web));
			Application.getContext().startActivity(i);
		} catch (Exception e) {}
	}
	/**
	 * The result comes back to act's onActivityResult with requestCode.
	 */
	public void OpenInBrowser(Activity act,int requestCode){
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// No NEW_TASK flag is set here, since the launch comes from act.
			i.setData(Uri.parse(Web));
			act.startActivityForResult(i, requestCode);
		} catch (Exception e) {}
	}
}
