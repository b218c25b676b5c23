package org.opcfoundation.ua.utils;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.core.Attributes;

/**
 * Stand-in for the OPC UA stack's AttributesUtil: names an attribute id.
 */
public final class AttributesUtil {

	private AttributesUtil() {
	}

	public static String toString(UnsignedInteger attributeId) {
		return StackUtils.constantName(Attributes.class, attributeId);
	}
}
