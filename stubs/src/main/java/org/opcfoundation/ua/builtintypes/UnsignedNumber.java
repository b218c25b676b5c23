package org.opcfoundation.ua.builtintypes;

/**
 * Part of the OPC UA stack stand-in: the shared body of the unsigned integer types, which hold
 * their value in a long.
 */
abstract class UnsignedNumber extends Number {

	private static final long serialVersionUID = 1L;

	final long value;

	UnsignedNumber(long value, long max) {
		this(value);
		if (value < 0 || value > max)
			throw new IllegalArgumentException(value + " is out of range [0, " + max + "]");
	}

	UnsignedNumber(long bits) {
		this.value = bits;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((UnsignedNumber) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
