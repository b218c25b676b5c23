package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/**
 * Stand-in for the OPC UA stack's ElementOperand: the result of another element of the same
 * content filter, by index.
 */
public class ElementOperand extends FilterOperand {

	private final UnsignedInteger index;

	public ElementOperand(UnsignedInteger index) {
		this.index = index;
	}

	public UnsignedInteger getIndex() {
		return index;
	}
}
