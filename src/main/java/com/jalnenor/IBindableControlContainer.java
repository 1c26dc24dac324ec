/*
 * Package-private bindable that also exposes the list of its binding items.
 */
package com.jalnenor;

import java.util.ArrayList;

interface IBindableControlContainer extends IBindable
{
    ArrayList<IBindingItem> getBindingItems();
}
