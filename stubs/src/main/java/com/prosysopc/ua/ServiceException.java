package com.prosysopc.ua;

import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/**
 * Stand-in for the OPC UA client SDK's ServiceException: a service request that failed, with the
 * service result.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode serviceResult;

	public ServiceException(UnsignedInteger serviceResult, String message) {
		super(new StatusCode(serviceResult) + (message == null ? "" : ": " + message));
		this.serviceResult = new StatusCode(serviceResult);
	}

	public StatusCode getServiceResult() {
		return serviceResult;
	}
}
