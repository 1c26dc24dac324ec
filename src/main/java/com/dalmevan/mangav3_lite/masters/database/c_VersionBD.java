package com.dalmevan.mangav3_lite.masters.database;

import com.core.database.c_Cursor;
import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.Sistema.c_ControlErrores.ErrorLevel;
import com.dalmevan.mangav3_lite.masters.database.MiEvento.Acciones;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gestion para actualizar la versión de la base de datos
 *
 */
public class c_VersionBD
{
    /**
     * Must be set with addMiEventoListener before CompruebaVersionBD. procesarMangaON calls it
     * with no null check, and the resulting exception ends the run in the outer catch.
     */
    private MiClaseEventListener EventoExterno;  

    /*
     * Lee el XML de estructura de assets y crea o amplia las tablas e indices
     * de la aplicacion "MangaWorld" que falten en la base de datos
     */
    public boolean CompruebaVersionBD(String xml)
    {
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
       try
       {
           DocumentBuilder db = dbf.newDocumentBuilder();
           // A missing asset gives a null stream, and parse then throws IllegalArgumentException,
           // which is caught below.
           Document dom = db.parse(getInputStream(xml,true));
           
           NodeList aplicaciones = dom.getDocumentElement().getElementsByTagName("aplicacion");
           
           for(int i=0;i<aplicaciones.getLength();i++)
           {
        	   // Only the first attribute is compared, so the application name must be the
        	   // element's first attribute.
        	   if(aplicaciones.item(i).getAttributes().item(0).getNodeValue().compareToIgnoreCase("MangaWorld")==0)
        	   { 
        		   procesarMangaON(aplicaciones.item(i).getChildNodes());
        	   
        	   }
           }
           
            
       }catch(Exception ex)
       {
    	   Sistema.c_ControlErrores.Error(ex,ErrorLevel.Grave);
       }       
       return true;
    }
    
    private void procesarMangaON(NodeList tablas)
    {
    	    	
    	for(int j = 0; j < tablas.getLength(); j++)
    	{
    		// Whitespace text nodes are children too and count toward the percentage. With 4
    		// children, j=1 gives 25.0.
    		Double Porcentaje = (double) (j * 100)/tablas.getLength();
    	
    		EventoExterno.capturarMiEvento(new MiEvento(this, "0", Acciones.PORCENTAJE, Porcentaje.toString()));
    		
    		
    		Node tabla = tablas.item(j);
    		
    		if(tabla.getNodeName().toLowerCase().compareToIgnoreCase("tablas")==0)
    		{
    			// Si hay una tabla nueva o la existente requiere modificaciones
    			
    			String nombreTabla = tabla.getAttributes().item(0).getNodeValue().toLowerCase();
    			// The second attribute is the expected field count. A non-numeric value throws and
    			// ends the whole run.
    			int numCampos = Integer.parseInt(tabla.getAttributes().item(1).getNodeValue());
    			
    			Tabla DatosTabla = ObtenerDatosTabla(nombreTabla);
    			    			    			
    			// A new table has 0 fields, so -1 < numCampos holds for it. An existing table with
    			// 5 columns is revisited only when the XML declares 5 or more.
    			if(DatosTabla.getNumCampos()-1 < numCampos)
    			{
    				boolean esPrimario = false;
    				
    				// La Tabla existente requiere modificaciones 
        			List<String> CamposAlter = new ArrayList<String>();    				
    				// Crear arreglo con lista de campos
        			    				
    				NodeList campos = tabla.getChildNodes();
    				for(int k= 0 ; k<campos.getLength(); k++)
    				{
    					NodeList atributos = campos.item(k).getChildNodes();
    					
    					String CampoAnadir = "";
    					// Starts true, so tipo or longitud tags that come before nombre in a field
    					// are ignored.
    					boolean existeCampo = true;
    					boolean conSize = false;
    					
						for(int l= 0; l < atributos.getLength(); l++)
						{
							Node atributo = atributos.item(l);
							String etiqueta = atributo.getNodeName().toLowerCase();
							
							if(etiqueta.equals("nombre"))
							{
								// Comprobar si el campo ya existe en la tabla
								existeCampo = DatosTabla.existeCampo(atributo.getFirstChild().getNodeValue().toLowerCase());
																	
								if(existeCampo==false)											
								{
									// A Este campo hay que poner en latabla y crear el alter
									CampoAnadir = atributo.getFirstChild().getNodeValue().toLowerCase();
								}
								
								conSize = false;
							} else
							if(etiqueta.equals("tipo"))
							{								
								if(existeCampo==false)
								{
									String tipo = atributo.getFirstChild().getNodeValue().toLowerCase();
									
									// Si el tipo es de autoIncremento
									if(tipo.toLowerCase().equals("autoinc"))
									{
										CampoAnadir += "  integer primary key autoincrement ";
										// Declared per table, not per field, so after an autoinc
										// field longitud is ignored for every later field of this
										// table.
										esPrimario = true;
									}else
									{
										CampoAnadir += " "+tipo;
									}								
								}								
							} else
							if(etiqueta.startsWith("longitud") && !esPrimario)																					
							{
								// Adicional tiene valor y se crea el campo con tamaño
								try
								{
									// A longitud tag with no text child throws here, and the empty
									// catch skips it.
									String longAux = atributo.getFirstChild().getNodeValue().toLowerCase();
									
									if(longAux.length() > 0)
									{
										if(etiqueta.length() > "longitud".length())
										{
											if("longitud".equals(etiqueta) && !existeCampo)
											{
												CampoAnadir += " ("+longAux+")";
												conSize = true;
											}
										}else
										if(!existeCampo && !conSize)
										{
											// The length becomes the size, so "x varchar" becomes
											// "x varchar (50)".
											CampoAnadir += " ("+longAux+")";
										}
										
									}
								}
								catch(Exception ex){}								
							}
							
						}// Buscar atributos campo
    					
    					// Ya recopilado insertar el campo de la tabla
    					if(existeCampo==false)
    					{    						
    						CamposAlter.add(CampoAnadir);
    					}
    					
    				} // Bucle crear cada uno de los campos
    				
    				if(CamposAlter.size()>0)
    				{
    					// Verificar si la tabla existe DatosTabla.esNueva
    					if(DatosTabla.esNueva())
    					{
    						// Fields "a integer" and "b text" give "CREATE TABLE t(a integer,b
    						// text)".
    						String sql = "CREATE TABLE "+nombreTabla+"(";
    						
    						// Almenos existe un campo crear la tabla nueva
        					for(int count=0;count<CamposAlter.size()-1;count++)
        					{
        						sql+=CamposAlter.get(count)+",";
        					}
        					
        					sql+=CamposAlter.get(CamposAlter.size()-1)+")";
        					   					
							c_ConexionesBD.getInstance().ExecuteNonQuery(sql);    						
    					}else
    					for(int count=0;count<CamposAlter.size();count++)
    					{
    						// One ALTER runs per new field. SQLite cannot add a PRIMARY KEY column
    						// this way, and ExecuteNonQuery swallows that failure.
    						String sql = "ALTER TABLE "+nombreTabla+" add "+CamposAlter.get(count);
    						c_ConexionesBD.getInstance().ExecuteNonQuery(sql);
    					}    					
    					
    				}    				
    			}
    		} // TERMINA TABLA
    		
    		if(tabla.getNodeName().toLowerCase().compareToIgnoreCase("indices")==0)
    		{
    			NodeList indices = tabla.getChildNodes();
    			for(int k= 0 ; k<indices.getLength(); k++)
    			{
    				try{
	  			
    					// The table name is the indices node's first attribute; each child gives
    					// the index name and column list as its first two attributes.
    					String nombreTabla = tabla.getAttributes().item(0).getNodeValue().toLowerCase();
	  			
    					String nombre = indices.item(k).getAttributes().item(0).getNodeValue().toLowerCase();
    					String campos = indices.item(k).getAttributes().item(1).getNodeValue().toLowerCase();
	    			
    					// Fails when the index already exists; ExecuteNonQuery then returns -1 and
    					// the loop goes on.
    					String sql = "CREATE INDEX "+nombre+" ON "+nombreTabla+"("+campos+")";
    	                
    					// Script puede romper o no ejecutar por existir una tabla con x campos que no lo usen, omitimos esto
    					c_ConexionesBD.getInstance().ExecuteNonQuery(sql,false);
	    				
    					}catch(Exception e){}
    			}
    		}    		
  		
    	}
    	// - La estructura (el proceso) termina aqui
    	EventoExterno.capturarMiEvento(new MiEvento(this, "0", Acciones.PORCENTAJE, "100"));
    }

	
	// CLASE TABLA 
	class Tabla
	{
		private int numCampos;
		private List<String> Campos = new ArrayList<String>();
		private boolean nuevaTabla;
		
