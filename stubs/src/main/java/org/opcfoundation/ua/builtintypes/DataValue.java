package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's DataValue: a value with its status and timestamps. Timestamps
 * are kept in milliseconds, so the picoseconds are 0.
 */
public final class DataValue {

	private static final UnsignedShort NO_PICOSECONDS = UnsignedShort.valueOf(0);

	private final Variant value;

	private final StatusCode statusCode;

	private final DateTime sourceTimestamp;

	private final DateTime serverTimestamp;

	public DataValue(Variant value, StatusCode statusCode, DateTime sourceTimestamp, DateTime serverTimestamp) {
		this.value = value;
		this.statusCode = statusCode;
		this.sourceTimestamp = sourceTimestamp;
		this.serverTimestamp = serverTimestamp;
	}

	public Variant getValue() {
		return value;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public boolean isNull() {
		return value == null || value.getValue() == null;
	}

	public DateTime getSourceTimestamp() {
		return sourceTimestamp;
	}

	public DateTime getServerTimestamp() {
		return serverTimestamp;
	}

	public UnsignedShort getSourcePicoseconds() {
		return NO_PICOSECONDS;
	}

	public UnsignedShort getServerPicoseconds() {
		return NO_PICOSECONDS;
	}
}
