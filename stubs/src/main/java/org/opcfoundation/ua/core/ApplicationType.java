package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's ApplicationType: what kind of OPC UA application one is.
 */
public enum ApplicationType {
	Client
}
