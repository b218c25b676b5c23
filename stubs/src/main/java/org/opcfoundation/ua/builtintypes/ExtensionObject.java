package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's ExtensionObject. The stand-ins send none with content, so it holds nothing.
 */
public class ExtensionObject {
}
