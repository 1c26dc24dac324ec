/*
 * Adds, checks and removes a manga as a favorite, using the local fav table when no user is logged
 * in and a remote PHP endpoint when one is. The remote calls run on a new thread and post their
 * outcome back through Application.mHandler. Listener callbacks and changes to the user's cached
 * favoritos list are made inside that posted work. For a logged-in user, isFavorito reads only
 * that cached list, so it sees what add and delete have applied to it.
 */
package com.dalmevan.mangav3_lite.masters;

import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

public class coreFavoritos {
 
 /**
  * Callbacks for the add and delete outcomes; only onFavoritoAgregado and onFavoritoBorrado are
  * invoked by this class.
  */
 public static interface FavoritoListener{
	 void onFavoritoAgregado(boolean agregado);
	 void onFavoritoBorrado(boolean borrado);
	 void isFavorito(boolean favorito);
 }
 
 
 // //////////////////////////////////////////////////// A G R E G A R  F A V O R I T O /////////////////////////////////////////////////

 public static void addFavorito(final CoreManga manga, final FavoritoListener listener) {
  try {
   if ( Application.getInstance().getCurrentUser() == null){
   // A return above -1 counts as success. Quotes in the title are doubled for the SQL literal, so
   // O'Neil is stored from 'O''Neil'.
   boolean agregado = c_ConexionesBD.getInstance().ExecuteNonQuery("insert into fav (mangaid, languaje, titulo) values (" + manga.ID + " , " + manga.idioma + " , '" + String.valueOf(manga.titulo).replace("'", "''") + "')") > -1;
   manga.favorito = agregado;
   if (listener !=null){
	   listener.onFavoritoAgregado(agregado);
   }
   }
   else{
	   // The request runs off the calling thread, so this method returns before the listener hears
	   // anything.
	   new Thread(){
	   	public void run() {
	   		try {
	   			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
	   			nameValuePairs.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
	   			nameValuePairs.add(new BasicNameValuePair("mail", Application.getInstance().getCurrentUser().eMail));
	   			nameValuePairs.add(new BasicNameValuePair("mangaid", manga.ID.toString()));
	   			
	   			   OkHttpClient client = new OkHttpClient();
				   FormEncodingBuilder builder = new FormEncodingBuilder();
				   Post.fill(builder, nameValuePairs);
				   RequestBody formBody =builder.build();
				   Request request = new Request.Builder()
				     .url(Sistema.source + "app_addFavoritosUser.php")
				     .post(formBody)
				     .build();
				   Response response = client.newCall(request).execute();
				   // The reply body is expected to be integer text.
				   final String result = response.body().string();
				   
				   Application.mHandler.post(new Runnable() {
					   public void run() {
						   boolean resultado = false;
						   try{
							   // A reply of "1" gives true and "-1" gives false. Non-numeric text
							   // throws, is caught here, and is reported as false. On success the
							   // same manga instance is appended, with no check for an existing
							   // entry.
							   resultado = Integer.parseInt(result) > -1;
							   if ( resultado)
								   Application.getInstance().getCurrentUser().favoritos.add(manga);
							   manga.favorito = resultado;
						   }
						   catch (Exception e) {
						   }
						   if (listener !=null){
							   listener.onFavoritoAgregado(resultado);
						   }
					   }
				   });
				   
	   		} catch (Exception e) {
	   			// Any failure in building, sending or reading the request is reported as false on
	   			// the handler.
	   			Application.mHandler.post(new Runnable() {
	   				public void run() {
	   					if (listener !=null)
	   						listener.onFavoritoAgregado(false);
	   				}
	   			});
			}
	   	}
	   }.start();
   }
  } catch (Exception e1) {
  }
 }

 // //////////////////////////////////////////////////// I S  F A V O R I T O /////////////////////////////////////////////////

 public static boolean isFavorito(CoreManga manga) {
  try {
	  if ( Application.getInstance().getCurrentUser() != null){
			 for(CoreManga aux:Application.getInstance().getCurrentUser().favoritos){
				 // Favorites are matched by ID, not by object identity.
				 if ( aux.ID.equals(manga.ID))
					 return true;
			 }
			 return false;
	  }
	  else{
		  // obtener de la base de datos si es que es favorito
		  manga.favorito = Sistema.parseInt(c_ConexionesBD.getInstance().ExecuteEscalar("select count(mangaid) from fav where mangaid = " + manga.ID))==0?false:true;
		  return manga.favorito;
	  }
	 
  } catch (Exception e) {
  }
  // Reached when the lookup throws, for example if the user has no favoritos list.
  return false;
 }

 // //////////////////////////////////////////////////// D E L E T E  F A V O R I T O /////////////////////////////////////////////////

 public static void deleteFavorito(final CoreManga manga, final FavoritoListener listener) {
  try {
   if ( Application.getInstance().getCurrentUser() == null){
	   // True only if at least one row was removed. When nothing matched, favorito is set to true.
	   boolean borrado = c_ConexionesBD.getInstance().ExecuteNonQuery("delete from fav where mangaid = " + manga.ID)>0;
	   manga.favorito = !borrado;
	   if (listener !=null){
		   listener.onFavoritoBorrado(borrado);
	   }
   }
   else{
	   
	   new Thread(){
		   	public void run() {
		   		try {
		   			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		   			nameValuePairs.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
		   			nameValuePairs.add(new BasicNameValuePair("mail", Application.getInstance().getCurrentUser().eMail));
		   			nameValuePairs.add(new BasicNameValuePair("mangaid", manga.ID.toString()));
		   			
		   			   OkHttpClient client = new OkHttpClient();
					   FormEncodingBuilder builder = new FormEncodingBuilder();
					   Post.fill(builder, nameValuePairs);
					   RequestBody formBody =builder.build();
					   Request request = new Request.Builder()
					     .url(Sistema.source + "app_delFavoritosUser.php")
					     .post(formBody)
					     .build();
					   // The reply is not read. The cache is updated, and the removal reported, once
					   // execute returns without throwing. If the request throws, the listener is
					   // told false.
					   client.newCall(request).execute();
					   
					   Application.mHandler.post(new Runnable() {
						   public void run() {
							   boolean resultado = false;
							   try{
								   // Matched by ID, as isFavorito does: the cached copy is another instance.
								   ArrayList<CoreManga> favoritos = Application.getInstance().getCurrentUser().favoritos;
								   // Iterates backwards so that removing an element does not skip
								   // the one after it.
								   for (int i = favoritos.size() - 1; i >= 0; i--)
									   if (favoritos.get(i).ID.equals(manga.ID))
										   favoritos.remove(i);
								   manga.favorito = false;
								   resultado = true;
							   }
							   catch (Exception e) {
							   }
							   if (listener !=null){
								   listener.onFavoritoBorrado(resultado);
							   }
						   }
					   });
					   
		   		} catch (Exception e) {
		   			Application.mHandler.post(new Runnable() {
		   				public void run() {
		   					if (listener !=null)
		   						listener.onFavoritoBorrado(false);
		   				}
		   			});
				}
		   	}
		   }.start();
   }
   
  } catch (Exception e1) {
  }
 }
 
}
