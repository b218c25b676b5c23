package org.opcfoundation.ua.common;

import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/**
 * Stand-in for the OPC UA stack's ServiceResultException: a service that ended with a bad status.
 */
public class ServiceResultException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode statusCode;

	public ServiceResultException(UnsignedInteger statusCode, String message) {
		super(new StatusCode(statusCode) + (message == null ? "" : ": " + message));
		this.statusCode = new StatusCode(statusCode);
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
