package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.NodeId;

/**
 * Stand-in for the OPC UA stack's Argument: a method argument, by its data type.
 */
public class Argument {

	private final NodeId dataType;

	public Argument(NodeId dataType) {
		this.dataType = dataType;
	}

	public NodeId getDataType() {
		return dataType;
	}
}
