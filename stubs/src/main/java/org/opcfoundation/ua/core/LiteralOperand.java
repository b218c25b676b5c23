package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.Variant;

/**
 * Stand-in for the OPC UA stack's LiteralOperand: a constant value.
 */
public class LiteralOperand extends FilterOperand {

	private final Variant value;

	public LiteralOperand(Variant value) {
		this.value = value;
	}

	public Variant getValue() {
		return value;
	}
}
