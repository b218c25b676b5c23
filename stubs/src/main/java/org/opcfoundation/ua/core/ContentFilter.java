package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's ContentFilter: elements whose first one is the filter's result.
 */
public class ContentFilter {

	private final ContentFilterElement[] elements;

	public ContentFilter(ContentFilterElement[] elements) {
		this.elements = elements;
	}

	public ContentFilterElement[] getElements() {
		return elements;
	}
}
