package com.veltavo.android.cache;

/**
 * A cache could not be restored from storage.
 */
public class CacheException extends Exception {

	public CacheException(String message, Throwable cause) {
		super(message, cause);
	}
}
