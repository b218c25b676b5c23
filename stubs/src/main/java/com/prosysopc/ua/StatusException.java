package com.prosysopc.ua;

import org.opcfoundation.ua.builtintypes.StatusCode;

/**
 * Stand-in for the OPC UA client SDK's StatusException: an operation that the server answered
 * with a bad status.
 */
public class StatusException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode statusCode;

	public StatusException(StatusCode statusCode) {
		super(String.valueOf(statusCode));
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
