/*
 * The setters here only store their value, unlike the SDK, which also asks the server to change a
 * subscription that is already created; the publishing interval is read once, when start runs, to
 * fix the publishing period.
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.MonitoredItemBase;
import com.prosysopc.ua.ServiceException;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.opcfoundation.ua.builtintypes.ExtensionObject;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.common.ServiceResultException;

import standin.UaServerStandIn;

/**
 * Stand-in for the OPC UA client SDK's Subscription. Once added to a client it publishes from its
 * own thread every publishing interval: what the stand-in server queued for its items since the
 * last publish, as one numbered notification, or a keep-alive after max keep-alive count empty
 * intervals. Without a server it times out once no answer came for max keep-alive count intervals.
 */
public class Subscription {

	private final List<MonitoredItem> items = new CopyOnWriteArrayList<MonitoredItem>();

	private final List<SubscriptionAliveListener> aliveListeners = new CopyOnWriteArrayList<SubscriptionAliveListener>();

	private final List<SubscriptionNotificationListener> notificationListeners = new CopyOnWriteArrayList<SubscriptionNotificationListener>();

	private double publishingInterval = 1000;

	private long maxKeepAliveCount = 10;

	private long lifetimeCount = 30;

	private volatile boolean publishingEnabled = true;

	private UaClient client;

	private UnsignedInteger subscriptionId;

	private ScheduledExecutorService publisher;

	private volatile Calendar lastAlive;

	private long itemIds;

	private long sequenceNumber;

	private long lastSequenceNumber;

	private long emptyIntervals;

	private boolean timedOut;

	public UnsignedInteger getSubscriptionId() {
		return subscriptionId;
	}

	public UaClient getClient() {
		return client;
	}

	public Calendar getLastAlive() {
		return lastAlive;
	}

	public double getPublishingInterval() {
		return publishingInterval;
	}

	public void setPublishingInterval(double publishingInterval) throws ServiceException {
		this.publishingInterval = publishingInterval;
	}

	public long getMaxKeepAliveCount() {
		return maxKeepAliveCount;
	}

	public void setMaxKeepAliveCount(long maxKeepAliveCount) throws ServiceException {
		this.maxKeepAliveCount = maxKeepAliveCount;
	}

	public long getLifetimeCount() {
		return lifetimeCount;
	}

	public void setLifetimeCount(long lifetimeCount) throws ServiceException {
		this.lifetimeCount = lifetimeCount;
	}

	public void setPublishingEnabled(boolean publishingEnabled) throws ServiceException {
		this.publishingEnabled = publishingEnabled;
	}

	public void addAliveListener(SubscriptionAliveListener listener) {
		aliveListeners.add(listener);
	}

	public void removeAliveListener(SubscriptionAliveListener listener) {
		aliveListeners.remove(listener);
	}

	public void addNotificationListener(SubscriptionNotificationListener listener) {
		notificationListeners.add(listener);
	}

	public void removeNotificationListener(SubscriptionNotificationListener listener) {
		notificationListeners.remove(listener);
	}

	public int getItemCount() {
		return items.size();
	}

	public MonitoredItemBase[] getItems() {
		return items.toArray(new MonitoredItemBase[0]);
	}

	public MonitoredItem getItem(NodeId nodeId, UnsignedInteger attributeId) {
		for (MonitoredItem item : items)
			if (item.getNodeId().equals(nodeId) && item.getAttributeId().equals(attributeId))
				return item;
		return null;
	}

	public boolean hasItem(NodeId nodeId, UnsignedInteger attributeId) {
		return getItem(nodeId, attributeId) != null;
	}

	public synchronized void addItem(MonitoredItem item) throws ServiceException {
		item.attach(this, UnsignedInteger.valueOf(++itemIds));
		if (client != null)
			monitor(item);
		items.add(item);
	}

	public synchronized void removeItem(MonitoredItemBase item) throws ServiceException {
		items.remove(item);
		UaServerStandIn server = client == null ? null : client.connectedServer();
		if (server != null)
			server.unmonitor((MonitoredItem) item);
	}

	public void removeItems() throws ServiceException {
		for (MonitoredItem item : items)
			removeItem(item);
	}

	private void monitor(MonitoredItem item) throws ServiceException {
		try {
			client.server().monitor(item.getNodeId(), item.getFilter(), item);
		} catch (ServiceResultException e) {
			throw new ServiceException(e.getStatusCode().getValue(), "Create monitored item " + item + " failed");
		}
	}

	synchronized void start(UaClient client, UnsignedInteger subscriptionId) throws ServiceException {
		this.client = client;
		this.subscriptionId = subscriptionId;
		for (MonitoredItem item : items)
			monitor(item);
		lastAlive = Calendar.getInstance();
		publisher = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "Subscription " + subscriptionId);
			thread.setDaemon(true);
			return thread;
		});
		long period = Math.max(1, (long) publishingInterval);
		publisher.scheduleAtFixedRate(this::publish, period, period, TimeUnit.MILLISECONDS);
		for (SubscriptionAliveListener listener : aliveListeners)
			listener.onAfterCreate(this);
	}

	synchronized void stop() throws ServiceException {
		publisher.shutdown();
		removeItems();
	}

	/**
	 * Runs on the publishing thread alone, holding no lock while listeners are told.
	 */
	private void publish() {
		UaServerStandIn server = client.connectedServer();
		if (server == null) {
			if (!timedOut && System.currentTimeMillis() - lastAlive.getTimeInMillis() > maxKeepAliveCount * publishingInterval) {
				timedOut = true;
				for (SubscriptionAliveListener listener : aliveListeners)
					listener.onTimeout(this);
			}
			return;
		}
		timedOut = false;
		boolean overflow = false;
		Map<MonitoredItem, List<Object>> notifications = new LinkedHashMap<MonitoredItem, List<Object>>();
		for (MonitoredItem item : publishingEnabled ? items : List.<MonitoredItem>of()) {
			overflow |= item.takeOverflow();
			List<Object> queued = item.take();
			if (!queued.isEmpty())
				notifications.put(item, queued);
		}
		if (notifications.isEmpty()) {
			if (++emptyIntervals >= maxKeepAliveCount) {
				emptyIntervals = 0;
				lastAlive = Calendar.getInstance();
				for (SubscriptionAliveListener listener : aliveListeners)
					listener.onAlive(this);
			}
			return;
		}
		emptyIntervals = 0;
		long number = ++sequenceNumber;
		if (server.losesNotification())
			return;
		lastAlive = Calendar.getInstance();
		if (number != lastSequenceNumber + 1)
			for (SubscriptionNotificationListener listener : notificationListeners)
				listener.onMissingData(UnsignedInteger.valueOf(lastSequenceNumber), number, number, StatusCode.GOOD);
		lastSequenceNumber = number;
		if (overflow)
			for (SubscriptionNotificationListener listener : notificationListeners)
				listener.onBufferOverflow(this, UnsignedInteger.valueOf(number), new ExtensionObject[0]);
		// Each notification goes only to its item's own listener, so notification listeners get no
		// onDataChange or onEvent here, unlike the SDK, which tells them as well.
		notifications.forEach((item, queued) -> {
			for (Object notification : queued)
				try {
					item.deliver(notification);
				} catch (RuntimeException e) {
					for (SubscriptionNotificationListener listener : notificationListeners)
						listener.onError(this, notification, e);
				}
		});
	}

	@Override
	public String toString() {
		return "Subscription " + subscriptionId + " (" + items.size() + " items, every " + publishingInterval + " ms)";
	}
}
