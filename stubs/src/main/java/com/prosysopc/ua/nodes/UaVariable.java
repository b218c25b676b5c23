package com.prosysopc.ua.nodes;

import org.opcfoundation.ua.builtintypes.NodeId;

/**
 * Stand-in for the OPC UA client SDK's UaVariable: a variable node with its data type id and,
 * once loaded, its data type.
 */
public class UaVariable extends UaNode {

	private final NodeId dataTypeId;

	private UaType dataType;

	public UaVariable(NodeId nodeId, String name, NodeId dataTypeId) {
		super(nodeId, name);
		this.dataTypeId = dataTypeId;
	}

	public NodeId getDataTypeId() {
		return dataTypeId;
	}

	public UaType getDataType() {
		return dataType;
	}

	public void setDataType(UaType dataType) {
		this.dataType = dataType;
	}
}
