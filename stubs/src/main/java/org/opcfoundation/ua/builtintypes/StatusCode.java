package org.opcfoundation.ua.builtintypes;

import org.opcfoundation.ua.core.StatusCodes;
import org.opcfoundation.ua.utils.StackUtils;

/**
 * Stand-in for the OPC UA stack's StatusCode: a 32-bit OPC UA status, its top two bits the
 * severity (good, uncertain, bad), bits 16-27 the sub code and bits 10-11 the info type.
 */
public final class StatusCode {

	public static final StatusCode GOOD = new StatusCode(StatusCodes.Good);

	private final UnsignedInteger value;

	public StatusCode(UnsignedInteger value) {
		this.value = value;
	}

	public UnsignedInteger getValue() {
		return value;
	}

	public boolean isGood() {
		return (value.longValue() & 0xC0000000L) == 0;
	}

	public boolean isNotBad() {
		return (value.longValue() & 0x80000000L) == 0;
	}

	public int getInfotype() {
		return (int) (value.longValue() >> 10) & 0x3;
	}

	public int getSubcode() {
		return (int) (value.longValue() >> 16) & 0xFFF;
	}

	public String getDescription() {
		return StackUtils.constantName(StatusCodes.class, value);
	}

	/**
	 * Compares severity and sub code, not the info bits.
	 */
	public boolean isStatusCode(UnsignedInteger code) {
		return (value.longValue() & 0xFFFF0000L) == (code.longValue() & 0xFFFF0000L);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StatusCode && ((StatusCode) obj).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return getDescription() + String.format(" (0x%08X)", value.longValue());
	}
}
