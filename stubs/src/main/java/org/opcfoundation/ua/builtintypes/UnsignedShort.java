package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's UnsignedShort: an OPC UA UInt16 value.
 */
public final class UnsignedShort extends UnsignedNumber {

	private static final long serialVersionUID = 1L;

	public UnsignedShort(int value) {
		super(value, 65535);
	}

	public static UnsignedShort valueOf(int value) {
		return new UnsignedShort(value);
	}

	public int getValue() {
		return (int) value;
	}
}
