package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.ServiceResponse;

/**
 * Stand-in for the OPC UA stack's CallResponse: the results of a call request, one per method.
 */
public class CallResponse extends ServiceResponse {

	private final CallMethodResult[] results;

	public CallResponse(CallMethodResult[] results) {
		this.results = results;
	}

	public CallMethodResult[] getResults() {
		return results;
	}
}
