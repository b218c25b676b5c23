package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's TimestampsToReturn: which timestamps a read returns.
 */
public enum TimestampsToReturn {
	Both
}
