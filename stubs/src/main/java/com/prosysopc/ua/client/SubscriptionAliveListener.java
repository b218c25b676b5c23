package com.prosysopc.ua.client;

/**
 * Stand-in for the OPC UA client SDK's SubscriptionAliveListener: told that a subscription was
 * created, is alive or has timed out.
 */
public interface SubscriptionAliveListener {

	void onAfterCreate(Subscription subscription);

	void onAlive(Subscription subscription);

	void onTimeout(Subscription subscription);
}
