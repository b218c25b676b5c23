package com.prosysopc.ua;

import org.opcfoundation.ua.core.ApplicationDescription;

/**
 * Stand-in for the OPC UA client SDK's ApplicationIdentity: who the client application is.
 */
public class ApplicationIdentity {

	private ApplicationDescription applicationDescription;

	public void setApplicationDescription(ApplicationDescription applicationDescription) {
		this.applicationDescription = applicationDescription;
	}

	@Override
	public String toString() {
		return String.valueOf(applicationDescription);
	}
}
