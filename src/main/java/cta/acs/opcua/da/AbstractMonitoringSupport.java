/*
 * Keeps one OPC UA subscription that monitors every node of the base class. subscribe asks the
 * subclass for an item per NodeId and builds the subscription lazily through getSubscription,
 * using the stored publishing interval, keep-alive count and lifetime count. It then adds each
 * item not yet monitored for its Value attribute, attaches the handlers and enables publishing.
 * The setters refuse changes once isSubscribed holds, so they must be called before subscribe. Two
 * inner handlers sit on the subscription only while a UaSubscriptionListener is set, and forward
 * alive, timeout, overflow, error and missing-data callbacks to it; unsubscribe tears this down
 * and close runs it before the base close.
 */
package cta.acs.opcua.da;

import com.prosysopc.ua.MonitoredItemBase;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.client.MonitoredDataItem;
import com.prosysopc.ua.client.MonitoredEventItem;
import com.prosysopc.ua.client.MonitoredItem;
import com.prosysopc.ua.client.Subscription;
import com.prosysopc.ua.client.SubscriptionAliveListener;
import com.prosysopc.ua.client.SubscriptionNotificationListener;
import com.prosysopc.ua.client.UaClient;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DiagnosticInfo;
import org.opcfoundation.ua.builtintypes.ExtensionObject;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.NotificationData;

public abstract class AbstractMonitoringSupport extends AbstractDataAccess {

	private Subscription subscription;

	/**
	 * Copied into a subscription only when getSubscription creates it.
	 */
	private double publishingInterval = 1000; // 1s !!!!

	/**
	 * Only stored and returned here; subclasses can read it through getSamplingInterval.
	 */
	private double samplingInterval = -1;

	private long queueSize = 1;

	private long maxKeepAliveCount = 20;

	/**
	 * Not tied to maxKeepAliveCount after construction: setting the keep-alive count to 30 leaves
	 * this at 60.
	 */
	private long lifetimeCount = 60; // 3*maxKeepAliveCount !!

	/**
	 * The caller's listener. It survives unsubscribe, so a later subscribe registers the handlers
	 * for it again.
	 */
	private UaSubscriptionListener notificationListener;

	/**
	 * Non-null exactly while this handler is registered on the current subscription.
	 */
	private SubscriptionAliveHandler subscriptionAliveListener;

	private SubscriptionNotificationHandler subscriptionNotificationListener;

	public AbstractMonitoringSupport(String serverURI, String... nodeIdRefs) throws IllegalArgumentException {
		super(serverURI, nodeIdRefs);
	}

	public AbstractMonitoringSupport(UaClient uaClient, String... nodeIdRefs) {
		super(uaClient, nodeIdRefs);
	}

	/**
	 * A null result is skipped by subscribe for that node.
	 */
	protected abstract MonitoredItem createMonitoringItem(NodeId nodeId) throws IOException;

