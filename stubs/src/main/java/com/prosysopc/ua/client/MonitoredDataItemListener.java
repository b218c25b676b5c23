package com.prosysopc.ua.client;

import org.opcfoundation.ua.builtintypes.DataValue;

/**
 * Stand-in for the OPC UA client SDK's MonitoredDataItemListener: told of each value that a data
 * item receives, with the one before it.
 */
public interface MonitoredDataItemListener {

	void onDataChange(MonitoredDataItem sender, DataValue prevValue, DataValue value);
}
