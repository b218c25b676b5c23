package com.prosysopc.ua.nodes;

import org.opcfoundation.ua.builtintypes.NodeId;

/**
 * Stand-in for the OPC UA client SDK's UaType: a type node.
 */
public class UaType extends UaNode {

	public UaType(NodeId nodeId, String name) {
		super(nodeId, name);
	}
}
