package com.prosysopc.ua.nodes;

import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.QualifiedName;

/**
 * Stand-in for the OPC UA client SDK's UaNode: a node of the server's address space, as the
 * client sees it.
 */
public class UaNode {

	private final NodeId nodeId;

	private final String name;

	public UaNode(NodeId nodeId, String name) {
		this.nodeId = nodeId;
		this.name = name;
	}

	public NodeId getNodeId() {
		return nodeId;
	}

	public QualifiedName getBrowseName() {
		return new QualifiedName(nodeId.getNamespaceIndex(), name);
	}

	public LocalizedText getDisplayName() {
		return LocalizedText.english(name);
	}

	@Override
	public String toString() {
		return name + " (" + nodeId + ")";
	}
}
