package org.opcfoundation.ua.builtintypes;

/**
 * Stand-in for the OPC UA stack's LocalizedText. The stand-ins speak English only, so it holds the
 * text alone.
 */
public final class LocalizedText {

	private final String text;

	private LocalizedText(String text) {
		this.text = text;
	}

	public static LocalizedText english(String text) {
		return new LocalizedText(text);
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
