package org.opcfoundation.ua.encoding;

/**
 * Stand-in for the OPC UA stack's EncoderContext. The stand-ins encode nothing, so it is empty.
 */
public class EncoderContext {
}
