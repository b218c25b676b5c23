package com.prosysopc.ua.client;

import com.prosysopc.ua.ServiceException;

import org.opcfoundation.ua.core.StatusCodes;

/**
 * Stand-in for the OPC UA client SDK's ServerConnectionException: no server could be reached.
 */
public class ServerConnectionException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ServerConnectionException(String message) {
		super(StatusCodes.Bad_ServerNotConnected, message);
	}
}
