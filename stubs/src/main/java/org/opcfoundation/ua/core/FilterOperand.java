package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's FilterOperand: an operand of a content filter element.
 */
public abstract class FilterOperand {
}
