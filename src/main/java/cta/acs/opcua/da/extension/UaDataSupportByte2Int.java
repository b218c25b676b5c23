/*
 * Presents a byte OPC UA node as integers. A read widens the Byte to an Integer, and a write
 * narrows an Integer back to a Byte. Null passes through unchanged; any other type, including Long
 * or Short, becomes an ACS exception.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

/**
 * Ua support using an mapping: Byte -> Integer.
 * 
 * 
 */
public class UaDataSupportByte2Int extends UaDataSupport {
	public UaDataSupportByte2Int(final String serverURI, final String nodeIdRef)
			throws IllegalArgumentException {
		super(serverURI, nodeIdRef);
	}

	@Override
	public Integer get(CompletionHolder completionHolder)
			throws AcsJException {
		Object value = super.get(completionHolder);
		if (value == null) {
			return null;
		}

		if (value instanceof Byte) {
			// The sign is kept, so a stored byte of -1 reads back as -1, not 255.
			return new Integer(((Byte) value).intValue());
		} else {
			throw generateDefaultAcsException("Get failed: unexpected type "
					+ value.getClass(), completionHolder);
		}
	}

	@Override
	public void set(Object value, CompletionHolder completionHolder)
			throws AcsJException {
		if (value != null) {
			// Writes accept only an Integer, as get returns, which is narrowed to Byte.
			if (value instanceof Integer) {
				// byteValue keeps only the low eight bits with no range check, so 200 is written
				// as -56 and 256 as 0.
				super.set(new Byte(((Integer) value).byteValue()), completionHolder);
			} else {
				throw generateDefaultAcsException("Set <" + value
						+ "> failed: unexpected type " + value.getClass(),
						completionHolder);
			}
		} else {
			super.set(null, completionHolder);
		}
	};
}
