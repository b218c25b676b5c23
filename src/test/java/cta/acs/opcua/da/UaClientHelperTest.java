/*
 * Tests UaClientHelper on a client it creates itself rather than one taken from the pool. The
 * first test connects, reads through a data point built on that client, reconnects, sets a string
 * limit that makes reads fail, and disconnects. The second test checks that a stopping server is
 * logged by the client's status listener.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.client.UaClient;


import org.junit.Test;
import org.opcfoundation.ua.core.Identifiers;

public class UaClientHelperTest extends StandInTest {

	private final UaClientHelper helper = UaClientHelper.INSTANCE;

	@Test
	public void anOwnClientConnectsReadsReconnectsAndDisconnects() throws Exception {
		server.addVariable("ns=2;s=Name", Identifiers.String, "dish");
		UaClient client = helper.create(uri);
		helper.connect(client);
		UaDataSupport dataPoint = new UaDataSupport(client, "ns=2;s=Name");
		assertEquals("dish", dataPoint.getSync());

		helper.reconnect(client);
		assertTrue(client.isConnected());
		// A maximum string length of 3 is shorter than the four characters of "dish", so the next
		// read fails.
		helper.setMaxStringLength(client, 3);
		assertThrows(AcsJException.class, () -> dataPoint.getSync());

		helper.disconnect(client);
		assertFalse(client.isConnected());
	}

	@Test
	public void stoppingTheServerReachesTheStatusListener() throws Exception {
		logTo(UaClientHelper.class);
		UaClient client = helper.create(uri);
		helper.connect(client);
		server.stop();
		assertFalse(client.isConnected());
		// Both the shutdown notice and a ServerStatusError must already be in the log by the time
		// stop has returned.
		assertTrue(log.toString(), log.stream().anyMatch(m -> m.contains("Server shutdown")));
		assertTrue(log.toString(), log.stream().anyMatch(m -> m.contains("ServerStatusError")));
	}
}
