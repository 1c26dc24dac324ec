/*
 * Unchecked exception that, when constructed, logs its message at error level, tagged with this
 * class's package name.
 */
package com.elvatec;

import android.util.Log;

public class AndroidAutowireException extends RuntimeException {

	private static final long serialVersionUID = 7445208526652970323L;

	public AndroidAutowireException(final String msg) {
        super(msg);
        Log.e(getClass().getPackage().getName(), msg);
	}
}
