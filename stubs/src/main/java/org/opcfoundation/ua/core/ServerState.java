package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's ServerState: the state of an OPC UA server.
 */
public enum ServerState {
	Running, Unknown
}
