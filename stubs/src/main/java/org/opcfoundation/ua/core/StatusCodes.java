/*
 * Defines only eleven status codes, unlike the stack's class, which defines them all, so
 * StatusCode.getDescription names any other code by its number.
 */
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/**
 * Stand-in for the OPC UA stack's StatusCodes: the OPC UA status codes that the stand-ins give.
 */
public final class StatusCodes {

	public static final UnsignedInteger Good = UnsignedInteger.valueOf(0x00000000L);
	public static final UnsignedInteger Bad_InternalError = UnsignedInteger.valueOf(0x80020000L);
	public static final UnsignedInteger Bad_EncodingLimitsExceeded = UnsignedInteger.valueOf(0x80080000L);
	public static final UnsignedInteger Bad_Timeout = UnsignedInteger.valueOf(0x800A0000L);
	public static final UnsignedInteger Bad_Shutdown = UnsignedInteger.valueOf(0x800C0000L);
	public static final UnsignedInteger Bad_ServerNotConnected = UnsignedInteger.valueOf(0x800D0000L);
	public static final UnsignedInteger Bad_NodeIdUnknown = UnsignedInteger.valueOf(0x80340000L);
	public static final UnsignedInteger Bad_TypeMismatch = UnsignedInteger.valueOf(0x80740000L);
	public static final UnsignedInteger Bad_MethodInvalid = UnsignedInteger.valueOf(0x80750000L);
	public static final UnsignedInteger Bad_ArgumentsMissing = UnsignedInteger.valueOf(0x80760000L);
	public static final UnsignedInteger Bad_TooManyArguments = UnsignedInteger.valueOf(0x80E50000L);

	private StatusCodes() {
	}
}
