/*
 * IOUtils throws it with the request URL as its message.
 */
package com.evrerio.adon.android.exception;

/**
 * Thrown when the ad server answers 503 Service Unavailable.
 */
public class ServiceUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceUnavailableException(String message) {
		super(message);
	}
}
