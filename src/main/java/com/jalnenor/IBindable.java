package com.jalnenor;

/**
 * Package-private: only types in com.jalnenor can use or implement it.
 */
interface IBindable
{
    String getBindingContext();
}
