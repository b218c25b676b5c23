package org.opcfoundation.ua.utils;

import java.util.Arrays;

/**
 * Stand-in for the OPC UA stack's MultiDimensionArrayUtils: prints arrays of any dimension.
 */
public final class MultiDimensionArrayUtils {

	private MultiDimensionArrayUtils() {
	}

	public static String toString(Object array) {
		String s = Arrays.deepToString(new Object[] { array });
		return s.substring(1, s.length() - 1);
	}
}
