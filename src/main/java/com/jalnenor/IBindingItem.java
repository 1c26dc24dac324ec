package com.jalnenor;

/**
 * Package-private contract for an item that takes a binding context and updates its bindings from
 * data or from an id.
 */
interface IBindingItem {
	void setBindingContext(String context, Object data);
	Object UpdateBinding(Object data, String bind);
	Object UpdateBinding(String id, String bind);
}
