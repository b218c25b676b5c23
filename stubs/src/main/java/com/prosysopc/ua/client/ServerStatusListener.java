package com.prosysopc.ua.client;

import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.core.ServerState;
import org.opcfoundation.ua.core.ServerStatusDataType;

/**
 * Stand-in for the OPC UA client SDK's ServerStatusListener: told of the connected server's
 * shutdown and state.
 */
public interface ServerStatusListener {

	void onShutdown(UaClient client, long secondsTillShutdown, LocalizedText shutdownReason);

	void onStateChange(UaClient client, ServerState oldState, ServerState newState);

	void onStatusChange(UaClient client, ServerStatusDataType status);
}
