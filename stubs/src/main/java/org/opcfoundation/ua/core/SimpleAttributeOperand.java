package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.QualifiedName;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/**
 * Stand-in for the OPC UA stack's SimpleAttributeOperand: an attribute of an event field, found
 * by its browse path. The stand-in server knows the fields of every event, so the type definition
 * and index range are not kept.
 */
public class SimpleAttributeOperand extends FilterOperand {

	private final QualifiedName[] browsePath;

	private final UnsignedInteger attributeId;

	public SimpleAttributeOperand(NodeId typeDefinitionId, QualifiedName[] browsePath, UnsignedInteger attributeId,
			String indexRange) {
		this.browsePath = browsePath;
		this.attributeId = attributeId;
	}

	public QualifiedName[] getBrowsePath() {
		return browsePath;
	}

	public UnsignedInteger getAttributeId() {
		return attributeId;
	}
}
