package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's ContentFilterElement: an operator with its operands.
 */
public class ContentFilterElement {

	private final FilterOperator filterOperator;

	private final FilterOperand[] filterOperands;

	public ContentFilterElement(FilterOperator filterOperator, FilterOperand[] filterOperands) {
		this.filterOperator = filterOperator;
		this.filterOperands = filterOperands;
	}

	public FilterOperator getFilterOperator() {
		return filterOperator;
	}

	public FilterOperand[] getFilterOperands() {
		return filterOperands;
	}
}
