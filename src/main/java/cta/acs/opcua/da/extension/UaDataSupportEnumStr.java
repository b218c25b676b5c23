package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.IDLEntity;

/**
 * Enum support with a string (IDLEntity.toString) -> enum mapping.
 * 
 * 
 */
public class UaDataSupportEnumStr extends AbstractDataSupportEnum {

	private final Map<String, Integer> map = new HashMap<String, Integer>();

	public UaDataSupportEnumStr(final Class<? extends IDLEntity> clazz, final String serverURI, final String nodeIdRef)
			throws IllegalArgumentException {
		super(clazz, serverURI, nodeIdRef);
		initiMap();
	}

	/**
	 * Initiate the mapping by parsing Enum.
	 * 
	 * @throws IllegalArgumentException
	 */
	protected void initiMap() {
		Object instance;
		// Probes from_int(0), from_int(1) and so on until it throws BAD_PARAM. A gap in the values
		// ends the scan early. Any other failure aborts construction.
		for (int i = 0;; i++) {
			instance = null;
			try {
				instance = fromInt(i);
			} catch (InvocationTargetException e) {
				Throwable target = e.getTargetException();
				if (target == null || !(target instanceof BAD_PARAM)) {
					throw new IllegalArgumentException(e);
				} else {
					break; // fin.
				}
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}

			// Keys are the enum's toString() text. Two values with the same text raise
			// InternalError.
			if (instance != null && map.put(instance.toString(), i) != null) {
				throw new InternalError("duplicate value: " + instance);
			}
		}
	}

	@Override
	public Object get(CompletionHolder completionHolder) throws AcsJException {
		Object value = super.get(completionHolder);
		try {
			// The read value is looked up by text. An unknown text gives a null index, which fails
			// on unboxing and becomes an ACS exception. Null is passed through as null.
			return value == null ? value : fromInt(map.get(value));
		} catch (Exception e) {
			throw generateDefaultAcsException("Get failed: " + e.getMessage(),
					completionHolder);
		}
	}

	@Override
	public void set(Object instance, CompletionHolder completionHolder)
			throws AcsJException {
		try {
			// Writes the enum's toString() text. A null instance fails here and becomes an ACS
			// exception.
			super.set(instance.toString(), completionHolder);
		} catch (Exception e) {
			throw generateDefaultAcsException("Set <" + instance
					+ "> failed: " + e.getMessage(), completionHolder);
		}
	}
}
