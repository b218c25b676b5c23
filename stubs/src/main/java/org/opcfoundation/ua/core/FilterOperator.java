package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's FilterOperator: the content filter operators that the stand-in server evaluates.
 */
public enum FilterOperator {
	Not, OfType
}
