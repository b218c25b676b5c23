package org.opcfoundation.ua.transport.security;

/**
 * Stand-in for the OPC UA stack's SecurityMode: the stand-ins offer no security.
 */
public enum SecurityMode {
	NONE
}
