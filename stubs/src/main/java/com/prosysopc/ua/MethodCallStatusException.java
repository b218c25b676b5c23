package com.prosysopc.ua;

import org.opcfoundation.ua.builtintypes.StatusCode;

/**
 * Stand-in for the OPC UA client SDK's MethodCallStatusException: a method call whose result
 * status is bad.
 */
public class MethodCallStatusException extends StatusException {

	private static final long serialVersionUID = 1L;

	public MethodCallStatusException(StatusCode statusCode) {
		super(statusCode);
	}
}
