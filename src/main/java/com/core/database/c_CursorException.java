package com.core.database;

/**
 * Thrown by c_Cursor when a column is not in the result.
 */
public class c_CursorException extends Exception {

	private static final long serialVersionUID = 1L;

	public c_CursorException(String msg) {
		super(msg);
	}
}
