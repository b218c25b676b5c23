package com.prosysopc.ua.client;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DiagnosticInfo;
import org.opcfoundation.ua.builtintypes.ExtensionObject;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.NotificationData;

/**
 * Stand-in for the OPC UA client SDK's SubscriptionNotificationListener: told of what a
 * subscription's notifications bring and of what went wrong with them.
 */
public interface SubscriptionNotificationListener {

	void onBufferOverflow(Subscription subscription, UnsignedInteger sequenceNumber, ExtensionObject[] notificationData);

	void onDataChange(Subscription subscription, MonitoredDataItem item, DataValue newValue);

	void onError(Subscription subscription, Object notification, Exception exception);

	void onEvent(Subscription subscription, MonitoredEventItem item, Variant[] eventFields);

	/**
	 * Returns the sequence number to go on from.
	 */
	long onMissingData(UnsignedInteger lastSequenceNumber, long sequenceNumber, long newSequenceNumber,
			StatusCode serviceResult);

	void onNotificationData(Subscription subscription, NotificationData notification);

	void onStatusChange(Subscription subscription, StatusCode oldStatus, StatusCode newStatus,
			DiagnosticInfo diagnosticInfo);
}
