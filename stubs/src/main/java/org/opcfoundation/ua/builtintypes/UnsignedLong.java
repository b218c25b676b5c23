package org.opcfoundation.ua.builtintypes;

import java.math.BigInteger;

/**
 * Stand-in for the OPC UA stack's UnsignedLong: an OPC UA UInt64 value, held in the bits of a
 * long.
 */
public final class UnsignedLong extends UnsignedNumber {

	private static final long serialVersionUID = 1L;

	private static final BigInteger RANGE = BigInteger.ONE.shiftLeft(64);

	public UnsignedLong(long value) {
		super(value, Long.MAX_VALUE);
	}

	public UnsignedLong(BigInteger value) {
		super(bits(value));
	}

	private static long bits(BigInteger value) {
		if (value.signum() < 0 || value.bitLength() > 64)
			throw new IllegalArgumentException(value + " is out of range [0, " + RANGE + ")");
		return value.longValue();
	}

	public BigInteger bigIntegerValue() {
		BigInteger b = BigInteger.valueOf(value);
		return b.signum() < 0 ? b.add(RANGE) : b;
	}

	@Override
	public String toString() {
		return bigIntegerValue().toString();
	}
}
