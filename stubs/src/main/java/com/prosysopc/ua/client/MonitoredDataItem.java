package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.core.MonitoringMode;

/**
 * Stand-in for the OPC UA client SDK's MonitoredDataItem: watches an attribute's value. Its queue
 * holds queue size values (at least one); a sampling interval of -1 samples at the publishing
 * interval.
 */
public class MonitoredDataItem extends MonitoredItem {

	private final MonitoringMode monitoringMode;

	private long queueSize = 1;

	private double samplingInterval = -1;

	private MonitoredDataItemListener dataChangeListener;

	private DataValue lastValue;

	public MonitoredDataItem(NodeId nodeId, UnsignedInteger attributeId, MonitoringMode monitoringMode) {
		super(nodeId, attributeId, null);
		this.monitoringMode = monitoringMode;
	}

	public long getQueueSize() {
		return queueSize;
	}

	/**
	 * This stub only stores the value, even on an item already in a subscription, whereas the SDK
	 * sends the change to the server then.
	 */
	public void setQueueSize(long queueSize) throws ServiceException {
		this.queueSize = queueSize;
	}

	public double getSamplingInterval() {
		return samplingInterval;
	}

	public void setSamplingInterval(double samplingInterval) throws ServiceException {
		this.samplingInterval = samplingInterval;
	}

	public void setDataChangeListener(MonitoredDataItemListener dataChangeListener) {
		this.dataChangeListener = dataChangeListener;
	}

	@Override
	long capacity() {
		return Math.max(1, queueSize);
	}

	@Override
	void deliver(Object notification) {
		DataValue prevValue = lastValue;
		lastValue = (DataValue) notification;
		if (dataChangeListener != null)
			dataChangeListener.onDataChange(this, prevValue, lastValue);
	}

	@Override
	public String toString() {
		return getNodeId() + " (" + monitoringMode + ", queue " + queueSize + ", sampling " + samplingInterval + ")";
	}
}
