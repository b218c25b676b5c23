/*
 * Adapts a boolean OPC UA node to integer values. get turns the Boolean read by the parent into 1
 * or 0, and set turns any Number into a Boolean by comparing it with zero. Null passes through in
 * both directions, and any other type becomes an ACS exception.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

/**
 * Ua support using an mapping: Boolean -> Integer.
 * 
 * 
 */
public class UaDataSupportBool2Int extends UaDataSupport {
	public UaDataSupportBool2Int(final String serverURI, final String nodeIdRef)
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

		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		} else {
			throw generateDefaultAcsException("Get failed: unexpected type "
					+ value.getClass(), completionHolder);
		}
	}

	@Override
	public void set(Object value, CompletionHolder completionHolder)
			throws AcsJException {
		if (value != null) {
			if (value instanceof Number) {
				// intValue truncates first, so 2 or -1 write true, while 0.4 becomes 0 and writes
				// false.
				super.set(((Number) value).intValue() != 0, completionHolder);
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
