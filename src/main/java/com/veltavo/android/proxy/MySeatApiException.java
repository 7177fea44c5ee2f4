package com.veltavo.android.proxy;

import java.io.IOException;

/**
 * Raised by the API client for exceptions or unsuccessful HTTP status codes.
 * The status code can be checked via getStatusCode() to get some idea of
 * what went wrong with the request.
 */
public class MySeatApiException extends Exception {

	private static final long serialVersionUID = 3L;
	
	// defaults to zero when the status is unknown
	private int statusCode = 0;
	
	public MySeatApiException() {
		super();
	}

	/**
	 * Only this constructor sets the status; all others leave it at zero.
	 */
	public MySeatApiException(int status, String message) {
		super(message);
		statusCode = status;
	}

	public MySeatApiException(Exception e) {
		super(e);
	}

	public MySeatApiException(String message) {
		super(message);
	}

	public MySeatApiException(String message, Throwable exception) {
		super(message, exception);
	}

	/**
	 * Contains the HTTP status code returned by the server, or zero if the status is unknown.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * A cause that is an IOException means the request never completed, so the title reads as a
	 * connectivity problem rather than a generic error.
	 */
	public String getTitle() {
		if (getCause() instanceof IOException) {
			return "Cannot contact server";
		} else {
			return "Error";
		}
	}
}
