/*
 * Holds a client's self-description through setters only, whereas the stack's class also has
 * getters.
 */
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.LocalizedText;

/**
 * Stand-in for the OPC UA stack's ApplicationDescription: how an application names itself.
 */
public class ApplicationDescription {

	private LocalizedText applicationName;

	private String applicationUri;

	private String productUri;

	private ApplicationType applicationType;

	public void setApplicationName(LocalizedText applicationName) {
		this.applicationName = applicationName;
	}

	public void setApplicationUri(String applicationUri) {
		this.applicationUri = applicationUri;
	}

	public void setProductUri(String productUri) {
		this.productUri = productUri;
	}

	public void setApplicationType(ApplicationType applicationType) {
		this.applicationType = applicationType;
	}

	@Override
	public String toString() {
		return applicationType + " " + applicationName + " <" + applicationUri + "> of <" + productUri + ">";
	}
}
