/*
 * Tests how UaClientPool shares one UaClient per URI. Each data point opened on a URI counts
 * against that client. The last close disconnects the client and drops the URI, after which
 * isConnected throws IllegalArgumentException. Further tests cover reconnect and shutdown, a
 * malformed URI, calls made while the server is down, a close that fails because the server has
 * stopped, and array limits set per URI.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.client.UaClient;

import java.io.IOException;

import org.junit.Test;
import org.opcfoundation.ua.core.Identifiers;

public class UaClientPoolTest extends StandInTest {

	@Test
	public void dataPointsOnOneUriShareOneClientUntilTheLastCloses() throws Exception {
		server.addVariable("ns=2;s=A", Identifiers.Double, 1.5);
		UaDataSupport first = new UaDataSupport(uri, "ns=2;s=A");
		UaDataSupport second = new UaDataSupport(uri, "ns=2;s=A");
		UaClient client = first.getUaClient();
		assertSame(client, second.getUaClient());
		assertEquals(1.5, second.getSync());

		first.close();
		// After only one of the two data points is closed, the shared client stays connected.
		assertTrue(UaClientPool.isConnected(uri));
		second.close();
		assertFalse(client.isConnected());
		// Once no data point is left, the URI is unknown to the pool.
		assertThrows(IllegalArgumentException.class, () -> UaClientPool.isConnected(uri));
	}

	@Test
	public void reconnectKeepsTheClientAndShutdownDisconnectsIt() throws Exception {
		UaClientPool.connect(uri);
		UaClient client = UaClientPool.INSTANCE.getClient(uri);
		UaClientPool.reconnect(uri);
		assertTrue(UaClientPool.isConnected(uri));
		assertSame(client, UaClientPool.INSTANCE.getClient(uri));

		UaClientPool.shutdown();
		assertFalse(client.isConnected());
		assertThrows(IllegalArgumentException.class, () -> UaClientPool.isConnected(uri));
		// After shutdown, the pool has no client for the URI, so reconnect throws IOException.
		assertThrows(IOException.class, () -> UaClientPool.reconnect(uri));
	}

	@Test
	public void anInvalidUriIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> new UaDataSupport("not a uri", "ns=2;s=A"));
	}

	@Test
	public void withoutServerTheDataPointsCallsFailUntilItStarts() throws Exception {
		server.stop();
		UaDataSupport dataPoint = new UaDataSupport(uri, "ns=2;s=A");
		CompletionHolder completion = new CompletionHolder();
		assertThrows(AcsJException.class, () -> dataPoint.get(completion));
		// A failed get leaves a non-zero code in the completion as well as throwing.
		assertNotEquals(0, completion.value.code);
		assertThrows(AcsJException.class, () -> dataPoint.set(1.0, completion));
		server.addVariable("ns=2;s=A", Identifiers.Double, 1.5);
		server.start();
		// The same data point works once the server starts, without being created again.
		assertEquals(1.5, dataPoint.getSync());
	}

	@Test
	public void aDataPointClosedAfterItsServerStoppedIsNoLongerCounted() throws Exception {
		server.addVariable("ns=2;s=A", Identifiers.Double, 1.5);
		UaDataSupport first = new UaDataSupport(uri, "ns=2;s=A");
		first.addValueChangeListener((source, oldValue, newValue) -> {
		});
		server.stop();
		// Close throws because the server is down, yet the data point is still removed from the
		// count. Opening and closing one new data point is then enough to drop the URI.
		assertThrows(IOException.class, () -> first.close());
		server.start();
		new UaDataSupport(uri, "ns=2;s=A").close();
		assertThrows(IllegalArgumentException.class, () -> UaClientPool.isConnected(uri));
	}

	@Test
	public void endpointLimitsBoundWhatTheClientReceives() throws Exception {
		server.addVariable("ns=2;s=Array", Identifiers.Double, new Double[] { 1.0, 2.0, 3.0, 4.0 });
		try (UaDataSupport dataPoint = new UaDataSupport(uri, "ns=2;s=Array")) {
			// A limit of 3 is below the node's four elements, so the read fails; raising the limit
			// to 4 lets it through.
			UaClientPool.setMaxArrayLength(uri, 3);
			assertThrows(AcsJException.class, () -> dataPoint.getSync());
			UaClientPool.setMaxArrayLength(uri, 4);
			assertNotNull(dataPoint.getSync());
		}
	}
}
