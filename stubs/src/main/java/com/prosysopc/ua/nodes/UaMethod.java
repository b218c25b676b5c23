package com.prosysopc.ua.nodes;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.core.Argument;

/**
 * Stand-in for the OPC UA client SDK's UaMethod: a method node with its input arguments.
 */
public class UaMethod extends UaNode {

	private final Argument[] inputArguments;

	public UaMethod(NodeId nodeId, String name, Argument[] inputArguments) {
		super(nodeId, name);
		this.inputArguments = inputArguments;
	}

	public Argument[] getInputArguments() throws MethodArgumentException {
		return inputArguments;
	}
}
