/*
 * Stores reading bookmarks in the local marc table, one row per manga, source and chapter, with
 * the current page and the chapter's page count. marcar inserts or updates a row and sets the
 * chapter's estado and icon. getStatus, getPage and isMarcado read the row back, and eliminar
 * removes it. olvidarUltimoCapituloLeido, getUltimoLeido and getMarcadores work across a manga's
 * rows.
 */
package com.dalmevan.mangav3_lite.masters;

import com.core.database.c_Cursor;
import com.dalmevan.mangav3_lite.R;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;

import java.util.ArrayList;

public class coreMarcador extends CoreCapitulo{
	private static final long serialVersionUID = 9109745043139660563L;
	/**
	 * These four fields are filled only by getMarcadores; they stay -1 otherwise.
	 */
	public Integer pagina = -1;
	public Integer source = -1;
	public Integer manga = -1;
	public Float capitulo = -1f;
	
	
	public static int getPage(CoreCapitulo cap){
		try{
			// Any exception, including a failed parse of the query result, yields 0.
			return Sistema.parseInt(c_ConexionesBD.getInstance().ExecuteEscalar("select page from marc where mangaid = " + cap.IDManga + " and sourceid = " + cap.source.ID + " and chapter=" + cap.capitulo));
		}
		catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * -1 = sin leer, 0 = leyendo, 1 = leido
	 */
	public static int getStatus(CoreCapitulo cap){
		try{
			int current = 0, max = 0;
			// With no matching row, current stays 0 and the chapter counts as unread.
			c_Cursor c =  c_ConexionesBD.getInstance().ExecuteCursor("select page, pages from marc where mangaid = " + cap.IDManga + " and sourceid = " + cap.source.ID + " and chapter=" + cap.capitulo);
			if ( c_Cursor.moveToFirst(c)){
				current = c.getInt(0);
				max = c.getInt(1);
				c.close();
			}
			// For example, page 5 of 5 gives 1, and page 3 of 5 gives 0.
			if (current == 0){
				return -1;
			}
			else if (  current == max){
				return 1;
			}
			else
				return 0;
		}
		catch (Exception e) {
		}
		return 0;
	}
	
	public static void eliminar(CoreCapitulo cap) {
		try {
			// The delete goes through ExecuteEscalar, and its result is ignored.
			c_ConexionesBD.getInstance().ExecuteEscalar("delete from marc where mangaid = " + cap.IDManga + " and sourceid = " + cap.source.ID + " and chapter=" + cap.capitulo);
		} catch (Exception e) {
		}
	}

	public static boolean isMarcado(CoreCapitulo cap) {
		  boolean marcado = false;
		  try {
		   int cnt = Sistema.parseInt(c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from marc where mangaid = " + cap.IDManga + " and sourceid = " + cap.source.ID + " and chapter=" + cap.capitulo));
		   if ( cnt  != 0){
			  marcado = true;
		   }
		  } catch (Exception e) {
		  }
		  return marcado;
		 }
	
	public static void marcar(CoreCapitulo cap, Integer page, Integer pages, boolean online){
		try {
			// An update changes only the page; pages keeps the value from the first insert.
			if ( cap.isMarcado())
				c_ConexionesBD.getInstance().ExecuteNonQuery("update marc set page = " + page.toString() + " where mangaid="+cap.IDManga+" and sourceid=" + cap.source.ID + " and chapter=" + cap.capitulo);
			else
				c_ConexionesBD.getInstance().ExecuteNonQuery("insert into marc (page, mangaid, sourceid, chapter, pages) values (" + page + "," + cap.IDManga + " , " + cap.source.ID + " , " + cap.capitulo + ", " + pages + " )");    
			// guardar el numero de capitulo si es mayor que el ultimo leido
			try {
				// Only raises the manga's last-read chapter. For example, 12 becomes 13.5, but it
				// is not lowered to 10.
				if ( cap.source.mangaPadre.ultimoCapituloLeido  < cap.capitulo)			
				cap.source.mangaPadre.ultimoCapituloLeido = cap.capitulo;
			} catch (Exception e1) {
			}
			// Compared with equals, so Integer values are matched by value. For example, page 20
			// of 20 marks the chapter read, and page 7 of 20 marks it as being read.
			if ( page == null ? pages == null : page.equals(pages)){
				cap.estado = LEIDO;
				cap.icon = R.drawable.read_end;
			}
			else if ( page>0){
				cap.estado = LEYENDO;
				cap.icon = R.drawable.read_pause;
			}
			else{
				cap.estado = LEER;
				cap.icon = R.drawable.read;
			}
		} catch (Exception e) {
		}
	}
	
	public static boolean olvidarUltimoCapituloLeido(CoreManga manga) {
		boolean resultado = true;
		 // No try here: database exceptions reach the caller. The _id is read from the same result
		 // row as max(chapter).
		 c_Cursor c = c_ConexionesBD.getInstance().ExecuteCursor("select max(chapter), _id from marc where mangaid = " + manga.ID);
		 if ( c_Cursor.moveToFirst(c) == true){
			 int id = c.getInt(1);
			 c.close();
			 if ( c_ConexionesBD.getInstance().ExecuteNonQuery("delete from marc where _id = "+id)>0){
				 // After the delete, the last-read chapter is recomputed from the remaining rows.
				 manga.ultimoCapituloLeido = Sistema.parseFloat(manga.getUltimoCapituloLeido()[0]);
			 }
			 else
				 resultado = false;
		 }
		 else
			 resultado = false;
		 return resultado;
	}

	public static String[] getUltimoLeido(CoreManga manga) {
		try {
			// Returns the highest chapter and its sourceid as strings, or two empty strings when
			// there is no row or the query fails.
			c_Cursor c = c_ConexionesBD.getInstance().ExecuteCursor("select max(chapter), sourceid from marc where mangaid = " + manga.ID);
			if ( c_Cursor.moveToFirst(c) == true){
				String max = c.getString(0);
				String src = c.getString(1);
				String[] respuesta = {max, src};
				c.close();
				return respuesta;
			}
		} catch (Exception e) {
		}
		return new String[]{"", ""};
	}

	/**
	 * The return in finally discards any exception, so a failure mid-read returns the rows
	 * collected so far.
	 */
	@SuppressWarnings("finally")
	public static ArrayList<coreMarcador> getMarcadores(CoreManga manga) {
		ArrayList<coreMarcador> resultado = new ArrayList<coreMarcador>();
		try {
			String where = "";
			// With a null manga, every bookmark of every manga is returned.
			if ( manga != null)
				where = " where mangaid=" + manga.ID + " ";
			c_Cursor c = c_ConexionesBD.getInstance().ExecuteCursor("select * from marc" + where);
			if ( c_Cursor.moveToFirst(c) == true){
				do {
					coreMarcador marc = new coreMarcador();
					marc.capitulo = c.getFloat("chapter");
					marc.manga = c.getInt("mangaid");
					marc.source = c.getInt("sourceid");
					marc.pagina = c.getInt("page");
					resultado.add(marc);
				} while (c.moveToNext());
				c.close();
				return resultado;
			}
		} 
		catch (Exception e) {
		}
		finally{
			return resultado;
		}
	}

}
