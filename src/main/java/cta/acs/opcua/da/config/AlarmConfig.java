/*
 * Holds one alarm definition made of six required fields and can parse it from a comma-separated
 * key:value text. valueOf splits the text into a map and passes the entries to the constructor.
 * The constructor rejects missing or blank fields and stores strings trimmed. toString writes the
 * same key:value form back, so its output parses again as long as no value contains a comma or a
 * colon.
 */
package cta.acs.opcua.da.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Alarm configuration:
 * 
 */
public class AlarmConfig {

	/**
	 * These keys are read by valueOf and written by toString; valueOf accepts any other key but
	 * ignores it.
	 */
	public static final String KEY_NODEID = "nodeId";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_SEVERITY_THRESHOLD = "severityThreshold";
	public static final String KEY_FAULT_MEMBER = "faultMember";
	public static final String KEY_FAULT_FAMILY = "faultFamily";
	public static final String KEY_FAULT_CODE = "faultCode";

	/**
	 * valueOf places both delimiters inside regular expressions with optional surrounding
	 * whitespace, so they must not be regex metacharacters unless quoted.
	 */
	private static final Object ENTRY_DELIMITER = ",";
	private static final Object VALUE_DELIMITER = ":";

	// Attributes
	private final String nodeId;
	private final String source;
	private final Integer severityThreshold;
	private final String faultFamily;
	private final String faultMember;
	private final Integer faultCode;

	/**
	 * Instantiation.
	 * 
	 * @param severityThreshold Required.
	 * @param source Required.
	 * @param nodeId Required.
	 * @param faultFamily Required.
	 * @param faultMember Required.
	 * @param faultCode Required.
	 * @throws IllegalArgumentException
	 */
	public AlarmConfig(Integer severityThreshold, String source, String nodeId,
			String faultFamily, String faultMember, Integer faultCode) throws IllegalArgumentException {

		if (severityThreshold == null) {
			throw new IllegalArgumentException("invalid argument 'severityThreshold'");
		}
		this.severityThreshold = severityThreshold;

		// Trimming happens inside the condition, so a whitespace-only value such as "  " is
		// rejected and a stored value never has outer spaces.
		if (source == null || (source = source.trim()).isEmpty()) {
			throw new IllegalArgumentException("invalid argument 'source'");
		}
		this.source = source;

		if (nodeId == null || (nodeId = nodeId.trim()).isEmpty()) {
			throw new IllegalArgumentException("invalid argument 'nodeId'");
		}
		this.nodeId = nodeId;

		if (faultFamily == null || (faultFamily = faultFamily.trim()).isEmpty()) {
			throw new IllegalArgumentException("invalid argument 'faultFamily'");
		}
		this.faultFamily = faultFamily;

		if (faultMember == null || (faultMember = faultMember.trim()).isEmpty()) {
			throw new IllegalArgumentException("invalid argument 'faultMember'");
		}
		this.faultMember = faultMember;

		if (faultCode == null) {
			throw new IllegalArgumentException("invalid argument 'faultCode'");
		}
		this.faultCode = faultCode;
	}

	/**
	 * Value of an alarm configuration.
	 * 
	 * @param s The alarm configuration string.
	 * @return A valid alarm configuration.
	 * @throws IllegalArgumentException
	 */
	public static AlarmConfig valueOf(String s) throws IllegalArgumentException {
		// Parse
		final Map<String, String> map = new HashMap<String, String>(5);
		// The text "source: A , nodeId:x" splits into "source: A" and "nodeId:x". Empty entries
		// from doubled or trailing commas are skipped below. A null text fails here with
		// NullPointerException.
		String[] entries = s.split("\\s*" + ENTRY_DELIMITER + "\\s*");
		for (String entry : entries) {
			if ((entry = entry.trim()).isEmpty()) {
				continue; // Skip empty case
			}

			// Only the text between the first and any second colon is kept. An entry made only of
			// colons splits into nothing and is rejected. A key with no colon maps to null, which
			// the constructor then rejects.
			String[] key_value = entry.split("\\s*" + VALUE_DELIMITER + "\\s*");
			if (key_value.length <= 0) {
				throw new IllegalArgumentException("invalid key in: " + entry);
			}
			String key = key_value[0].trim();
			if (key.isEmpty() || map.containsKey(key)) {
				throw new IllegalArgumentException("invalid/duplicate key: " + key);
			}
			map.put(key, key_value.length > 1 ? key_value[1].trim() : null);
		}

		// Create new instance
		String severityThreshold = map.get(KEY_SEVERITY_THRESHOLD);
		// For non-numeric text, Integer.valueOf throws NumberFormatException, which is an
		// IllegalArgumentException, so every parse failure has the declared type.
		String faultCode = map.get(KEY_FAULT_CODE);
		return new AlarmConfig(severityThreshold == null ? null : Integer.valueOf(severityThreshold), map.get(KEY_SOURCE),
				map.get(KEY_NODEID), map.get(KEY_FAULT_FAMILY), map.get(KEY_FAULT_MEMBER), faultCode == null ? null : Integer
						.valueOf(faultCode));
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getSource() {
		return source;
	}

	public Integer getSeverityThreshold() {
		return severityThreshold;
	}

	public String getFaultFamily() {
		return faultFamily;
	}

	public String getFaultMember() {
		return faultMember;
	}

	public Integer getFaultCode() {
		return faultCode;
	}

	@Override
	public String toString() {
		// Fields are written in a fixed order, as in "severityThreshold:3,source:S,nodeId:N,...".
		StringBuilder sb = new StringBuilder();
		sb.append(KEY_SEVERITY_THRESHOLD).append(VALUE_DELIMITER).append(severityThreshold);
		sb.append(ENTRY_DELIMITER);
		sb.append(KEY_SOURCE).append(VALUE_DELIMITER).append(source);
		sb.append(ENTRY_DELIMITER);
		sb.append(KEY_NODEID).append(VALUE_DELIMITER).append(nodeId);
		sb.append(ENTRY_DELIMITER);
		sb.append(KEY_FAULT_FAMILY).append(VALUE_DELIMITER).append(faultFamily);
		sb.append(ENTRY_DELIMITER);
		sb.append(KEY_FAULT_MEMBER).append(VALUE_DELIMITER).append(faultMember);
		sb.append(ENTRY_DELIMITER);
		sb.append(KEY_FAULT_CODE).append(VALUE_DELIMITER).append(faultCode);
		return sb.toString();
	}

}
