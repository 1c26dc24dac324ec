/*
 * Fetches the featured headers and the latest news from the server and sends them to registered
 * listeners. getNoticiasAsync starts one thread that runs two ThreadResult workers side by side:
 * one parses a text file into Cabecera objects and one asks a PHP endpoint for a JSON array of
 * Noticias. It joins both, stores their lists in the static fields and calls the listeners on that
 * same background thread. addListener also replays the stored lists at once. The starting empty
 * lists count as data, so a listener added before any fetch gets two empty lists.
 */
package com.dalmevan.mangav3_lite.masters;

import android.util.TypedValue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CoreNoticias {

	public static class Cabecera
	{
		public String titulo="";

		public String subtitulo="";
		
		public String image="";
		
		public String link="";
		
		
	}
	
	public static class Noticias
	{
		public String titulo="";
		
		public String fecha="";
		
		public String subtitulo="";
		
		public String capitulo;
		
		public String link;
		
		public String image="";

		public int sourceID;

		public String sourceName;

		public int mangaID;

		public int mangaDataID;

		public int capituloID;
	}
	
	public interface NoticiasListener 
	{
		/**
		 * Called on the fetching thread, not the UI thread.
		 */
		void onNoticiasArrived(ArrayList<Cabecera> paginas, ArrayList<Noticias> Capitulos);
		void onErrorReciving();
	}
	
	/**
	 * La lista de listeners que se ha registrado para enviarles un evento asincrono (si este ya
	 * se produjera) o un evento si ya exitieran datos (en caso comtrario este evento no se lanza).
	 */
	static ArrayList<NoticiasListener> listeners=new ArrayList<CoreNoticias.NoticiasListener>();
	
	/**
	 * Las cabeceras que se producen cuando tenemos datos. 
	 */
	static ArrayList<Cabecera> mCabeceras=new ArrayList<CoreNoticias.Cabecera>();
	
	/**
	 * Las noticias que se producen cuando disponemos de datos.
	 */
	static ArrayList<Noticias> mNoticias=new ArrayList<CoreNoticias.Noticias>();
	
	/**
	 * Añade un escuchador para nuevas noticias. Si ya hay noticias dispobibles, estas se envian.
	 * @param listener El listener a añadir.
	 */
	public static void addListener(NoticiasListener listener)
	{
		// The replay below runs even when the listener was already registered, so adding it twice
		// calls it twice.
		if (!listeners.contains(listener))
			listeners.add(listener);
		
		// After a fetch whose headers came back null, nothing is replayed here.
		if(mCabeceras!=null && mNoticias!=null)
			listener.onNoticiasArrived(mCabeceras, mNoticias);
		
	}
	
	/**
	 * Elimina un escuchador para tener acceso a los eventos producidos por nuevas noticias.
	 * @param listener El listener a eliminar.
	 */
	public static void removeListener(NoticiasListener listener)
	{
		listeners.remove(listener);
	}


	
	/**
	 * The worker writes result inside run, and the caller reads it with getResult only after join.
	 */
	static class ThreadResult<T> extends Thread
	{
		ArrayList<T> result;
		
		public ArrayList<T> getResult()
		{
			return result;
		}
	}
	
	/**
	 * Devuelve las ultimas noticias que se hayan podido encontrar a los listeners registrados.
	 */
	public static void getNoticiasAsync()
	{
		
		new Thread()
		{  
			   @Override 
			   public void run() 
			   {
				   ThreadResult<Cabecera> TCabecera=new ThreadResult<CoreNoticias.Cabecera>()
				   {
				   	
				   	@Override
				   	 public void run()	 
				   	{	
				   		try
				   		{
					   			// result is assigned only after the body has been read, so a
					   			// failed request leaves it null. That null is what makes the outer
					   			// thread send onErrorReciving.
					   			String url=Sistema.web+"/Destacados/destacados.txt";
					   			
					   			OkHttpClient client = new OkHttpClient();
					    		Request request = new Request.Builder().url(url).get().build();
					    		Response r=client.newCall(request).execute();
					    		
					    		String response=r.body().string();

					    		if (response!=null)
					    		{
					    			result=new ArrayList<Cabecera>();
					    			
					    			// Headers are separated by "@@". Inside each one, the
					    			// non-empty lines are taken in order as title, subtitle, image
					    			// and link.
					    			String[] cabeceras=response.split("@@");
					    			
					    			for (String s:cabeceras)
					    			{
					    				// A chunk with fewer than four non-empty lines throws
					    				// here, and the catch ends parsing, keeping the headers
					    				// already added.
					    				String[] datos=clean (s.split("\n"));
					    				
					    				Cabecera c=new Cabecera();
					    				c.titulo=datos[0].trim();
					    				c.subtitulo=datos[1].trim();
					    				c.image=datos[2].trim();
					    				c.link=datos[3].trim();
					    				
					    				result.add(c);
					    			}
					    			
					    			
					    			
					    		}
					    		
				   		}
				   		catch (Exception ex)
				   		{
				   			
				   		}
				   	}
				   };
				   
				   ThreadResult<Noticias> TNoticias=new ThreadResult<CoreNoticias.Noticias>()
					{
					 @Override
					public void run()	 {
						 try
						 {
							 
							 // Assigned before any network work, so this list is never null: a
							 // failure leaves it empty or partly filled.
							 result=new ArrayList<Noticias>();
							 
							 int numNoticias=20;
							 
							 // Columns are 370 dp wide, and getNumColumns never returns less than
							 // 1.
							 int numColumnas=getNumColumns(370);
							 
							 // Redondea el número de noticias a un múltiplo del número de columnas.
							 for (int i=numNoticias;i%numColumnas!=0;i++)
							 {
								 // Rounds the count up to a multiple of the column count. With 3
								 // columns, 20 becomes 21, since i and numNoticias rise together
								 // until 21 % 3 == 0.
								 numNoticias++;
							 }
							 
							 
							    ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
								parametros.add(new BasicNameValuePair("country", Sistema.country));
								parametros.add(new BasicNameValuePair("to", String.valueOf(numNoticias)));
								Post post = new Post();
								String php=Sistema.source+"app_noticias.php";
								JsonArray datos=post.getServerData(parametros,  php);
								
								// A null array leaves the news list empty.
								if (datos != null)	
								{
									int length = datos.size();
									for (int i=0; i < length; i++) 
										
									{
										Noticias n=new Noticias();
										
										JsonObject json_data = datos.get(i).getAsJsonObject();
										
										// A CAPITULOID above -1 marks the item as a chapter
										// release and picks how its subtitle is built below.
										float status=json_data.get("CAPITULOID").getAsFloat();
										
										n.capitulo=json_data.get("CAPITULO").getAsString();
										
										boolean getError=false;
										
										try
										{
											n.sourceName=json_data.get("NOMBREFUENTE").getAsString();
										}
										catch (Exception ex)
										{
											getError=true;
										}
										
										// Runs at most once, because it clears its own flag. An
										// absent NOMBREFUENTE becomes an empty source name.
										while (getError)
										{
											n.sourceName="";
											getError=false;
										}
										
										if (status>-1)
										{
											
											// When Sistema.stupidVariable is false, the subtitle
											// is the localized new_chapter_of text filled with
											// chapter and source name. Otherwise it is fixed
											// English text.
											if (!Sistema.stupidVariable)
												n.subtitulo=String.format(Locale.getDefault(), Application.getContext().getString(R.string.new_chapter_of), n.capitulo, n.sourceName);
											else
												n.subtitulo="New chapter "+n.capitulo;
												
										}
										else
										{
											try
											{
												n.subtitulo=json_data.get("SUBTITULO").getAsString();
											}
											catch (Exception ex)
											{
												n.subtitulo="";
											}
										}
										
										
										// These four keys are required: Gson's get returns null
										// for an absent key, and the call on it throws to the
										// outer catch, which stops the loop with the items read so
										// far.
										n.titulo=json_data.get("TITULO").getAsString();
										n.image=json_data.get("IMAGEN").getAsString();
										n.fecha=json_data.get("FECHA").getAsString();
										n.link=json_data.get("LINK").getAsString();
										
										
										
										
										
										getError=false;
										
										try
										{
											// MANGAID, MANGADATAID, SOURCEID and CAPITULOID are
											// optional, and each falls back to -1 on its own.
											n.mangaID=json_data.get("MANGAID").getAsInt();
										}
										catch (Exception ex)
										{
											getError=true;
										}
										
										while (getError)
										{
											n.mangaID=-1;
											getError=false;
										}
										
										
										getError=false;
										
										try
										{
											n.mangaDataID=json_data.get("MANGADATAID").getAsInt();
										}
										catch (Exception ex)
										{
											getError=true;
										}
										
										while (getError)
										{
											n.mangaDataID=-1;
											getError=false;
										}
										
										getError=false;
										
										try
										{
											n.sourceID=json_data.get("SOURCEID").getAsInt();
										}
										catch (Exception ex)
										{
											getError=true;
										}
										
										while (getError)
										{
											n.sourceID=-1;
											getError=false;
										}
										
										getError=false;
										
										try
										{
											n.capituloID=json_data.get("CAPITULOID").getAsInt();
										}
										catch (Exception ex)
										{
											getError=true;
										}
										
										while (getError)
										{
											n.capituloID=-1;
											getError=false;
										}
										
										result.add(n);
									}
								}
						 }
						 catch (Exception ex)
						 {
							 
						 }
					 }
					 };
			

			// Both requests run at the same time. The joins below make this thread wait for both
			// before it reads the results.
			TCabecera.start();
				   
			TNoticias.start();
			
			try
			{
				TCabecera.join();
				TNoticias.join();
			}
			catch (Exception ex)
			{
				System.out.println("Interrupted");
			}
			
				
			// The headers' result alone can be null here, so it decides whether listeners get data
			// or an error.
			mCabeceras=TCabecera.getResult();
			mNoticias=TNoticias.getResult();
			
			setDatos(mCabeceras, mNoticias);

			
		if (mCabeceras!=null && mNoticias!=null)
		{
			for (NoticiasListener listener : listeners)
			{
				listener.onNoticiasArrived(mCabeceras, mNoticias);
			}
		}
		
		else
		{
			for (NoticiasListener listener : listeners)
			{
				listener.onErrorReciving();
			}
		}

			   }
			  }.start(); // Ini el thread.
		
	 
		
	}
	
	private static int getNumColumns(int anchoColumna)
	{
		int salida=1;
		
		try
		{
			int displayWidth=Sistema.getScreenSize().x;
	
			// Converts 370 dp to pixels and divides the screen width by it. On a 1080 px wide
			// screen at density 3 that is 1080 / 1110 = 0.
			salida=displayWidth/(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, anchoColumna,
	                Application.getContext().getResources().getDisplayMetrics());
			
			
			// Keeps at least one column, so the rounding loop above never divides by zero.
			if(salida<=0)
			{
				salida=1;
			}

		}
		catch (Exception ex)
		{
			
		}
		
		return salida;
	}
	
	public static String[] clean(String[] v) 
	{
        List<String> list = new ArrayList<String>(Arrays.asList(v));
        // Removes both the null and the empty entries, so the blank lines left by split do not
        // shift the header fields.
        list.removeAll(Collections.singleton(null));
        list.removeAll(Collections.singleton(""));
        return list.toArray(new String[list.size()]);
    }
	
	/**
	 * The same references were already assigned just before the call. This writes them again under
	 * the class lock.
	 */
	private synchronized static void setDatos(ArrayList<Cabecera> cabeceras, ArrayList<Noticias> noticias)
	{
		mNoticias=noticias;
		mCabeceras=cabeceras;
	}
	
	
}
