package com.dalmevan.mangav3_lite.masters;

import android.os.Bundle;
import android.view.ViewGroup;

import com.elvatec.BaseAutowireDialogFragment;

public abstract class MFragment extends BaseAutowireDialogFragment 
{
	/**
	 * Al inicializar el framework para los fragments.
	 */
	@Override
	protected void postCreate(Bundle savedInstanceState, ViewGroup view)
	{
		
	}
	
	/**
	 * A la hora de actualizar la lista desde el menu.
	 */
	public abstract void UpdateList();

	
	/**
	 * Permite al fragment gestionar la pulsación de atrás; por defecto no la gestiona.
	 */
	public boolean onBackPressed()
	{
		return false;
	}
}
