package com.moe.pushlibrary.exceptions;

/**
 * Thrown when a call to the server does not get a successful answer.
 */
public class APIFailedException extends Exception {
	/**
	 * sendInteractionReport throws this on an I/O failure. Callers can then tell a network failure
	 * from a rejected report, which returns false.
	 */
	public APIFailedException(String message) {
		super(message);
	}
}
