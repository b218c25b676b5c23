package com.prosysopc.ua.client;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.EventFilter;

/**
 * Stand-in for the OPC UA client SDK's MonitoredEventItem: watches the events of a notifier node
 * through an event filter. Its queue keeps every event.
 */
public class MonitoredEventItem extends MonitoredItem {

	private MonitoredEventItemListener eventListener;

	public MonitoredEventItem(NodeId nodeId, EventFilter filter) {
		super(nodeId, Attributes.EventNotifier, filter);
	}

	public void setEventListener(MonitoredEventItemListener eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	long capacity() {
		return Long.MAX_VALUE;
	}

	@Override
	void deliver(Object notification) {
		if (eventListener != null)
			eventListener.onEvent(this, (Variant[]) notification);
	}

	@Override
	public String toString() {
		return getNodeId() + " (events)";
	}
}
