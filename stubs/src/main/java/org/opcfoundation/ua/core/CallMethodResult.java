package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.Variant;

/**
 * Stand-in for the OPC UA stack's CallMethodResult: the status and outputs of one method call.
 */
public class CallMethodResult {

	private final StatusCode statusCode;

	private final Variant[] outputArguments;

	public CallMethodResult(StatusCode statusCode, Variant[] outputArguments) {
		this.statusCode = statusCode;
		this.outputArguments = outputArguments;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public Variant[] getOutputArguments() {
		return outputArguments;
	}
}
