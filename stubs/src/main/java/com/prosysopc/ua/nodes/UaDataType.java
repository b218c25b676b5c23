package com.prosysopc.ua.nodes;

import org.opcfoundation.ua.builtintypes.NodeId;

/**
 * Stand-in for the OPC UA client SDK's UaDataType: a data type node. The stand-ins know the
 * built-in types only, none derived from another, so a type inherits from itself alone.
 */
public class UaDataType extends UaType {

	public UaDataType(NodeId nodeId, String name) {
		super(nodeId, name);
	}

	public boolean inheritsFrom(NodeId dataTypeId) {
		return getNodeId().equals(dataTypeId);
	}
}