	/**
	 * Disabling without a subscription only logs a warning. Enabling creates the subscription
	 * through getSubscription if there is none. Library failures are wrapped in IOException.
	 */
	public void setPublishingEnabled(boolean enabled) throws IOException {
		if (!enabled && !isSubscribed())
			logger.warn(getNodeIdRefsAsStr()
					+ " Disable publishing for subscription failed: data monitoring item(s) are not initialized.");
		else {
			try {
				getSubscription().setPublishingEnabled(enabled);
			} catch (Exception e) {
				throw new IOException((enabled ? "Enable" : "Disable") + " publishing ["
						+ subscription.getSubscriptionId() + "] failed: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Stops at the first failure with IOException, and items already added stay in the
	 * subscription. If every created item is null, setPublishingEnabled(true) still creates an
	 * empty subscription.
	 */
	public void subscribe() throws IOException {
		NodeId[] nodeIds = getNodeIds();
		for (NodeId nodeId : nodeIds) {
			MonitoredItem item = createMonitoringItem(nodeId);
			if (logger.isTraceEnabled())
				logger.trace("[" + nodeId + "] Adding monitoring item: " + item + " ...");
			if (item != null) {
				Subscription subscription = getSubscription();
				if (logger.isTraceEnabled())
					logger.trace("[" + nodeId + "] Subscription (size= " + subscription.getItemCount() + "): "
							+ subscription);
				try {
					// Skips a node already monitored for its Value attribute, so calling subscribe
					// twice does not add items twice.
					if (subscription.getItemCount() == 0 || subscription.getItem(nodeId, Attributes.Value) == null) {
						logger.trace("[" + nodeId + "] adding item: " + item);
						subscription.addItem(item);
						if (logger.isTraceEnabled())
							logger.trace("[" + nodeId + "] Monitoring item added to subscription <"
									+ subscription.getSubscriptionId() + "> with id: " + item.getMonitoredItemId());
					}
				} catch (Exception e) {
					throw new IOException("Add monitoring item [ " + item + "] failed: " + e.getMessage(), e);
				}
			}
		}
		// Makes sure the handlers are on the subscription before publishing starts.
		adjustNotificationListener(this.notificationListener);
		setPublishingEnabled(true);
	}

	/**
	 * Order: disable publishing, detach the handlers, remove the items, then remove the
	 * subscription from the client. If disabling throws, nothing else is torn down and the
	 * subscription is kept.
	 */
	public void unsubscribe() throws IOException {
		if (subscription == null)
			return;
		try {
			subscription.setPublishingEnabled(false);
		} catch (Exception e) {
			throw new IOException(
					"Disable publishing [" + subscription.getSubscriptionId() + "] failed: " + e.getMessage(), e);
		}
		// Passing null detaches both handlers but keeps the notificationListener field.
		adjustNotificationListener(null);
		try {
			// A failed bulk removal is only logged; the loop below then removes any items still
			// listed, one at a time.
			subscription.removeItems();
		} catch (Exception e) {
			logger.warn(getNodeIdRefsAsStr() + " Remove monitoring items failed: " + e.getMessage());

		}
		MonitoredItemBase[] items = subscription.getItems();
		for (MonitoredItemBase item : items)
			try {
				subscription.removeItem(item);
				if (logger.isTraceEnabled())
					logger.trace(getNodeIdRefsAsStr() + " Monitoring item <" + item.getMonitoredItemId()
							+ "> removed from subscription <" + subscription.getSubscriptionId() + ">.");
			} catch (Exception e) {
				logger.warn(getNodeIdRefsAsStr() + " Remove monitoring item <" + item.getMonitoredItemId() + "> error: "
						+ e.getMessage());
			}
		try {
			if (logger.isTraceEnabled())
				logger.debug(getNodeIdRefsAsStr() + " Removing subscription <" + subscription.getSubscriptionId()
						+ "> ...");
			// getUaClient may reconnect first, and its IOException passes this catch. Either way
			// the finally clears the field, so the next getSubscription builds a new subscription.
			getUaClient().removeSubscription(subscription);
		} catch (ServiceException e) {
			throw new IOException(getNodeIdRefsAsStr() + " Remove subscription [" + subscription.getSubscriptionId()
					+ "] failed: " + e.getMessage(), e);
		} finally {
			subscription = null;
		}
	}

	/**
	 * A subscription that exists but holds no items counts as not subscribed, so the setters still
	 * accept values then.
	 */
	public boolean isSubscribed() {
		return subscription != null && subscription.getItemCount() != 0;
	}

	public double getPublishingInterval() {
		return publishingInterval;
	}

	public void setPublishingInterval(double requestedPublishingInterval) throws IOException {
		// Zero or negative values are rejected before the subscription state is checked.
		if (requestedPublishingInterval <= 0.0)
			throw new IllegalArgumentException("parameter must be positiv.");
		if (isSubscribed())
			throw new IOException("Set publishing interval [ " + requestedPublishingInterval
					+ "] failed: data monitoring item(s) already initialized.");
		this.publishingInterval = requestedPublishingInterval;
	}

	public double getSamplingInterval() {
		return samplingInterval;
	}

	public void setSamplingInterval(double requestedSamplingInterval) throws IOException {
		if (isSubscribed())
			throw new IOException("Set sampling interval [ " + requestedSamplingInterval
					+ "] failed: data monitoring item(s) already initialized.");
		this.samplingInterval = requestedSamplingInterval;
	}

	public long getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(long requestedQueueSize) throws IOException {
		// Zero is accepted; only negative values are refused.
		if (requestedQueueSize < 0)
			throw new IllegalArgumentException("parameter must in the range of unsigned integer.");
		if (isSubscribed())
			throw new IOException(
					"Set queue size [ " + requestedQueueSize + "] failed: data monitoring item(s) already initialized");
		this.queueSize = requestedQueueSize;
	}

	public long getMaxKeepAliveCount() {
		return maxKeepAliveCount;
	}

	public void setMaxKeepAliveCount(long requestedMaxKeepAliveCount) throws IOException {
		if (requestedMaxKeepAliveCount <= 0)
			throw new IllegalArgumentException("parameter must be positiv.");
		if (isSubscribed())
			throw new IOException("Set max keep alive count [ " + requestedMaxKeepAliveCount
					+ "] failed: data monitoring item(s) already initialized");
		this.maxKeepAliveCount = requestedMaxKeepAliveCount;
	}

	public long getLifetimeCount() {
		return lifetimeCount;
	}

	public void setLifetimeCount(long requestedLifetimeCount) throws IOException {
		if (requestedLifetimeCount < 0)
			throw new IllegalArgumentException("parameter must in the range of unsigned integer.");
		if (isSubscribed())
			throw new IOException(
					"Set lifetime count [ " + requestedLifetimeCount + "] failed: data monitoring item(s) already initialized");
		this.lifetimeCount = requestedLifetimeCount;
	}

	/**
	 * Takes effect at once if a subscription exists; otherwise getSubscription registers the
	 * handlers when it creates one.
	 */
	public void setNotificationListener(UaSubscriptionListener notificationListener) {
		this.notificationListener = notificationListener;
		adjustNotificationListener(notificationListener);
	}

	/**
	 * Acts on the argument, not the field, which lets unsubscribe detach with null while keeping
	 * the listener. The null checks ensure each handler is added at most once, and nothing happens
	 * without a subscription.
	 */
	protected void adjustNotificationListener(UaSubscriptionListener notificationListener) {
		if (subscription != null) {
			if (notificationListener == null && subscriptionAliveListener != null) {
				subscription.removeAliveListener(subscriptionAliveListener);
				subscriptionAliveListener = null;
			} else if (notificationListener != null && subscriptionAliveListener == null)
				subscription.addAliveListener(subscriptionAliveListener = new SubscriptionAliveHandler());
			if (notificationListener == null && subscriptionNotificationListener != null) {
				subscription.removeNotificationListener(subscriptionNotificationListener);
				subscriptionNotificationListener = null;
			} else if (notificationListener != null && subscriptionNotificationListener == null)
				subscription.addNotificationListener(
						subscriptionNotificationListener = new SubscriptionNotificationHandler());
		}
	}

	public UaSubscriptionListener getNotificationListener() {
		return notificationListener;
	}

	Subscription getSubscription() throws IOException {
		if (subscription == null) {
			if (logger.isDebugEnabled())
				logger.debug(getNodeIdRefsAsStr() + " Creating subscription ...");
			// Kept in the field only once the client has accepted it, so a failure here leaves
			// none behind and the next call builds a new one.
			Subscription subscription = new Subscription();
			try {
				subscription.setPublishingInterval(this.publishingInterval);
				subscription.setMaxKeepAliveCount(this.maxKeepAliveCount);
				subscription.setLifetimeCount(this.lifetimeCount);
			} catch (ServiceException e) {
				throw new IOException("Configure subscription failed: " + e.getMessage(), e);
			}
			// Added to the client only if the client does not already hold a subscription with
			// this id.
			if (!getUaClient().hasSubscription(subscription.getSubscriptionId()))
				try {
					getUaClient().addSubscription(subscription);
					if (logger.isTraceEnabled())
						logger.debug(getNodeIdRefsAsStr() + " Subscription <" + subscription.getSubscriptionId()
								+ "> added.");
				} catch (Exception e) {
					throw new IOException("Add subscription [ " + subscription + "] failed: " + e.getMessage(), e);
				}
			this.subscription = subscription;
			adjustNotificationListener(this.notificationListener);
		}
		return subscription;
	}

	@Override
	public void close() throws IOException {
		// Runs first because removing the subscription goes through getUaClient. If it throws,
		// super.close() still runs.
		try {
			unsubscribe();
		} finally {
			super.close();
		}
	}

	/**
	 * Reads notificationListener at callback time, so a replaced listener takes effect without
	 * re-registering.
	 */
	private final class SubscriptionAliveHandler implements SubscriptionAliveListener {

		@Override
		public void onAfterCreate(Subscription subscription) {
		}

		@Override
		public void onAlive(Subscription subscription) {
			if (logger.isTraceEnabled())
				logger.trace(getNodeIdRefsAsStr() + " Subscription <" + subscription.getSubscriptionId()
						+ "> is alive since: " + timestampToString(subscription.getLastAlive()));
			if (notificationListener != null)
				notificationListener.onAlive();
		}

		@Override
		public void onTimeout(Subscription subscription) {
			if (logger.isTraceEnabled())
				logger.trace(getNodeIdRefsAsStr() + " Subscription <" + subscription.getSubscriptionId()
						+ "> is timed out: " + timestampToString(subscription.getLastAlive()));
			if (notificationListener != null)
				notificationListener.onTimeout();
		}

		/**
		 * Null gives "<never>"; otherwise the time is formatted with the default locale's
		 * date-time format.
		 */
		String timestampToString(Calendar lastAlive) {
			return lastAlive == null ? "<never>"
					: DateFormat.getDateTimeInstance().format(lastAlive.getTime());
		}
	}

	private final class SubscriptionNotificationHandler implements SubscriptionNotificationListener {

		@Override
		public void onBufferOverflow(Subscription subscription, UnsignedInteger sequenceNumber,
				ExtensionObject[] notificationData) {
			logger.warn(getNodeIdRefsAsStr() + " Subcription buffer overflow, the oldest/discarded sequence number in the buffer = "
					+ sequenceNumber);
			if (notificationListener != null)
				notificationListener.onBufferOverflow(sequenceNumber.longValue());
		}

		/**
		 * Data changes are not handled here; this callback, onEvent and onNotificationData are
		 * empty.
		 */
		@Override
		public void onDataChange(Subscription subscription, MonitoredDataItem item, DataValue newValue) {
		}

		@Override
		public void onError(Subscription subscription, Object notification, Exception exception) {
			logger.warn(getNodeIdRefsAsStr() + " On error: " + exception.getMessage());
			if (notificationListener != null) notificationListener.onError(exception);
		}

		@Override
		public void onEvent(Subscription subscription, MonitoredEventItem item, Variant[] eventFields) {
		}

		/**
		 * Forwards the last and current sequence numbers to the listener, and returns
		 * newSequenceNumber unchanged to the library.
		 */
		@Override
		public long onMissingData(UnsignedInteger lastSequenceNumber, long sequenceNumber, long newSequenceNumber,
				StatusCode serviceResult) {
			if (logger != null)
				logger.warn(getNodeIdRefsAsStr() + " Data missed: lastSequenceNumber=" + lastSequenceNumber
						+ " newSequenceNumber=" + newSequenceNumber);
			if (notificationListener != null)	notificationListener.onMissingData(lastSequenceNumber.longValue(), sequenceNumber);
			return newSequenceNumber;
		}

		@Override
		public void onNotificationData(Subscription subscription, NotificationData notification) {
		}

		/**
		 * Status changes are only traced, not forwarded.
		 */
		@Override
		public void onStatusChange(Subscription subscription, StatusCode oldStatus, StatusCode newStatus,
				DiagnosticInfo diagnosticInfo) {
			if (logger != null && logger.isTraceEnabled())
				logger.trace(getNodeIdRefsAsStr() + " Subscription status changed: from  <" + oldStatus + "> to <"
						+ newStatus + ">, diagnostic: " + diagnosticInfo);
		}

	}


}
