package org.opcfoundation.ua.core;

/**
 * Stand-in for the OPC UA stack's EventFilter: the fields an event item selects and the where
 * clause that an event must pass.
 */
public class EventFilter {

	private SimpleAttributeOperand[] selectClauses;

	private ContentFilter whereClause;

	public SimpleAttributeOperand[] getSelectClauses() {
		return selectClauses;
	}

	public void setSelectClauses(SimpleAttributeOperand[] selectClauses) {
		this.selectClauses = selectClauses;
	}

	public ContentFilter getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(ContentFilter whereClause) {
		this.whereClause = whereClause;
	}
}
