package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's QualifiedName: a browse name in a namespace.
 */
public final class QualifiedName {

	private final int namespaceIndex;

	private final String name;

	public QualifiedName(String name) {
		this(0, name);
	}

	public QualifiedName(int namespaceIndex, String name) {
		this.namespaceIndex = namespaceIndex;
		this.name = name;
	}

	public int getNamespaceIndex() {
		return namespaceIndex;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return namespaceIndex == 0 ? name : namespaceIndex + ":" + name;
	}
}
