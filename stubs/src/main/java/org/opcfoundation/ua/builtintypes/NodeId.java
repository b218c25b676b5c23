/*
 * Handles only numeric i= and string s= identifiers, unlike the OPC UA stack, which also parses g=
 * and b= forms; equality compares namespace and identifier.
 */
package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's NodeId: a namespace index with a numeric or string identifier,
 * written "ns=2;s=Name" or "ns=2;i=42" ("ns=0;" left out).
 */
public final class NodeId {

	private final int namespaceIndex;

	private final Object value;

	public NodeId(int namespaceIndex, int value) {
		this(namespaceIndex, (Object) value);
	}

	public NodeId(int namespaceIndex, String value) {
		this(namespaceIndex, (Object) value);
	}

	private NodeId(int namespaceIndex, Object value) {
		this.namespaceIndex = namespaceIndex;
		this.value = value;
	}

	public static NodeId parseNodeId(String s) throws IllegalArgumentException {
		int namespaceIndex = 0;
		String identifier = s;
		if (s.startsWith("ns=") && s.indexOf(';') > 0) {
			namespaceIndex = Integer.parseInt(s.substring(3, s.indexOf(';')));
			identifier = s.substring(s.indexOf(';') + 1);
		}
		if (identifier.startsWith("i="))
			return new NodeId(namespaceIndex, Integer.parseInt(identifier.substring(2)));
		if (identifier.startsWith("s="))
			return new NodeId(namespaceIndex, identifier.substring(2));
		throw new IllegalArgumentException("Invalid node id: " + s);
	}

	public int getNamespaceIndex() {
		return namespaceIndex;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NodeId && ((NodeId) obj).namespaceIndex == namespaceIndex
				&& ((NodeId) obj).value.equals(value);
	}

	@Override
	public int hashCode() {
		return 31 * namespaceIndex + value.hashCode();
	}

	@Override
	public String toString() {
		return (namespaceIndex == 0 ? "" : "ns=" + namespaceIndex + ";") + (value instanceof String ? "s=" : "i=") + value;
	}
}
