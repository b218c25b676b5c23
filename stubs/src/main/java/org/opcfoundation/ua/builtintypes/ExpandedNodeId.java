package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's ExpandedNodeId. The stand-ins keep no namespace URIs, so it
 * carries the NodeId that it expands.
 */
public final class ExpandedNodeId {

	private final NodeId nodeId;

	public ExpandedNodeId(NodeId nodeId) {
		this.nodeId = nodeId;
	}

	public NodeId getNodeId() {
		return nodeId;
	}

	@Override
	public String toString() {
		return nodeId.toString();
	}
}
