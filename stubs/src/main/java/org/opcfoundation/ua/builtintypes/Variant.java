package org.opcfoundation.ua.builtintypes;

import org.opcfoundation.ua.utils.MultiDimensionArrayUtils;

/**
 * Stand-in for the OPC UA stack's Variant: one value of a built-in type, or an array of them. A
 * byte[] is a ByteString, a scalar.
 */
public final class Variant {

	private final Object value;

	public Variant(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public boolean isArray() {
		return value != null && value.getClass().isArray() && !(value instanceof byte[]);
	}

	/**
	 * The class of the value, or of its elements for an array.
	 */
	public Class<?> getCompositeClass() {
		if (value == null)
			return null;
		Class<?> c = value.getClass();
		while (isArray() && c.isArray() && c != byte[].class)
			c = c.getComponentType();
		return c;
	}

	@Override
	public String toString() {
		return isArray() ? MultiDimensionArrayUtils.toString(value) : String.valueOf(value);
	}
}
