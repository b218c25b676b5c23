package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/**
 * Stand-in for the OPC UA stack's Attributes: the ids of the node attributes in use.
 */
public final class Attributes {

	public static final UnsignedInteger NodeId = UnsignedInteger.valueOf(1);
	public static final UnsignedInteger EventNotifier = UnsignedInteger.valueOf(12);
	public static final UnsignedInteger Value = UnsignedInteger.valueOf(13);

	private Attributes() {
	}
}
