/*
 * Maps a boolean node to integers with the same code as UaDataSupportBool2Int. A read gives 1 for
 * true and 0 for false, a write accepts any Number and sends true for non-zero, and null passes
 * through unchanged.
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
@Deprecated
public class UaDataSupportBoolean extends UaDataSupport {

	public UaDataSupportBoolean(final String serverURI, final String nodeIdRef)
			throws IllegalArgumentException {
		super(serverURI, nodeIdRef);
	}

	@Override
	public Integer get(CompletionHolder completionHolder) throws AcsJException {
		Object value = super.get(completionHolder);
		if (value == null) {
			return null;
		}

		// A read of any other type, such as an Integer from a node of a different type, is
		// reported as an error and not converted.
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		} else {
			throw generateDefaultAcsException("Get failed: unexpected type " + value.getClass(),
					completionHolder);
		}
	}

	@Override
	public void set(Object value, CompletionHolder completionHolder) throws AcsJException {
		if (value != null) {
			if (value instanceof Number) {
				// Truncation comes before the test, so 0.9 writes false.
				super.set(((Number) value).intValue() != 0, completionHolder);
			} else {
				throw generateDefaultAcsException("Set <" + value + "> failed: unexpected type "
						+ value.getClass(), completionHolder);
			}
		} else {
			super.set(null, completionHolder);
		}
	};

}
