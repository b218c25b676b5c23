/*
 * Checks that AlarmConfig.valueOf accepts key:value pairs in any order, with spaces around keys,
 * values and commas and with a trailing comma, and that toString writes them in one fixed order. A
 * missing key, a repeated key or a non-numeric fault code must raise IllegalArgumentException.
 */
package cta.acs.opcua.da.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AlarmConfigTest {

	/**
	 * The order that toString must write, from severityThreshold to faultCode. The nodeId value
	 * keeps its '=' and ';' untouched.
	 */
	private static final String CONFIG = "severityThreshold:500,source:Drive,nodeId:ns=2;s=Drive,faultFamily:Mount,"
			+ "faultMember:Drive1,faultCode:7";

	@Test
	public void valueOfReadsWhatToStringWrites() {
		AlarmConfig config = AlarmConfig.valueOf(" faultCode : 7, faultMember:Drive1 ,faultFamily:Mount,nodeId:ns=2;s=Drive,"
				+ "source:Drive,severityThreshold:500,");
		assertEquals(CONFIG, config.toString());
		assertEquals(Integer.valueOf(500), config.getSeverityThreshold());
		assertEquals("ns=2;s=Drive", config.getNodeId());
		assertEquals("Mount", config.getFaultFamily());
		assertEquals(Integer.valueOf(7), config.getFaultCode());
		assertEquals(CONFIG, AlarmConfig.valueOf(CONFIG).toString());
	}

	@Test
	public void aMissingFieldOrARepeatedKeyIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> AlarmConfig.valueOf(CONFIG.replace("source:Drive,", "")));
		// Appending gives a second source key, so the input is rejected as a duplicate, not as a
		// missing field.
		assertThrows(IllegalArgumentException.class, () -> AlarmConfig.valueOf(CONFIG + ",source:Other"));
		assertThrows(IllegalArgumentException.class, () -> AlarmConfig.valueOf(CONFIG.replace("faultCode:7", "faultCode:x")));
	}
}
