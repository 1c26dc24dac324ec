package com.core.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataRow {
	
	public int Resource;
	public final static int OBJETO=2;
	public final static int VISIBILIDAD=1;
	public final static int VALOR=0;
	public final static int COMPARADOR=3;
	public final static int OCULTADOS=4;	

	private static int AutoId=0;
	private int id = 0;
	private Map<String, ArrayList<Object>> valores;
	private Object bind = null;
	@SuppressWarnings("rawtypes")
	Class claseBinding;
	public boolean isDisposed = false;
	private DataTable parent; 
	
	//Constructores----------
	/**
	 * Constructor, enviar referencia a su padre, por parametro
	 * @param tabla
	 */
	public DataRow(DataTable tabla){
		valores = new HashMap<String, ArrayList<Object>>();
		bind = null;
		parent=tabla;
		// Each new row takes the next value of a counter shared by all rows.
		id = AutoId;
		AutoId++;
	}
	public DataRow add(String campo, Object valor){
		add(campo, valor, VALOR);
		return this;
	}
	/**
	 * @param campo
	 * @param valor
	 * @param comparar : valor unico, o un array de valores a comparar
	 * @param viewOcultar : Resource de las VIEW que seran ocultadas si el valor es el mismo que comparar
	 */
	public DataRow addConOcultar(String campo, Object valor,Object comparar, int[]viewOcultar){
		add(campo, valor, VALOR,null, comparar, viewOcultar);
		return this;
	}
	public DataRow add(String campo, Object valor, int visibility){
		add(campo, valor, visibility, null);
		return this;
	}
	public void add(String campo, Object valor, int visibility, Object obj){
		valores.put(campo, newData(valor, visibility, obj,null,null));
	}
	/**
	 * @param campo
	 * @param valor
	 * @param visibility
	 * @param obj
	 * @param comparar : valor unico, o un array de valores a comparar
	 * @param viewOcultar : Resource de las VIEW que seran ocultadas si el valor es el mismo que comparar
	 */
	public void add(String campo, Object valor, int visibility, Object obj,Object comparar, int[]viewOcultar){
		valores.put(campo, newData(valor, visibility, obj,comparar,viewOcultar));
	}	
	private ArrayList<Object> newData( Object valor,  int visibility,  Object obj,Object comparador, int[] viewsOcultar){
		ArrayList<Object> aux = new ArrayList<Object>();
		// Insertion order must follow the index constants 0 to 4, because add at an index past the
		// current size throws.
		aux.add(VALOR,  valor);
		aux.add(VISIBILIDAD,  visibility);
		aux.add(OBJETO,  obj);
		aux.add(COMPARADOR, comparador);
		aux.add(OCULTADOS, viewsOcultar);
		return aux;
	}
	public void setValor(String campo, Object valor){
		valores.get(campo).set(VALOR, valor);
	}
	public DataRow bind(Object valor){
		// A null argument keeps the previous binding.
		if (valor != null) {
			this.claseBinding = valor.getClass();
			this.bind = valor;	
		}		
		return this;
	}
	@SuppressWarnings("unchecked")
	public<S> S getBind(){
		S retVal=null;
		try{
			retVal=(S)claseBinding.cast(bind);
		}catch(Exception e){
			retVal = null;
		}
		return retVal;
	}	
	public ArrayList<Object> getValue(String campo){
		ArrayList<Object> retVal = null;
		try {
			retVal = valores.get(campo);
			if(retVal == null){
				// A field that was never added is read from the bound object with visibility 0 and
				// is not stored; any failure returns null.
				retVal = newData(DataTable.getValueOf(bind, campo), 0, null, null, null);
			}
		} catch (Exception e) {
			retVal = null;
		}
		
		return retVal; 
	}
	public boolean Dispose(){
		isDisposed = true;
		boolean retVal = true;
		
		if(retVal){
			if(valores != null){ 
				valores.clear();
			}
			valores = null;
			bind = null;
		}
		
		if(parent != null){
			this.parent.getRows().remove(this);
			this.parent.notifyDataSetChanged();
			parent = null;
		}
		return retVal;
	}
	public boolean remove(){
		isDisposed = true;
		boolean retVal = true;
		
		try {
			if(bind != null){
				retVal = ((iBindable)bind).Delete();
			}
		} catch (Exception e) {
		}
		// If Delete returns false, the values are kept, but the row is still detached and marked
		// disposed.
		if(retVal){
			valores.clear(); 
			valores = null;
			bind = null;
		}
		
		parent.getRows().remove(this);
		parent.notifyDataSetChanged();
		parent = null;
		
		return retVal;
	}
	public DataRow setLayout(int layout){
		this.Resource = layout;
		return this;
	}
	@SuppressWarnings("unused")
	@Override
	public boolean equals( Object o) {
		boolean retVal = false;
		try {
			// Rows match only by their id, so list removal in the parent finds this exact row.
			DataRow test = (DataRow)o;
			if(test.id == this.id) retVal=true;
		} catch (Exception e) {
		}
		return retVal;
	}

}
