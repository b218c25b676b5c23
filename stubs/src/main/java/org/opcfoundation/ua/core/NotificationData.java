package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's NotificationData: the base of a subscription's notifications.
 */
public abstract class NotificationData {
}
