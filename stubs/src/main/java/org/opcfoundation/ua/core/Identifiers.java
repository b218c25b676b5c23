package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.NodeId;

/**
 * Stand-in for the OPC UA stack's Identifiers: the standard node ids of the built-in data types
 * and event types that the stand-ins know.
 */
public final class Identifiers {

	public static final NodeId Boolean = new NodeId(0, 1);
	public static final NodeId SByte = new NodeId(0, 2);
	public static final NodeId Byte = new NodeId(0, 3);
	public static final NodeId Int16 = new NodeId(0, 4);
	public static final NodeId UInt16 = new NodeId(0, 5);
	public static final NodeId Int32 = new NodeId(0, 6);
	public static final NodeId UInt32 = new NodeId(0, 7);
	public static final NodeId Int64 = new NodeId(0, 8);
	public static final NodeId UInt64 = new NodeId(0, 9);
	public static final NodeId Float = new NodeId(0, 10);
	public static final NodeId Double = new NodeId(0, 11);
	public static final NodeId String = new NodeId(0, 12);
	public static final NodeId ByteString = new NodeId(0, 15);
	public static final NodeId BaseEventType = new NodeId(0, 2041);
	public static final NodeId GeneralModelChangeEventType = new NodeId(0, 2133);

	private Identifiers() {
	}
}
