package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's UnsignedByte: an OPC UA UInt8 value.
 */
public final class UnsignedByte extends UnsignedNumber {

	private static final long serialVersionUID = 1L;

	public UnsignedByte(int value) {
		super(value, 255);
	}
}
