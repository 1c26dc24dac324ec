package com.dalmevan.mangav3_lite.masters.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.core.database.c_CreaQuerys;
import com.core.database.c_CreaQuerys.TipoSentencia;
import com.core.database.c_Cursor;
import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.Sistema.c_ControlErrores.ErrorLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The helper is built with version 1, but queries run on myDataBase, which openDataBase opens; the
 * helper does not manage that handle.
 */
public class c_ConexionesBD extends SQLiteOpenHelper 
{
	private static c_ConexionesBD currentConection = null;
	
	private SQLiteDatabase myDataBase; 
	private Context myContext = null;
 
	public String BD="";
	public static String lastDB = "";
	
	private OnUpgradeDataBase OnUpgradeDataBaseListener;
	 
	/**
	 * Null until openDataBase has succeeded once.
	 */
	public synchronized SQLiteDatabase getDB(){return myDataBase;}
    
	/**
	 * Interface para monitorear la actualizacion de una base de datos
	 */	
	public interface OnUpgradeDataBase
	{
		/**
		 * Evento que se lanza si se actualiza una base de datos
		 * @param db
		 * @param oldVersion
		 * @param newVersion
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}
	
	 /**
     * Abrir la base de datos con el patron singleton e inicializar esta.
     * 
     * @return
     */
    public static synchronized c_ConexionesBD getInstance() {
        try
        {
        	 // The shared instance is created once. A failed open inside still leaves it non-null,
        	 // so only a failing constructor keeps it null.
        	 if(null == currentConection) 
             {
     		   try{
     		   	
     			currentConection = new c_ConexionesBD(Application.getInstance());
     			currentConection.openDataBase(Sistema.BD_PATH+"MangaWorld.db");	
     		  	}
     		   	catch (Exception e)
     		   	{
     		   		Sistema.c_ControlErrores.addToLog(e.toString());
     		   		Sistema.sendError(e.toString());
     		   		Sistema.c_ControlErrores.Error(e,ErrorLevel.Critico);
     		   	}
             }
             
             // Probar si se ha podido conectar si recuperar o crear objeto
     	  	if(currentConection==null)
     	  	{
     	  		Sistema.c_ControlErrores.Error(new Exception("I can't open MangaWorld.db on "+Sistema.BD_PATH+". It's there?"),ErrorLevel.Advertencia);
     	  		return currentConection;
     	  	}

    	  	// No esta null pero no hay conexion alguna
    	  	if(!currentConection.isConectionOpen())
    	  	{
    	  		// A connection closed elsewhere is reopened on MangaWorld.db, whatever file was
    	  		// open before.
    	  		currentConection.openDataBase(Sistema.BD_PATH+"MangaWorld.db");
    	  		
    	  		// No pudo abrir la base de datos 
    	  		if(!currentConection.isConectionOpen())
    	  		{
    	  			Sistema.c_ControlErrores.Error(new Exception("I can't open MangaWorld.db on "+Sistema.BD_PATH+". It's there?"),ErrorLevel.Advertencia);
    		  		return currentConection;    	  			
    	  		}
    	  	}
 			
        }catch(Exception ex)
        {
        	Sistema.sendError(ex.toString());
        	Sistema.c_ControlErrores.Error(ex,ErrorLevel.Advertencia);
        }
     	return currentConection;
    }
    
    /**
     * Abrir la base de datos con el patron singleton e inicializar esta.
     * 
     * @return
     */
    public static synchronized c_ConexionesBD getInstance(String DB) {
    	
    	// Switches the shared connection to DB. Later getInstance() calls keep that file while it
    	// stays open.
    	getInstance();
    	getInstance().openDataBase(DB);
    	    	
     	return currentConection;
    }
    
    public synchronized boolean isConectionOpen(){    	
    	boolean result = false;
    	
    	try{
                    // This throws when no database has been opened yet; the error is logged and
                    // false is returned.
                    result = myDataBase.isOpen();
                   
            }
            catch(Exception ex){
                    Sistema.c_ControlErrores.Error(ex,ErrorLevel.Grave);
            }
				return result;
    }
	
