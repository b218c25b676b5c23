package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.Variant;

/**
 * Stand-in for the OPC UA stack's CallMethodResult: the outputs of one method call.
 */
public class CallMethodResult {

	private final Variant[] outputArguments;

	public CallMethodResult(Variant[] outputArguments) {
		this.outputArguments = outputArguments;
	}

	public Variant[] getOutputArguments() {
		return outputArguments;
	}
}
