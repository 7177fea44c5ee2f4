/*
 * Declares a single no-argument refresh method for implementers to provide.
 */
package com.veltavo.android.model;

public interface Refreshable {
	public void refresh();
}