	public c_ConexionesBD(Context context) 
    {     
		// onCreate and onUpgrade only run through getReadableDatabase or getWritableDatabase, and
		// here only createDataBase calls one of them.
		super(context,"",null, 1);
	    this.myContext = context;
	}

	public synchronized Context getContext()
	{
		return this.myContext;
	}
	
	public synchronized void createDataBase() throws IOException	{
		this.getReadableDatabase();
	}	
		
	public synchronized Boolean tableExist(String tableName)
	{
		try
		{
			String ExeQry = "SELECT name FROM sqlite_master WHERE name='"+ tableName +"'  AND type = 'table'";
			c_Cursor dbCursor = ExecuteCursor(ExeQry);
			
			if(c_Cursor.moveToFirst(dbCursor))
			{
				boolean tableExists = false;
				if(dbCursor.getCount()!=0) tableExists = true;
				dbCursor.close();
				return tableExists;
			}
			return false;
		}
		catch(Exception ex)
		{
			Sistema.c_ControlErrores.Error(ex,ErrorLevel.Critico);
		}
		return false;
	}

	/**
	 * Case-insensitive match against fields already read by getCampos; no query is run.
	 */
	public synchronized Boolean columnExist(Campo[] campos,String columna)
	{
		for (Campo campo : campos) {
			if(campo.nombre.equalsIgnoreCase(columna))	return true;
		}
		return false;
	}
	
	/**
	 * @return todas las tablas del sistema
	 */
	public synchronized String[] getTablas()
	{
		List<String> tablas = new ArrayList<String>();
		String ExeQry = "SELECT name FROM sqlite_master where type ='table' order by name";
		c_Cursor dbCursor = ExecuteCursor(ExeQry);
		
		if(c_Cursor.moveToFirst(dbCursor))
		{
			do {				
				tablas.add(dbCursor.getString(0));
			} while (dbCursor.moveToNext());
			
			dbCursor.close();
		}
		
		return tablas.toArray(new String[0]);
	}

	/**
	 * QRY que se encarga de preparar la base de datos para recibir peticiones
	 */
	public synchronized boolean openDataBase(String dataBase)
	{
		boolean result = false;
		try{
			// Cerrar base de datos por si esta abierta
			if(myDataBase!=null) myDataBase.close();
			
			// The file is private and is created when missing. Only SQLiteException is
			// caught; other exceptions reach the caller.
			myDataBase = Application.getContext().openOrCreateDatabase(dataBase, Context.MODE_PRIVATE, null);
			lastDB = dataBase;
			BD = dataBase;
			return true;
		}
		catch (SQLiteException sqlEx)      
		{
			Sistema.c_ControlErrores.addToLog(sqlEx.toString()); 
			Sistema.c_ControlErrores.Error(sqlEx,ErrorLevel.Critico);
		}
		return result;
	}

