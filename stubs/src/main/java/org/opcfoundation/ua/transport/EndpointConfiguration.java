package org.opcfoundation.ua.transport;

import java.lang.reflect.Array;

import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.core.StatusCodes;

/**
 * Stand-in for the OPC UA stack's EndpointConfiguration: the limits on what a client receives and
 * the operation timeout. A null or non-positive limit means none.
 */
public class EndpointConfiguration {

	private Integer maxArrayLength;

	private Integer maxStringLength;

	private Integer maxByteStringLength;

	private Integer maxMessageSize;

	private Integer maxBufferSize;

	private Integer operationTimeout;

	public void setMaxArrayLength(Integer maxArrayLength) {
		this.maxArrayLength = maxArrayLength;
	}

	public void setMaxStringLength(Integer maxStringLength) {
		this.maxStringLength = maxStringLength;
	}

	public void setMaxByteStringLength(Integer maxByteStringLength) {
		this.maxByteStringLength = maxByteStringLength;
	}

	public void setMaxMessageSize(Integer maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}

	public void setMaxBufferSize(Integer maxBufferSize) {
		this.maxBufferSize = maxBufferSize;
	}

	public Integer getOperationTimeout() {
		return operationTimeout;
	}

	public void setOperationTimeout(Integer operationTimeout) {
		this.operationTimeout = operationTimeout;
	}

	/**
	 * Checks the values of a received message against the limits, as the decoder does. Sizes are
	 * counted plainly: a byte for each character or byte, eight for any other value.
	 */
	public void checkReceived(Object... values) throws ServiceResultException {
		long size = 0;
		for (Object value : values)
			size += sizeOf(value);
		if (exceeds(size, maxMessageSize) || exceeds(size, maxBufferSize))
			throw new ServiceResultException(StatusCodes.Bad_EncodingLimitsExceeded, "message size " + size);
	}

	private long sizeOf(Object value) throws ServiceResultException {
		if (value == null)
			return 0;
		if (value instanceof String)
			return length(((String) value).length(), maxStringLength, "string");
		if (value instanceof byte[])
			return length(((byte[]) value).length, maxByteStringLength, "byte string");
		if (!value.getClass().isArray())
			return 8;
		long size = 0;
		int length = length(Array.getLength(value), maxArrayLength, "array");
		for (int i = 0; i < length; i++)
			size += sizeOf(Array.get(value, i));
		return size;
	}

	private static int length(int length, Integer max, String what) throws ServiceResultException {
		if (exceeds(length, max))
			throw new ServiceResultException(StatusCodes.Bad_EncodingLimitsExceeded, what + " length " + length + " > " + max);
		return length;
	}

	private static boolean exceeds(long size, Integer max) {
		return max != null && max > 0 && size > max;
	}
}
