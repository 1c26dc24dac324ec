package com.dalmevan.mangav3_lite.masters.database;

import java.util.EventObject;

/**
 * -----------------------------------------------------------
 * --- Crear Evento Para enviar informacion entre threads ---
 * -----------------------------------------------------------
 */

public class MiEvento extends EventObject{
	private static final long serialVersionUID = -7637812422724711674L;
	String id; 
	String adicional = "";
	Acciones accion = null;   
	
	// Este enum controla la informacion que se envia a traves del Evento
    public static enum Acciones			{INICIADO_PROCESO,
										 FINALIZADO_PROESO_OK,
    								     FINALIZADO_PROESO_NO,
    					     	     	 RECIVIENDO_FICHERO,
    						    		 ENVIANDO_FICHERO,
    							   		 ENVIAR_FICHERO,
    							   		 FICHERO_RECIBIDO,
    							   		 FICHERO_ENVIADO,
    							   		 ARCHIVO_GENERADO,
    							   		 ACCION,
    							   		 GENERANDO_FICHERO,
    							   		 GENERAR_FICHERO, 
    							   		 /**
    							   		  * With PORCENTAJE, adicional carries the percentage as
    							   		  * text, for example "25.0", and "100" when processing
    							   		  * ends.
    							   		  */
    							   		 PORCENTAJE, 
    							   		 MESSAGEBOX, 
    							   		 MENSAGE,
    						};
	/**
	 * @param origen    Puede ser el puntero al objeto que lanza el evento
	 * @param ID        Id del evento                  
	 * @param accion	Accion del enum que tiene que controlar el evento
	 * @param adicional String con informacion 
	 */
    public MiEvento(Object origen, String ID,Acciones accion, String adicional)
	{
		// EventObject rejects a null source with IllegalArgumentException, so origen must not be
		// null.
		super(origen);	
		this.id 		= ID;
		// The constructor always overwrites this field, so a null argument replaces the ""
		// default.
		this.adicional 	= adicional;			// Enviar todo lo que quieras como String
		this.accion 	= accion;				// Acciones tipo enum
	}
	
	public String getEventoID(){return id;}
	public String getAdicional(){return adicional;}
	public Acciones getAccion(){return accion;}
}
