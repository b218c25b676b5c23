package com.prosysopc.ua;

import java.util.ArrayList;
import java.util.List;

import org.opcfoundation.ua.core.ContentFilter;
import org.opcfoundation.ua.core.ContentFilterElement;
import org.opcfoundation.ua.core.FilterOperand;
import org.opcfoundation.ua.core.FilterOperator;
import org.opcfoundation.ua.encoding.EncoderContext;

/**
 * Stand-in for the OPC UA client SDK's ContentFilterBuilder: collects content filter elements in
 * the order they are added.
 */
public class ContentFilterBuilder {

	private final List<ContentFilterElement> elements = new ArrayList<ContentFilterElement>();

	public ContentFilterBuilder(EncoderContext encoderContext) {
	}

	public void add(FilterOperator operator, FilterOperand[] operands) {
		elements.add(new ContentFilterElement(operator, operands));
	}

	public ContentFilter getContentFilter() {
		return new ContentFilter(elements.toArray(new ContentFilterElement[0]));
	}
}
