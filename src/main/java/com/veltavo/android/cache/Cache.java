/*
 * Declares saving a cache through a Context and reloading it, where reloading may throw
 * CacheException.
 */
package com.veltavo.android.cache;

import android.content.Context;

public interface Cache {
	public void flush(Context context);
	public void restore(Context context) throws CacheException;
}
