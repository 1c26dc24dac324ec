/*
 * Contract for a provider that exposes a DefaultDataContextClass and registers listeners for its
 * assign and update events.
 */
package com.jalnenor;

public interface IBindingContentProvider {
	
	public interface DataContextChange
	{
		void onAsign(String id);

		void onUpdate(String id, String valor); 
	}
	
	void addOnDataContextChange(DataContextChange listener);
	void removeOnDataContextChange(DataContextChange listener);
	
	DefaultDataContextClass getDefaultDataContext();
}