		public Tabla(boolean nueva)
		{
			nuevaTabla = nueva;
		}
		
		public Tabla()
		{
			this(false);
		}
		
		public boolean esNueva(){return nuevaTabla;}
		public void setNumCampos(int nCampos){numCampos = nCampos;}
		public int getNumCampos(){return numCampos;}
		
		public List<String> getCampos(){return Campos;}
		public void add(String campo){Campos.add(campo);}
				
		public boolean existeCampo(String campo)
		{
			// A null name counts as present, so it is never added.
			if(campo==null) return true;
			
			for(int i=0;i<Campos.size();i++)
			{
				if(Campos.get(i).compareToIgnoreCase(campo)==0) return true;
			}
			
			return false;
		}		
	}
	
    /**
	 * Leer archivo de los assets de la aplicacion
	 * @param ruta String Ruta + ArchivoString
	 * @return
	 */
	private InputStream getInputStream(String ruta,boolean Isassets)
    {
		InputStream istr = null;
		try 
		{
			istr = Application.getContext().getAssets().open(ruta);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		return istr;
    }
	
	/**
	 * Informar datos de los metodos que se ejecutaron
	 * @param receptor
	 * @return
	 */
	public c_VersionBD addMiEventoListener(MiClaseEventListener receptor) 
	{
		// Only one listener is held, and a second call replaces the first. Returns this for
		// chaining.
		EventoExterno = receptor;
		return this;
	}
	
	private Tabla ObtenerDatosTabla(String NombreTabla)
	{
		Tabla tabla;
		
		if(c_ConexionesBD.getInstance().tableExist(NombreTabla))
		{
			// Existe y necesita actualizaciones
			tabla = new Tabla();
			
			c_Cursor conj = c_ConexionesBD.getInstance().ExecuteCursor("PRAGMA TABLE_INFO("+NombreTabla+")");
			if(c_Cursor.moveToFirst(conj))
			{
				// La Tabla tiene campos aqui contamos el total
				tabla.setNumCampos(conj.getCount());
										
				do
				{
					// Añadir campo a la tabla
					tabla.add(conj.getString(conj.getColumnIndex("name")));
				}while(conj.moveToNext());

				conj.close();
			}
		}
		else
		{
			// La Tabla no existe creamos la tabla 
			tabla = new Tabla(true);
		}		
		return tabla;
	}
	
	
	
}
