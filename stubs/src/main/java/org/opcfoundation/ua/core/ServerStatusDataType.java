package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's ServerStatusDataType: what a server tells of its state.
 */
public class ServerStatusDataType {

	private final ServerState state;

	public ServerStatusDataType(ServerState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "State=" + state;
	}
}
