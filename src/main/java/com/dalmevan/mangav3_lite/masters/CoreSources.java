package com.dalmevan.mangav3_lite.masters;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.jalnenor.MButton;
import com.jalnenor.MImageButton;
import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.R;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class CoreSources implements Serializable
{

	/**
	 * La "palabra clave" que identifica la existencia de mangas locales. 
	 */
	public static final  Integer LOCAL=999999;
	
	
	private static final long serialVersionUID = -6648095112449104129L;

	public static final String LOADING="Loading";
	
	/**
	 * ID del servidor.
	 */
	public Integer ID=-1;
	
	/**
	 * El idioma.
	 */
	public Integer Idioma=-1;

	/**
	 * El último capítulo disponible en el momento de la descarga de datos.
	 */
	public String UltimoCapitulo="";
	
	/**
	 * El mangadataid asociado al manga padre.
	 */
	public Integer MangaID=-1;
	
	/**
	 * La web de la fuente.
	 */
	public String Web="";
	
	/**
	 * El manga padre.
	 */
	public CoreManga mangaPadre;
	
	/**
	 * El nombre.
	 */
	public String Name;

	/**
	 * La imagen de la fuente. 
	 */
	public String IMG; 
	
	/**
	 * La url segura de la fuente.
	 */
	public String Segura="";
	
	/**
	 * El icono que indica el estado de la notificación de la fuente.
	 */
	public int drawableAdded=R.drawable.alarm;
	
	public ArrayList<CoreCapitulo> capitulos=new ArrayList<>();
	
	/**
	 * Dos fuentes son iguales si tienen el mismo ID.
	 */
	@Override
	public boolean equals(Object o)
	{
		// Equality uses ID only. A null or foreign argument, or a null ID, ends in a caught
		// exception and gives false.
		boolean respuesta=false;
		
		try
		{
			CoreSources src=(CoreSources)o;
			respuesta=this.ID.equals(src.ID);
		}
		catch (Exception ex)
		{
			
		}
		return respuesta;
	}
	
	
	/**
	 * Read.
	 * @param stream El stream de entrada.
	 * @throws IOException Si falla la lectura.
	 * @throws ClassNotFoundException Si la clase no se encuentra.
	 */
	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {

		// Fields must be read in exactly the order writeObject writes them. Deserialization runs
		// no field initializers, so drawableAdded is 0 and the listener fields are null on a read
		// object; addMangaNotification is set again below.
		ID = stream.readInt();
		Idioma = stream.readInt();
		UltimoCapitulo = (String) stream.readObject();
		MangaID=stream.readInt();
		Web = (String) stream.readObject();
		mangaPadre = (CoreManga) stream.readObject();
		
		try
		{
			// An unreadable chapter list becomes an empty list.
			capitulos = (ArrayList<CoreCapitulo>) stream.readObject();
		}
		catch (Exception ex)
		{
			capitulos=new ArrayList<>();
		}
		
		Segura = (String) stream.readObject();
		Name = (String) stream.readObject();
		IMG=(String)stream.readObject();
		addMangaNotification=notificationTask();
		
	}

	/**
	 * Write.
	 * @param stream el stream de salida.
	 * @throws IOException Si falla la escritura.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		
		// ID, Idioma and MangaID are unboxed, so a null in any of them throws here.
		stream.writeInt(ID);
		stream.writeInt(Idioma);
		stream.writeObject(UltimoCapitulo);
		stream.writeInt(MangaID);
		stream.writeObject(Web);
		stream.writeObject(mangaPadre);
		stream.writeObject(capitulos);
		stream.writeObject(Segura);
		stream.writeObject(Name);
		stream.writeObject(IMG);
	}
	
	public CoreSources()
	{

			if (Sistema.stupidVariable)
				browseSource=null;

		

	}
	
	@Override 
	public String toString()
	{
		// The loading placeholder shows only its name.
		if(LOADING.equals(this.Name))
			return Name;
		
		else
		{
			String resultado="";

			// The language prefix needs Idioma of 0 or more. The chapter is appended only when it
			// parses as an integer: Name "X", chapter "42" gives "X (42)", and "42.5" adds
			// nothing.
			if(this.Idioma>-1)
				resultado+="["+CoreIdiomas.getIdioma(this.Idioma)+"] ";	
			
			resultado+=Name;
			
			try
			{
				Integer i=Integer.parseInt(this.UltimoCapitulo);
				resultado+=" ("+i.toString()+")";
			}
			catch (Exception ex)
			{
				
			}
			
			// Debug mode appends MangaID with no separator.
			return resultado+(Sistema.isDebug?MangaID.toString():"");
		}
		
		
	}

	/**
	 * Escapa las comillas simples para usar el texto dentro de un literal SQL.
	 */
	private static String escapeSql(String value)
	{
		// For example, O'Neil becomes O''Neil.
		return value==null ? null : value.replace("'", "''");
	}
	
	 // Activa o desactiva la notificación de nuevos capítulos de la fuente.
	 // Set again by readObject, which runs no field initializer.
	 public Callable<Boolean> addMangaNotification=notificationTask();

	 private Callable<Boolean> notificationTask() { return new Callable<Boolean>()
 	 {
 		public Boolean call() 
 		{
 			
 			
 			// Priority is lowered only when not on the main thread.
 			if(Looper.getMainLooper() != Looper.myLooper())
 				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
 			
 			
 			// With no user, a local notif_capitulos row keyed by mangadataid is toggled. The
 			// result is true when the row is added and false when it is removed. The add path
 			// needs mangaPadre to be non-null.
 			if (Application.getInstance().getCurrentUser()==null)
 			{
 				
 				 if (c_ConexionesBD.getInstance().alMenosUnRegistro("notif_capitulos", "where mangadataid="+MangaID))
   				{
 					 //Elimina
 					c_ConexionesBD.getInstance().ExecuteNonQuery("delete from "+"notif_capitulos"+" where mangadataid="+MangaID);
 					return false;
   				}
 				 
 				 else
 				 {
 					//Añadir
 					c_ConexionesBD.getInstance().ExecuteNonQuery("delete from "+"notif_capitulos"+" where mangadataid="+MangaID);
 					c_ConexionesBD.getInstance().ExecuteNonQuery("insert into "+"notif_capitulos"+" (mangadataid, idioma, last_chapter, titulo, source, img, sourceid)"
 							+" values ("+MangaID+", "+Idioma+", "+-1+", '"+escapeSql(mangaPadre.titulo)+"' ,"+" '"+escapeSql(Name)+"' , "+" '"+escapeSql(mangaPadre.imagen)+"', "+ID+" )");
 					return true;
 				 }
 				
 				 
 			}
 				
 			
 			else
 			{
 				try
     			{
 					
     				if (Thread.currentThread().isInterrupted())
     					throw new InterruptedException();
     				
     				 ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
 					
 					parametros.add(new BasicNameValuePair("mangadataid", MangaID.toString()));
 					Post post = new Post();

 					String php=Sistema.source+"app_addMangaNotificacion.php";

 					// Only the reply "1" means added. Any other reply, or an exception, gives
 					// false.
 					if ("1".equals(post.getServerString(parametros, php).trim()))
 	   				return true;
 					else
 					return false;
 					
 					
 					
 
     			}
     			catch (InterruptedException ex)
     			{
     				
     				ex.printStackTrace();
     				
     			}
     			catch (Exception ex)
     			{
     				ex.printStackTrace();
     				
     			}
 			}
 			
 			
 			
 			return false;
 		}
 		
 	 };}
 	 
  
  	 
 	 public final MButton.OnClickListener addSourceNotification=new MButton.OnClickListener() 
 	 {
 		

 		@Override
		public void onClick(final View v, int posicion, final String BindingContext, final String Binding) {
			
				v.setEnabled(false);
				
				 new Thread()
				 {
					 public void run()
					 {
						 super.run();
						 
						 try
						 {
							 Boolean result=addMangaNotification.call();
							 
							 if (result!=null)
							 {
								 // true shows no_alarm and false shows alarm.
								 if (result)
									 drawableAdded=R.drawable.no_alarm;
								 else
									 drawableAdded=R.drawable.alarm;
							 }
							 
							 ((MImageButton)v).getBindingContentProvider().getDefaultDataContext().update("manga", "fuentes");
						 }
						 catch (Exception ex)
						 {
						 }
						 // Enabled again for the next toggle.
						 v.post(new Runnable() { public void run() { v.setEnabled(true); } });
					 }
				 }.start();
				
			
			
		}

 	 };
  
 	 
 	 private MButton.OnClickListener browseSource=new MButton.OnClickListener()
 	 {

		@Override
		public void onClick(View v, int posicion, String BindingContext, String Binding) 
		{
			// The button is disabled only while the browser launch runs synchronously.
			v.setEnabled(false);
			OpenInBrowser();
			v.setEnabled(true);
			
		}
 	 	
 	 };
  
  /**
   * Returns at once. The listener is called on a background thread after the toggle, and is not
   * called if the toggle throws.
   */
  public CoreSources AddSourceNotification(final SourceNotificationListener listener)
  {
	  
	  new Thread()
		 {
			 public void run()
			 {
				 super.run();
				 
				 try
				 {
					 Boolean result=addMangaNotification.call();
					 
					 if (result!=null)
					 {
						if (result)
							drawableAdded=R.drawable.no_alarm;
						 else
							 drawableAdded=R.drawable.alarm;
					 }
					 listener.onNotificationAdded(CoreSources.this);
					 
					 
					 
				 }
				 catch (Exception ex)
				 {
				 }
			 }
		 }.start();
		 
		 return this;
	  
  }
  
  public interface SourceNotificationListener
  {
	  public void onNotificationAdded(CoreSources res);
  }
  
  public void OpenInBrowser()
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Required because the activity is started from the application context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse(Web));
		Application.getContext().startActivity(i);
		
	}
	

		
	 
	
}