	@Override
	public synchronized void close() {
		
		// Closes the handle from openDataBase as well as the helper's own.
		if(myDataBase != null) myDataBase.close();
		super.close();
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	public void setOnUpgradeDataBaseListener(OnUpgradeDataBase Evento)
	{
		OnUpgradeDataBaseListener = Evento;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Si hay evento se lo notificamos
		if(OnUpgradeDataBaseListener!=null)
		{
			OnUpgradeDataBaseListener.onUpgrade(db, oldVersion, newVersion);
		}
	}
	
	/**
	 * @return Version de la base de datos		
	 */
	public int getDataBaseVersion()
	{
		// user_version is an integer kept in the SQLite file header, and it is 0 in a new file.
		return Sistema.parseInt(ExecuteEscalar("PRAGMA user_version").toString());
	}
	
	/**
	 * @return true si se ha cambiado la version de la base de datos		
	 */
	public boolean setDataBaseVersion(int version)
	{
		return (ExecuteNonQuery("PRAGMA user_version = "+version)>-1?true:false);
	}
	
	/**
	 * Ejecuta Querys de seleccion.
	 * @param qry QRY que se ejecutara
	 * @return Datos extraídos
	 */
	public synchronized c_Cursor ExecuteCursor(String qry)
	{
		c_Cursor dbCurosr = null;
		
		try{
			// Returns null on failure, which is only logged. The caller must close the cursor.
			dbCurosr = new c_Cursor(myDataBase.rawQuery(qry, null));
		}catch (Exception e){
			Sistema.c_ControlErrores.addToLog(e.toString());
		}
		
		return dbCurosr;
	}
	
	/**
	 * Ejecuta Querys de actualizacion
	 * @param qry QRY que se ejecutara
	 * @return Numero de filas afectadas por el QRY (edita, inerta y borra)
	 */
	public synchronized long ExecuteNonQuery(String qry){return ExecuteNonQuery(qry, true);}
	public synchronized long ExecuteNonQuery(String qry, boolean throwError)
	{
		long filasAfectadas = -1;
		
		try{
			myDataBase.execSQL(qry);
			
			// changes() counts rows touched by the most recent INSERT, UPDATE or DELETE on this
			// connection. After DDL it still reports that earlier statement.
			filasAfectadas = Sistema.parseLong(ExecuteEscalar("SELECT changes() AS affected_row_count"));
			
		}catch (SQLException e){
			if(throwError) Sistema.c_ControlErrores.addToLog(e.toString());
		}
		
		// -1 when execSQL throws SQLException, which is logged unless throwError is false; other exceptions propagate.
		return filasAfectadas;
	}
	
	/**
	 * Metodo de delete con querys creados con c_CreaQuerys
	 * @param qry Querys creado por el creador de sentencias
	 * @return Numero de filas borradas
	 */
	public synchronized int Delete(c_CreaQuerys qry)
	{
		int deleteRows = 0;
		
		try{
			// No selection arguments are passed, so the where text must hold literal values. A
			// null where deletes every row.
			deleteRows = myDataBase.delete(qry.getTabla(), qry.getWhere(), null);
		}catch (Exception e){ 
			Sistema.c_ControlErrores.Error(e,ErrorLevel.Advertencia);
		}
		
		return deleteRows;
	}

	/**
	 * Metodo de Insert con querys creados con c_CreaQuerys
	 * @param qry Querys creado por el creador de sentencias
	 * @return ultimo ID creado si hubo error devuelve -1
	 */
	public synchronized long Insert(c_CreaQuerys qry)
	{
		long ultimoID = -1;
		
		try{
			// Forzar el tipo de sentencia para que se interprete correctamente
			qry.Genera(TipoSentencia.INSERT);
			// insert also returns -1 on failure, so -1 means an error either way.
			ultimoID = myDataBase.insert(qry.getTabla(), null, qry.getCampoValor());
		
		}catch (Exception e){
			Sistema.c_ControlErrores.Error(e,ErrorLevel.Advertencia);
		}
		return ultimoID;
	}

	/**
	 * Metodo Select con querys creados con c_CreaQuerys
	 * @param qry Querys creado por el creador de sentencias
	 * @return Cursor de datos
	 */
	public synchronized c_Cursor Select(c_CreaQuerys qry)
	{
		c_Cursor listCursor = null;
		
		try{
			
			listCursor = new c_Cursor( myDataBase.query( qry.getTabla(), qry.getListaCamposSelect(),
					qry.getWhere(), null, qry.getGroupBy(), null, qry.getOrderBy(), null));
			
		}catch (Exception e){
			Sistema.c_ControlErrores.Error(e,ErrorLevel.Advertencia);
		}
		
		return listCursor;
	}

	/**
	 * Metodo update con querys creados con c_CreaQuerys
	 * @param qry Querys creado por el creador de sentencias
	 * @return Numero de filas actualizadas 
	 */
	public synchronized int Update(c_CreaQuerys qry)
	{
		int managedRows = 0;
		
		try{
			// A null where updates every row of the table.
			managedRows = myDataBase.update(qry.getTabla(), qry.getCampoValor(),qry.getWhere(), null); 
		}catch (Exception e){
			Sistema.c_ControlErrores.Error(e,ErrorLevel.Advertencia);
		}
		
		return managedRows;
	}
	
	/**
	 * Una consulta que reciba como resultado un String (No retorna objetos, NULL, Cursores, etc...)
	 * @param qry Query a ejecutar
	 * @return valor 
	 */
	public synchronized String ExecuteEscalar(String qry)
	{
		String retorno = null;
		
		try{
			c_Cursor dbCusor = new c_Cursor(myDataBase.rawQuery(qry, null));
			if(c_Cursor.moveToFirst(dbCusor))
			{
				// Only the first column of the first row is read. No row, an SQL NULL or an error
				// all give null.
				retorno = dbCusor.getString(0);
				dbCusor.close();
			}
		}catch (Exception e){
			Sistema.c_ControlErrores.Error(e,ErrorLevel.Advertencia);
		}

		return retorno;
	}
	
	/**
	 * Una consulta que reciba como resultado un String (No retorna objetos, NULL, Cursores, etc...)
	 * @param qry Query a ejecutar
	 * @return valor 
	 */
	public synchronized String ExecuteEscalar(c_CreaQuerys qry)
	{
		String retorno = null;
		
		try{
			c_Cursor dbCusor = Select(qry);
			if(c_Cursor.moveToFirst(dbCusor))
			{
				retorno = dbCusor.getString(0);
				dbCusor.close();
			}
		}catch (Exception e){
			Sistema.c_ControlErrores.Error(e,ErrorLevel.Advertencia);
		}

		return retorno;
	}
	
	/**
	 * Obtener el numero de registros que tiene una tabla, podemos filtrar
	 * @param tabla tabla a la que pedimos registros
	 * @param wh where a aplicar en la op
	 * @return numero de registros
	 */
	public synchronized int numeroRegistros(String tabla, String wh)
	{
		int registros =0;
		
		try{

			// wh is appended as is and must include the WHERE keyword: "WHERE x=1" gives "SELECT
			// count(*) as total from t WHERE x=1".
			String SQUERY = "SELECT count(*) as total from "+tabla+" "+ (wh==null?"":wh);
			
			 Cursor cursor =  myDataBase.rawQuery(SQUERY, null);
		      try{
		          if (cursor.moveToFirst()) {
		              // The finally block still closes the cursor after this return. On any error
		              // 0 is returned.
		              return cursor.getInt(0);
		          }
		       }
		      finally {
		            if (cursor != null) {
		            	cursor.close();
		            }
		        }
		
		}catch (Exception e){
			Sistema.c_ControlErrores.Error(e,ErrorLevel.Advertencia);
		}

		return registros;
	}
	
	/**
	 * Inner class, so it needs an enclosing c_ConexionesBD. getCampos fills only nombre.
	 */
	public class Campo
	{
		public String nombre;
		public int tamano;
	}
	
	public synchronized Campo[] getCampos(String tabla)
	{
		List<Campo> todosCampos = new ArrayList<Campo>();
		
		String qry = "PRAGMA table_info("+tabla+")";
		c_Cursor mCursor = ExecuteCursor(qry);
		if(c_Cursor.moveToFirst(mCursor))
		{
		    do
		    {
	    		Campo campo = new Campo();
	    		campo.nombre = mCursor.getString(1);
	    		todosCampos.add(campo);
		    }while(mCursor.moveToNext());
			
		    mCursor.close();
		}
		
		return todosCampos.toArray(new Campo[0]);
	}
	
	public boolean alMenosUnRegistro(String tabla,String more)
	{
		boolean existe = false;
		// more is appended as is, such as a WHERE clause, and the table must have an _id column.
		String qry = "select _id from "+tabla+" " +more+" limit 1";
		// Runs on the shared instance, not on this one, so it queries whichever file getInstance
		// has open.
		c_Cursor conj = c_ConexionesBD.getInstance().ExecuteCursor(qry);
		if(c_Cursor.moveToFirst(conj))
		{
			existe=true;
			conj.close();
		}
		
		return existe;
	}
	
	
}
