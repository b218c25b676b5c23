package cta.acs.opcua.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.client.UaClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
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
		helper.setMaxStringLength(client, 3);
		assertThrows(AcsJException.class, () -> dataPoint.getSync());

		helper.disconnect(client);
		assertFalse(client.isConnected());
	}

	@Test
	public void stoppingTheServerReachesTheStatusListener() throws Exception {
		List<String> messages = new CopyOnWriteArrayList<String>();
		Logger logger = Logger.getLogger(UaClientHelper.class);
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}

			@Override
			public void close() {
			}
		};
		logger.setLevel(Level.DEBUG);
		logger.addAppender(appender);
		try {
			UaClient client = helper.create(uri);
			helper.connect(client);
			server.stop();
			assertFalse(client.isConnected());
			assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("Server shutdown")));
			assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("ServerStatusError")));
		} finally {
			logger.removeAppender(appender);
		}
	}
}
