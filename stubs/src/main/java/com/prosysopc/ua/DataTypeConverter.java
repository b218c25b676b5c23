package com.prosysopc.ua;

import com.prosysopc.ua.nodes.UaDataType;

import java.math.BigDecimal;
import java.util.Map;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedByte;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.UnsignedLong;
import org.opcfoundation.ua.builtintypes.UnsignedShort;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.Identifiers;

/**
 * Stand-in for the OPC UA client SDK's DataTypeConverter: the Java class of each built-in data
 * type, and values of a data type parsed from text.
 */
public class DataTypeConverter {

	/**
	 * This stub maps only thirteen built-in types, so DateTime, Guid, LocalizedText and the other
	 * built-ins give null from getJavaClass and fail in parseVariant. The SDK converter handles
	 * every built-in type.
	 */
	private static final Map<NodeId, Class<?>> CLASSES = Map.ofEntries(Map.entry(Identifiers.Boolean, Boolean.class),
			Map.entry(Identifiers.SByte, Byte.class), Map.entry(Identifiers.Byte, UnsignedByte.class),
			Map.entry(Identifiers.Int16, Short.class), Map.entry(Identifiers.UInt16, UnsignedShort.class),
			Map.entry(Identifiers.Int32, Integer.class), Map.entry(Identifiers.UInt32, UnsignedInteger.class),
			Map.entry(Identifiers.Int64, Long.class), Map.entry(Identifiers.UInt64, UnsignedLong.class),
			Map.entry(Identifiers.Float, Float.class), Map.entry(Identifiers.Double, Double.class),
			Map.entry(Identifiers.String, String.class), Map.entry(Identifiers.ByteString, byte[].class));

	/**
	 * The Java class that holds values of a built-in data type, null for another type.
	 */
	public static Class<?> getJavaClass(NodeId dataTypeId) {
		return CLASSES.get(dataTypeId);
	}

	public Variant parseVariant(String text, UaDataType dataType) {
		Class<?> c = getJavaClass(dataType.getNodeId());
		if (text == null || c == String.class)
			return new Variant(text);
		if (c == Boolean.class)
			return new Variant(Boolean.valueOf(text.trim()));
		if (c == Float.class)
			return new Variant(Float.valueOf(text));
		if (c == Double.class)
			return new Variant(Double.valueOf(text));
		BigDecimal number = new BigDecimal(text.trim());
		if (c == Byte.class)
			return new Variant(number.byteValueExact());
		if (c == Short.class)
			return new Variant(number.shortValueExact());
		if (c == Integer.class)
			return new Variant(number.intValueExact());
		if (c == Long.class)
			return new Variant(number.longValueExact());
		if (c == UnsignedByte.class)
			return new Variant(new UnsignedByte(number.intValueExact()));
		if (c == UnsignedShort.class)
			return new Variant(new UnsignedShort(number.intValueExact()));
		if (c == UnsignedInteger.class)
			return new Variant(new UnsignedInteger(number.longValueExact()));
		if (c == UnsignedLong.class)
			return new Variant(new UnsignedLong(number.toBigIntegerExact()));
		throw new IllegalArgumentException("No " + dataType.getDisplayName().getText() + " value can be parsed from text");
	}
}
