package com.dalmevan.mangav3_lite.masters.database;

import java.util.EventListener;

/** 
 * Interface adicional para escuchar eventos
 */

interface MiEventoListener extends EventListener 
{
    /**
     * Este metodo sera implementando por clases que necesiten pepararse para escuchar eventos
     * del objeto que lo controle
     * @param miEvento Evento que lanza el objeto
     */
    public void capturarMiEvento(MiEvento miEvento);
}
