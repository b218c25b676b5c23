package com.prosysopc.ua.client;

import org.opcfoundation.ua.builtintypes.Variant;

/**
 * Stand-in for the OPC UA client SDK's MonitoredEventItemListener: told of each event that an
 * event item receives, by its selected fields.
 */
public interface MonitoredEventItemListener {

	void onEvent(MonitoredEventItem sender, Variant[] eventFields);
}
