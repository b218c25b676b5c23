package org.opcfoundation.ua.common;

import org.opcfoundation.ua.builtintypes.ExpandedNodeId;
import org.opcfoundation.ua.builtintypes.NodeId;

/**
 * Stand-in for the OPC UA stack's NamespaceTable. The stand-ins keep no namespace URIs, so it
 * expands a NodeId by wrapping it.
 */
public class NamespaceTable {

	public ExpandedNodeId toExpandedNodeId(NodeId nodeId) {
		return new ExpandedNodeId(nodeId);
	}

	public NodeId toNodeId(ExpandedNodeId expandedNodeId) {
		return expandedNodeId.getNodeId();
	}
}
