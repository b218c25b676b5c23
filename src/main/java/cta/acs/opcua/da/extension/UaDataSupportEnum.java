/*
 * Exposes an integer OPC UA node as an IDL enum. get converts the numeric read through fromInt,
 * and set writes the integer that toInt returns. Any failure, such as a non-Number read or an
 * unknown code, becomes an ACS exception.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import org.omg.CORBA.portable.IDLEntity;

public class UaDataSupportEnum extends AbstractDataSupportEnum {

	public UaDataSupportEnum(final Class<? extends IDLEntity> clazz, final String serverURI, final String nodeIdRef)
			throws IllegalArgumentException {
		super(clazz, serverURI, nodeIdRef);
	}

	@Override
	public Object get(CompletionHolder completionHolder) throws AcsJException {
		Object value = super.get(completionHolder);
		try {
			// intValue truncates, so a Long or Double read is narrowed before the lookup.
			return value == null ? value : fromInt(((Number) value).intValue());
		} catch (Exception e) {
			throw generateDefaultAcsException("Get failed: " + e.getMessage(),
					completionHolder);
		}
	}

	@Override
	public void set(Object instance, CompletionHolder completionHolder)
			throws AcsJException {
		try {
			// A null instance also fails inside toInt and is reported the same way.
			super.set(toInt(instance), completionHolder);
		} catch (Exception e) {
			throw generateDefaultAcsException("Set <" + instance
					+ "> failed: " + e.getMessage(), completionHolder);
		}
	}

}
