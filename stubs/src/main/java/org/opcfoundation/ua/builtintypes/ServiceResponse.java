package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's ServiceResponse: the base of each service's response.
 */
public abstract class ServiceResponse {
}
