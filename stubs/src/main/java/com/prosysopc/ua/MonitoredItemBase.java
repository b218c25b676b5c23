package com.prosysopc.ua;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/**
 * Stand-in for the OPC UA client SDK's MonitoredItemBase: an item of a subscription, by its id.
 */
public abstract class MonitoredItemBase {

	public abstract UnsignedInteger getMonitoredItemId();
}
