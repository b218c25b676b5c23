package cta.acs.opcua.da.extension;

import cta.acs.opcua.da.UaDataSupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Enum support template class.
 * 
 * 
 */
abstract public class AbstractDataSupportEnum extends UaDataSupport {

	private final Class<? extends IDLEntity> clazz;
	private final Method methodFromInt;
	private final Method methodValue;

	public AbstractDataSupportEnum(final Class<? extends IDLEntity> clazz, final String serverURI,
			final String nodeIdRef) throws IllegalArgumentException {
		super(serverURI, nodeIdRef);
		this.clazz = clazz;

		try {
			// getMethod only finds public methods. from_int is later invoked with no target, so it
			// must be static.
			this.methodFromInt = clazz.getMethod("from_int", int.class);
			this.methodValue = clazz.getMethod("value");
		} catch (Exception e) {
			// A class lacking either method is rejected here rather than failing on first use.
			throw new IllegalArgumentException("unsupported class", e);
		}
	}

	public Class<? extends IDLEntity> getClazz() {
		return clazz;
	}

	/**
	 * Get the enum instance from a integer representation.
	 * 
	 * We can't use "valueOf" method directly, as have to invoke the static
	 * "from_int(int)" method.
	 * 
	 * @param value The integer representation.
	 * @return Enum instance matching the integer representation.
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public Object fromInt(int value) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// Failures inside from_int, such as an out-of-range value, arrive wrapped in
		// InvocationTargetException.
		return methodFromInt.invoke(null, value);
	}

	/**
	 * Get the int representation of an enum instance.
	 * 
	 * We can't use "intValue" method directly, as have to invoke the
	 * "value()" method.
	 * 
	 * @param instance Enum instance.
	 * @return Int representation of the enum instance.
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public int toInt(Object instance) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// A null instance makes invoke throw NullPointerException.
		Object obj = methodValue.invoke(instance);
		if (obj == null) {
			throw new IllegalArgumentException(
					"Get integer representation failed: invalid invoke result");
		}
		
		// Wider integer types are narrowed with intValue(). A Long of 4294967297 becomes 1. Any
		// other result type is rejected.
		if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		} else {
			logger.warn(getNodeIdRefsAsStr() + " unexpected argument type: " + obj.getClass());
			if(obj instanceof Long) {
				return ((Long) obj).intValue();
			} else if(obj instanceof Short) {
				return ((Short) obj).intValue();
			} else if(obj instanceof Byte) {
				return ((Byte) obj).intValue();
			}
			
			throw new IllegalArgumentException(
					"Get integer representation failed, unexpected invoke result type: " + obj.getClass());
		}
	}

}
