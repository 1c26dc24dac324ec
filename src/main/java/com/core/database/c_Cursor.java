/*
 * Wraps an Android Cursor and repeats its accessors. Each accessor delegates only while
 * tipoConexion is 0 and turns any exception into a default: 0, false, the empty string, an empty
 * array or null. Getters that take a column name resolve it through getColumnIndex and store the
 * result in the shared columnIndex field first. The getBlob, getFloat, getLong and getShort
 * versions throw c_CursorException for an unknown name, while the others pass the -1 on to the
 * cursor. The static moveToFirst is the entry check, and it closes a cursor that has no rows.
 */
package com.core.database;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.Serializable;

/*
*   Descripcion     :   Clase para acceder al cursor.
*/
public class c_Cursor implements Serializable
 {
	
	private static final long serialVersionUID = -4825103908384066511L;
	private Cursor cursor;
	/**
	 * Selects the backend; every method acts on the wrapped cursor only while this is 0 and
	 * otherwise returns its default.
	 */
	private int tipoConexion = 0;
	/**
	 * Scratch index written by each getter that takes a column name; it holds the last column
	 * looked up, not a value for each call.
	 */
	private int columnIndex = -1; 

	public c_Cursor(Cursor c)
	{
		this.cursor = c;
	}
	
	public static boolean moveToFirst(c_Cursor c)
	{
		// A null wrapper gives false. A wrapper whose cursor has no first row is closed before
		// false is returned, so the caller must not use it afterwards. On true the caller still
		// holds an open cursor and must close it.
		boolean MovioOk = false;
		if (c != null)
		{
			if (c.moveToFirst())
			{
				MovioOk = true;
			}
			else
				c.close();
		}
		return MovioOk;
	}

	public void close()
	{
		// With any other tipoConexion the call does nothing and the cursor stays open.
		if (tipoConexion == 0)
		{
		
			if (this.cursor != null)
			{
				this.cursor.close();
			}
		}
	}

	public Bitmap getBitmap(int columnIndex)
	{
		Bitmap retorno = null;
		if (tipoConexion == 0)
		{
			try
			{
				// A SQL NULL blob leaves dato null, and the exception raised by its length is
				// caught, so the method returns null. decodeByteArray itself returns null for
				// bytes it cannot decode.
				byte [] dato = this.cursor.getBlob(columnIndex);
				retorno = BitmapFactory.decodeByteArray(dato, 0, dato.length);
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public Bitmap getBitmap(String columnName)
	{
		Bitmap retorno = null;
		if (tipoConexion == 0)
		{
			// The name is not checked here: an unknown name gives -1, and any exception from
			// reading that column leaves the result null.
			this.columnIndex = cursor.getColumnIndex(columnName);
			try
			{
				byte [] dato = this.cursor.getBlob(columnIndex);
				retorno = BitmapFactory.decodeByteArray(dato, 0, dato.length);
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;		
	}
	
	public byte[] getBlob(int columnIndex)
	{
		byte[] retorno = null;
		if (tipoConexion == 0)
		{
			try
			{
				retorno =  cursor.getBlob(columnIndex);
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public byte[] getBlob(String columnName) throws c_CursorException
	{
		byte[] retorno = null;
		if (tipoConexion == 0)
		{
			columnIndex = cursor.getColumnIndex(columnName);
			// Unlike getBlob by index, a missing column is reported as c_CursorException instead
			// of returning null.
			if (columnIndex == -1)
			{
				throw new c_CursorException("No se localizó el campo " + columnName + " en la BD");
			}
			else
			{
				try
				{
					retorno =  cursor.getBlob(columnIndex);
				}
				catch (Exception e)
				{
					
				}
			}
		}
		return retorno;
	}
	
	public Integer getColumnCount()
	{
		// Zero comes back both for a cursor with no columns and when the call fails, so the two
		// cases look the same.
		Integer retorno = 0;
		if (tipoConexion == 0)
		{
			try
			{
				retorno = cursor.getColumnCount();
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public int getColumnIndex(String columnName)
	{
		// A missing column yields the cursor's own -1; 0 appears only when the call itself fails.
		int retorno = 0;
		if (tipoConexion == 0)
		{
			try
			{
				retorno = cursor.getColumnIndex(columnName);
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public String getColumnName(int columnIndex)
	{
		String retorno = "";
		if (tipoConexion == 0)
		{
			try
			{
				retorno = cursor.getColumnName(columnIndex);
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public String[] getColumnNames()
	{
		// Starting from an empty array means a failed call never returns null.
		String[] retorno = new String[0];
		if (tipoConexion == 0)
		{
			try
			{
				retorno = cursor.getColumnNames();
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public Integer getCount()
	{
		Integer retorno = 0;
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.getCount();
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public double getDouble(int columnIndex)
	{
		double retorno = 0;
		if (tipoConexion == 0)
		{
			try
			{
				retorno = cursor.getDouble(columnIndex);
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public double getDouble(String columnName)
	{
		double retorno = 0;
		if (tipoConexion == 0)
		{
			// A missing name passes -1 to getDouble; if the cursor rejects it, the method returns
			// 0, the same as a stored zero.
			columnIndex = cursor.getColumnIndex(columnName);
			try
			{
				retorno = cursor.getDouble(columnIndex);
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public Bundle getExtras()
	{
		Bundle retorno = null;
		if (tipoConexion == 0)
		{
			try
			{
				retorno =  cursor.getExtras();
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public float getFloat(int columnIndex)
	{
		float retorno = 0;
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.getFloat(columnIndex);
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public float getFloat(String columnName)  throws c_CursorException
	{
		float retorno = 0;
		if (tipoConexion == 0)
		{
			columnIndex = cursor.getColumnIndex(columnName);
			if (columnIndex == -1)
			{
				throw new c_CursorException("No se localiz\ufffd el campo " + columnName + " en la BD");
			}
			else			
			{
				try
				{
					retorno = cursor.getFloat(columnIndex);
				}
				catch (Exception e)
				{
					
				}
			}
		}
		return retorno;
	}
	
	public int getInt(int columnIndex)
	{
		int retorno = 0;
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.getInt(columnIndex);
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public int getInt(String columnName)
	{
		int retorno = 0;
		if (tipoConexion == 0)
		{
			columnIndex = cursor.getColumnIndex(columnName);
			try
			{
				retorno = cursor.getInt(columnIndex);
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public long getLong(int columnIndex)
	{
		long retorno = 0;
		if (tipoConexion == 0)
		{
			try
			{
				retorno = cursor.getLong(columnIndex);
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public long getLong(String columnName) throws c_CursorException
	{
		long retorno = 0;
		if (tipoConexion == 0)
		{
			columnIndex = cursor.getColumnIndex(columnName);
			if (columnIndex == -1)
			{
				throw new c_CursorException("No se localiz\ufffd el campo " + columnName + " en la BD");
			}
			else
			{
				try
				{
					retorno = cursor.getLong(columnIndex);
				}
				catch (Exception e)
				{
					
				}
			}
		}
		return retorno;
	}
	
	public int getPosition()
	{
		// A failed call returns 0, the first row's position, while a cursor before its first row
		// reports -1.
		int retorno = 0;
		if (tipoConexion == 0)
		{
			try
			{
				retorno = cursor.getPosition();
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public short getShort(int columnIndex)
	{
		short retorno = 0;
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.getShort(columnIndex);
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public short getShort(String columnName)  throws c_CursorException
	{
		short retorno = 0;
		if (tipoConexion == 0)
		{
			columnIndex = cursor.getColumnIndex(columnName);
			if (columnIndex == -1)
			{			
				throw new c_CursorException("No se localiz\ufffd el campo " + columnName + " en la BD");
			}
			else
			{
				try
				{
					retorno = cursor.getShort(columnIndex);
				}
				catch (Exception e)
				{
					
				}
			}
		}
		return retorno;
	}
	
	public String getString(int columnIndex) 
	{
		String retorno = "";
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.getString(columnIndex);
					// SQL NULL becomes the empty string here; the overload that takes a column
					// name returns whatever the cursor gives, which may be null.
					if (retorno == null) retorno = "";
				}
				catch (Exception e)
				{
					
				}
			}

		return retorno;
	}
	
	public String getString(String columnName)
	{
		String retorno = "";
		if (tipoConexion == 0)
		{
			// There is no check for -1; the result stays empty only if the cursor throws on an
			// unknown column.
			columnIndex = cursor.getColumnIndex(columnName);
			try
			{
				retorno = cursor.getString(columnIndex);
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public boolean isAfterLast()
	{
		boolean retorno = false;
			if (this.tipoConexion == 0)
			{
				try
				{
					retorno = cursor.isAfterLast();
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public boolean isBeforeFirst()
	{
		boolean retorno = false;
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.isBeforeFirst();
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public boolean isClosed()
	{
		boolean retorno = false;
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.isClosed();
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public boolean isFirst()
	{
		boolean retorno = false;
		if (tipoConexion == 0)
		{
			try
			{
				retorno = cursor.isFirst();
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public boolean isLast()
	{
		boolean retorno = false;
		if (tipoConexion == 0)
		{
			try
			{
				retorno = cursor.isLast();
			}
			catch (Exception e)
			{
				
			}
		}
		return retorno;
	}
	
	public boolean isNull(int columnIndex)
	{
		// On failure this reports false, so a read error looks like a value that is not null.
		boolean retorno = false;
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.isNull(columnIndex);
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public boolean move(int offset)
	{
		boolean retorno = false;
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.move(offset);
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public boolean moveToFirst()
	{
		boolean retorno = false;
			if (tipoConexion == 0)
			{
				try
				{
					// Unlike the static moveToFirst, an empty cursor here just gives false and
					// stays open; the cursor is closed only when this call throws.
					retorno = cursor.moveToFirst();
				}
				catch (Exception e)
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		return retorno;
	}
	
	public boolean moveToLast()
	{
		boolean retorno = false;
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.moveToLast();
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public boolean moveToNext()
	{
		boolean retorno = false;
			if (tipoConexion == 0)
			{
				try
				{
					// Returns false past the last row and on any exception, so a loop driven by it
					// ends in either case.
					retorno = cursor.moveToNext();
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public boolean moveToPosition(int position)
	{
		boolean retorno = false;
			if (tipoConexion == 0)
			{
				try
				{
					// Out-of-range positions make the cursor return false rather than throw.
					retorno = cursor.moveToPosition(position);
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
	
	public boolean moveToPrevious()
	{
		boolean retorno = false;
			if (tipoConexion == 0)
			{
				try
				{
					retorno = cursor.moveToPrevious();
				}
				catch (Exception e)
				{
					
				}
			}
		return retorno;
	}
}
