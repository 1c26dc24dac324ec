package com.core.database;

/**
 * An object that a DataRow can write back to its store.
 */
public interface iBindable {
	boolean Insert();
	boolean Update();
	boolean Delete();
}
