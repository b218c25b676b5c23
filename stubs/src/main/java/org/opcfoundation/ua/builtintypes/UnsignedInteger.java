package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's UnsignedInteger: an OPC UA UInt32 value.
 */
public final class UnsignedInteger extends UnsignedNumber {

	private static final long serialVersionUID = 1L;

	public UnsignedInteger(long value) {
		super(value, 4294967295L);
	}

	public static UnsignedInteger valueOf(long value) {
		return new UnsignedInteger(value);
	}
}
