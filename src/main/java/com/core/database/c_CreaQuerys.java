/*
 * Builds SQL INSERT, UPDATE and SELECT text for one table from state gathered across calls.
 * Inicilaiza resets everything and sets the table, Inserta fills a ContentValues map of column to
 * value, CampoSelect collects output columns, and setWhere, setGroupBy and setOrderBy add clauses.
 * Genera then hands off to a private builder for the requested type, which reads that state and
 * returns the statement as a string. Inicilaiza should run before Genera, because the where, group
 * and order fields start null and the builders call trim on them.
 */
package com.core.database;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class c_CreaQuerys
{
	/**
	 * Column-to-value pairs for INSERT and UPDATE; text is stored with single quotes already
	 * doubled, other values as Double.
	 */
	private ContentValues CampoValor = new ContentValues();
	private ArrayList<String> ListaCamposSelect = new ArrayList<String>();
	private String where;
	private String tabla;
	private TipoSentencia tipoSentencia;
	private String groupBy;
	private String orderBy;
	
	public static enum TiposDatos
	{
		NULL, STR, NUM, DAT
	}
	
	public c_CreaQuerys()
	{
		
	}
	
	/**
	 * Se utiliza con Select para ordenar la salida de datos
	 * @param Orden
	 */
	public void setOrderBy(String Orden)
	{
		this.orderBy = Orden;
	}
	
	public String getOrderBy()
	{
		return this.orderBy;
	}

	public String[] getListaCamposSelect() 
	{
		return ListaCamposSelect.toArray(new String[0]);
	}

	public void setWhere(String where) 
	{
		this.where = where;
	}
	
	public ContentValues getCampoValor()
	{
		return CampoValor;
	}
	
	public String getWhere() {
		return where;
	}

	public void setTipoSentencia(TipoSentencia tipoSentencia) {
		this.tipoSentencia = tipoSentencia;
	}

	public TipoSentencia getTipoSentencia() {
		return tipoSentencia;
	}

	public void setTabla(String tabla) {
		this.tabla = tabla;
	}

	public String getTabla() {
		return tabla;
	}
	
	/**
	 * <p>Si se va a hacer agrupamiento (Select) y porque el informe lo requiere, agrupación de campos</p>
	 * <p>ejemplo:</p>
	 * 	<p>cCreaQuerys.setGroupBy("group by Count(*), campo1, campo2, campo3");</p>
	 * 	<p>cCreaQuerys.setGroupBy("group by Sum(*), campo1, campo2, campo3");</p>
	 * 	<p>etc..</p>
	 * El auto realiza automáticamente un agrupamieto de todos los campos seleccionados
	 * @param groupBy ponlo e auto en groupBy para crear el agrupamiento automático de los campos seleccionados
	 */
	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	public String getGroupBy() {
		return groupBy;
	}

	/**
	 * <p>Generlmente se lanza la funci+on al principio</p>
	 * @param tabla
	 */
	public void Inicilaiza(String tabla)
	{
		// Clearing both collections and blanking the clauses keeps the columns, values and filters
		// of one statement out of the next.
		CampoValor.clear();
		ListaCamposSelect.clear();
		this.tabla = tabla;
		this.where = "";
		this.groupBy = "";
		this.orderBy = "";
	}
	
	public void Inserta(String campo, Object Valor, TiposDatos tiposDatos)
	{
		try
		{
			// Only String and Character values are kept as text, with each single quote doubled so
			// the value can sit between quotes in SQL; for example O'Brien becomes O''Brien. A
			// null Valor throws here, and the outer catch drops the field without a trace.
			if ((Valor.getClass() == String.class) || (Valor.getClass() == Character.class))
			{
				Valor = Valor.toString().replace("'","''");
				this.CampoValor.put(campo, Valor.toString());
			}
			else
			{
				try
				{
					// Any other value is stored as a Double parsed from its text, so Integer 5
					// becomes 5.0; text that does not parse stores 0.
					this.CampoValor.put(campo, Double.parseDouble(Valor.toString()));
				}
				catch (Exception e1)
				{
					this.CampoValor.put(campo, 0);
				}
			}
			
		}
		catch (Exception e)
		{
		}
	}
	
	public void CampoSelect(String campo)
	{
		// A column already in the list is ignored, so it appears only once in the SELECT and in
		// the auto GROUP BY.
		if (this.ListaCamposSelect.indexOf(campo) < 0)
		{
			this.ListaCamposSelect.add(campo);
		}
	}
	
	public String getValorCampo(String campo)
	{
		String resultado = "";
		try
		{
			// For a missing column get returns null, and the exception that follows leaves the
			// empty string as the result.
			resultado = this.CampoValor.get(campo).toString();
		}
		catch(Exception e)
		{
			
		}
		return resultado;
	}
	
	public String Genera(TipoSentencia tipoSentencia)
	{
		// Keeping the type lets getTipoSentencia report the last statement generated; DELETE
		// builds nothing and returns the empty string.
		this.tipoSentencia = tipoSentencia;
		
		String sentencia = "";
		switch (tipoSentencia)
		{
			case INSERT:
				sentencia = GeneraInsert();
				break;
			case UPDATE:
				sentencia = GeneraUpdate();
				break;
			case SELECT:				
				sentencia = GeneraSelect();
				break;				
			case DELETE:
				// hacer también el delete
				break;
		}
		return sentencia;
	}
		
	/**
	 * This method and getCampoContenido both walk valueSet of the same unchanged map, so index i
	 * in each list refers to the same column and value.
	 */
	private ArrayList<String> getDatoContenido(ContentValues cv)
	{
		ArrayList<String> ar = new ArrayList<String>();
		Set<Map.Entry<String,Object>> s=cv.valueSet();
		Iterator<Map.Entry<String,Object>> itr = s.iterator();

		while(itr.hasNext())
		{
			Map.Entry<String,Object> me = itr.next();
			String value = me.getValue().toString();
          
			ar.add(value);
		}
		return ar;
	}
	
	private ArrayList<String> getCampoContenido(ContentValues cv)
	{
		ArrayList<String> ar = new ArrayList<String>();
		Set<Map.Entry<String,Object>> s=cv.valueSet();
		Iterator<Map.Entry<String,Object>> itr = s.iterator();

		while(itr.hasNext())
		{
			Map.Entry<String,Object> me = itr.next();
			String key = me.getKey().toString();
          
			ar.add(key);
		}
		return ar;
	}
	
	// método privador de genración de sentencias
	private String GeneraSelect()
	{
		if (this.tabla.trim().compareTo("") == 0);
		
		int i;
		StringBuffer sql = new StringBuffer("SELECT ");
		// All columns but the last are joined with commas, and the last is appended without one;
		// with columns a and b on table t this gives SELECT a, b FROM t. An empty select list
		// makes the get at size minus one throw IndexOutOfBoundsException.
		for (i = 0; i < this.ListaCamposSelect.size()-1; i++)
		{
			sql.append(this.ListaCamposSelect.get(i));
			sql.append(", ");
		}
		sql.append(this.ListaCamposSelect.get(this.ListaCamposSelect.size() - 1 ));
		sql.append(" FROM " + this.tabla + " ");
		if (!this.where.trim().equals(""))
		{
			 sql.append(" where " + this.where);
		}
		if (this.groupBy.trim().compareTo("") != 0)
		{
			// The value auto is replaced by a GROUP BY over every selected column and written back
			// into groupBy, so a second call sees the expanded text. Any other value is appended
			// as given, so it must include its own group by keyword.
			if (this.groupBy.compareTo("auto") == 0)
			{
				StringBuffer groupBytemporal = new StringBuffer(" GROUP BY ");
				for (i = 0; i < this.ListaCamposSelect.size() - 1; i++)
				{
					groupBytemporal.append(this.ListaCamposSelect.get(i));
					groupBytemporal.append(", ");
				}
				groupBytemporal.append(this.ListaCamposSelect.get(this.ListaCamposSelect.size() - 1));
				this.groupBy = groupBytemporal.toString();
			}

			sql.append(" " + this.groupBy);
		}

		if (this.orderBy.trim().compareTo("") != 0)
		{
			sql.append(" ORDER BY ");
			sql.append(this.orderBy);
		}
		return sql.toString();
	}
	
	
	private String GeneraUpdate()
	{				
		String resultado = "";
		// A blank table gives the empty string instead of a statement.
		if (tabla.trim().compareTo("") != 0)
		{
			// prepara datos sql
			ArrayList<String> ListaCampos = getCampoContenido(this.CampoValor);
			ArrayList<String> ListaValores = getDatoContenido(this.CampoValor);
			
			// prepara sentencia
			StringBuffer sql = new StringBuffer("UPDATE " + this.tabla.trim() + " SET ");					
			// The loop stops one short of the map size; the last pair is appended after it,
			// without a trailing comma.
			for (int i = 0; i < this.CampoValor.size()-1; i++)
			{
				sql.append(ListaCampos.get(i));
				sql.append("=");
				Object valor = ListaValores.get(i);
				// Values come from getDatoContenido as strings, so each one is written between
				// single quotes.
				if (valor.getClass() == String.class)
				{
					sql.append("'");
					sql.append(valor);
					sql.append("'");
				}
				else
				{
					sql.append(valor);
				}
				sql.append(", ");
			}
			// incluye ultimo campo
			sql.append(ListaCampos.get(ListaCampos.size() - 1) + "='" + ListaValores.get(ListaCampos.size() - 1) + "'");
			
			// genera where si es necesario
			if (!where.trim().equals(""))
			{
				sql.append(" where " + this.where);
			}		
			
			resultado = sql.toString();
		}
		return resultado;
	}
	
	private String GeneraInsert()
	{
		if (this.tabla.trim().compareTo("") == 0);
		
		// prepara datos sql
		ArrayList<String> ListaCampos = getCampoContenido(this.CampoValor);
		ArrayList<String> ListaValores = getDatoContenido(this.CampoValor);
		
		String sql = "INSERT INTO " + this.tabla.trim() + " ";
		char coma = ',';
		// prepara campos
		StringBuffer campos = new StringBuffer("(");
		// The separator becomes a closing parenthesis on the last column, so fields a and b give
		// (a,b). The values loop does the same and produces, for example, INSERT INTO t (a,b)
		// VALUES ('x','2.0').
		for (int i = 0; i < ListaCampos.size(); i++)
		{
			if (i == ListaCampos.size() - 1)
				coma = ')';
			
			campos.append(ListaCampos.get(i));
			campos.append(coma);
		}
		// prepara valores
		coma = ',';
		StringBuffer valores = new StringBuffer("(");
		for (int i = 0; i < ListaCampos.size(); i++)
		{
			if (i == ListaCampos.size() - 1)
				coma = ')';
			
			Object valor = ListaValores.get(i);
			if (valor.getClass() == String.class)
			{
				valores.append("'");
				valores.append(valor);
				valores.append("'");
			}
			else
			{
				valores.append(valor);
			}
			
			valores.append(coma);
		}
		
		return sql + campos + " VALUES " + valores;
	}
	
	public enum TipoSentencia
	{
		INSERT, UPDATE, DELETE, SELECT
	}
}
