package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's DiagnosticInfo. The stand-ins send none with content, so it holds nothing.
 */
public class DiagnosticInfo {
}
