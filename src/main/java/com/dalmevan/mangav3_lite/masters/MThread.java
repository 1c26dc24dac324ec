package com.dalmevan.mangav3_lite.masters;

/**
 * Un thread con datos (en forma de objeto o lista de objetos). Esto permite emplearlo para obtener datos.
 */
public class MThread extends Thread
{ 
   protected Object data;
   
   public MThread(Object data)
  {
	  super();
	  this.data=data; 
  }
   		

   /**
    * Only this constructor lowers priority to the minimum. The data constructor keeps the default
    * priority.
    */
   public MThread()
   {
	   data=null;
	   setPriority(Thread.MIN_PRIORITY);
   }
   
   
 
}
