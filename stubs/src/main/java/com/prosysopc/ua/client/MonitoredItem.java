package com.prosysopc.ua.client;

import com.prosysopc.ua.MonitoredItemBase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.core.EventFilter;

/**
 * Stand-in for the OPC UA client SDK's MonitoredItem: an item of a subscription that watches one
 * attribute of a node. The stand-in server queues each notification for the item (accept); the
 * subscription's publishing thread takes them and delivers them to the item's listener.
 */
public abstract class MonitoredItem extends MonitoredItemBase implements Consumer<Object> {

	private final NodeId nodeId;

	private final UnsignedInteger attributeId;

	private final EventFilter filter;

	private final Deque<Object> queue = new ArrayDeque<Object>();

	private boolean overflow;

	private Subscription subscription;

	private UnsignedInteger monitoredItemId;

	MonitoredItem(NodeId nodeId, UnsignedInteger attributeId, EventFilter filter) {
		this.nodeId = nodeId;
		this.attributeId = attributeId;
		this.filter = filter;
	}

	public NodeId getNodeId() {
		return nodeId;
	}

	public UnsignedInteger getAttributeId() {
		return attributeId;
	}

	EventFilter getFilter() {
		return filter;
	}

	public Subscription getSubscription() {
		return subscription;
	}

	@Override
	public UnsignedInteger getMonitoredItemId() {
		return monitoredItemId;
	}

	void attach(Subscription subscription, UnsignedInteger monitoredItemId) {
		this.subscription = subscription;
		this.monitoredItemId = monitoredItemId;
	}

	/**
	 * How many notifications the queue holds; a full queue drops its oldest.
	 */
	abstract long capacity();

	abstract void deliver(Object notification);

	@Override
	public synchronized void accept(Object notification) {
		if (queue.size() >= capacity()) {
			queue.removeFirst();
			overflow |= capacity() > 1;
		}
		queue.addLast(notification);
	}

	synchronized List<Object> take() {
		List<Object> notifications = new ArrayList<Object>(queue);
		queue.clear();
		return notifications;
	}

	/**
	 * Whether the queue dropped a notification since the last call.
	 */
	synchronized boolean takeOverflow() {
		boolean overflowed = overflow;
		overflow = false;
		return overflowed;
	}
}
