package com.dalmevan.mangav3_lite.masters.database;

/**
 * Abstraclase para escuchar eventos 
 */
public abstract class MiClaseEventListener implements MiEventoListener{

	/**
	 * Este abstracto se ejecutara cuando se active el evento definido desde fuera
	 */
	public abstract void capturarMiEvento(MiEvento miEvento); 
}
