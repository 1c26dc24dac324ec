/*
 * Produces placeholder news items for a grid that loads them in pages, with each item's type
 * setting how many columns and rows its cell spans. getNews runs getNewsAsynk's task on a
 * one-thread pool and waits for it. News hands that result to the incremental loader in pages of
 * 40. The view and data-source binding methods do nothing beyond returning 0 or null.
 */
package com.dalmevan.mangav3_lite.masters;

import android.view.View;

import com.jalnenor.IObjetcListBinding;
import com.jalnenor.ISupportIncrementalLoading;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class CoreNews implements IObjetcListBinding
{
	public int mangaid=-1;
	public int source=-1;
	public String fecha="";
	public String hora="";
	public Tipo tipo=Tipo.SIMPLE;
	public String imagen="";
	public String imagenAmpliada="";
	public String texto="";

	
		@Override
		public int getAssociatedView() 
		{
			// Every type, including FASHION, maps to view 0.
			switch(tipo)
			{
				default:
							return 0;
			}
		}

		@Override
		public int getColSpan()
		{
			// IMPORTANTE takes a 2×1 cell, SUPERIMPORTANTE a 2×2 cell, and SIMPLE and FASHION a
			// 1×1 cell.
			switch(tipo)
			{
				case IMPORTANTE:return 2;
				case SUPERIMPORTANTE: return 2; 
				default: return 1;
			}
		}

		@Override
		public int getRowSpan() 
		{
			switch(tipo)
			{
				case IMPORTANTE:return 1;
				case SUPERIMPORTANTE: return 2; 
				default: return 1;
			}
		}
		
		
		public static enum Tipo
		{
			/**
			 * getValue returns the number given here, from 1 to 4 in declaration order.
			 */
			SIMPLE(1),IMPORTANTE(2),SUPERIMPORTANTE(3), FASHION(4);
			int tipo=-1;
			private Tipo(int tipo)
			{
				this.tipo=tipo;
			}
			
			public int getValue()
			{
				return tipo;
			}
		}

		
		/**
		 * Blocks the caller until the task ends. Each call creates its own one-thread pool, shut down
		 * once the task is handed to it. The result is null when from is 80 or more, or when the
		 * task fails.
		 */
		public static ArrayList<CoreNews> getNews(final int from, final int to)
		{
			ArrayList<CoreNews> salida=null;
			
	        try
			{
	        	ExecutorService executor = Executors.newFixedThreadPool(1);
	        	FutureTask<ArrayList<CoreNews>> futureTask = getNewsAsynk(from, to);
                executor.execute(futureTask);
                executor.shutdown();
                salida=futureTask.get();
			}
	        catch (Exception ex) 
			{
	        	ex.printStackTrace();
			}
	        
			return salida;

		}
		
		public static  FutureTask<ArrayList<CoreNews>> getNewsAsynk(final int from, final int to)
		{
			// from is used only as a cutoff: the loop always builds to items numbered from 0.
			Callable<ArrayList<CoreNews>> c=new Callable<ArrayList<CoreNews>>() 
			{
				Integer f=from;
				Integer t=to;
				@Override
				public ArrayList<CoreNews> call() throws Exception
				{
					try {
						ArrayList<CoreNews> result=new ArrayList<CoreNews>();
						
						
						// Returning null past this point lets the paged loader see an end of data
						// once from reaches 80.
						if(f>=80)
							result=null;
						else for (int i=0;i<t;i++)
						{
							CoreNews noticia=new CoreNews();
							noticia.tipo=Tipo.SIMPLE;
							noticia.imagen="R.drawable.ic_launcher2";
							
							// The tests run in order, so i=30 becomes FASHION and not
							// SUPERIMPORTANTE. With to=40, items 0, 10, 20 and 30 are FASHION, 15
							// is SUPERIMPORTANTE and the rest stay SIMPLE.
							if (i%10==0)
							{
								noticia.tipo=Tipo.FASHION;
								
								
							}
							else if (i%10==0)
								noticia.tipo=Tipo.IMPORTANTE;
							else if (i%15==0)
								noticia.tipo=Tipo.SUPERIMPORTANTE;
							noticia.texto="Esto es un texto de " +i;
							result.add(noticia);
						}
						return result;
						
						
					} catch (Exception e) {
						e.printStackTrace();
						
					}
					return null;
				}
			};
			
		return new FutureTask<ArrayList<CoreNews>>(c);
				
		}
		
		public static class News extends ArrayList<CoreNews> implements ISupportIncrementalLoading
		{
			/**
			 * This is the page size passed as to, so each page from below 80 holds 40 items.
			 */
			static final int TO=40;
			
			@Override
			public ArrayList<?> LoadMoreItemsAsync(int from)
			{
				ArrayList<CoreNews> result=new ArrayList<CoreNews>();
				try {
					// A null from getNews replaces the empty list, so the loader gets null and not
					// an empty page.
					result=CoreNews.getNews(from, TO);
					
				} catch (Exception e) {
				}
				return result;
			}
		}






		@Override
		public void startShowing(int _internalVisibility, View _view)
		{

		}

		@Override
		public Object getAssociatedDataSourceObject(int position, View bindingContext)
		{

			return null;
		}



}
