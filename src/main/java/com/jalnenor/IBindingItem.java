package com.jalnenor;

/**
 * Package-private: the two UpdateBinding overloads differ only in the type of their first
 * parameter.
 */
interface IBindingItem {
	void setBindingContext(String valor, Object objeto);
	Object UpdateBinding(Object object, String valor);
	Object UpdateBinding(String valor, String sender);
}
