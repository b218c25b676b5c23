/*
 * Shares one OPC UA client per server URI among callers and counts how many callers use each one.
 * connect creates the client on first use, opens the connection if needed and increments the URI's
 * counter. disconnect decrements the counter and closes and drops the client only when no counted
 * users remain. Both maps are static and keyed by the URI string; create, connect and disconnect
 * synchronize on the class so the check-then-create and count-then-close steps do not interleave.
 * shutdown closes every pooled client regardless of counts and then stops the OPC UA stack.
 */
package cta.acs.opcua.da;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.SessionActivationException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UserIdentity;
import com.prosysopc.ua.client.ServerConnectionException;
import com.prosysopc.ua.client.UaClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.core.ApplicationType;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.opcfoundation.ua.utils.StackUtils;

public enum UaClientPool {

	INSTANCE;

	private static final String APP_NAME = "OpcUaDataAccessACS";

	private static final Logger LOGGER = Logger.getLogger(UaClientPool.class);

	/**
	 * One client per server URI; entries are added in create and leave through remove or shutdown.
	 */
	private static final ConcurrentHashMap<String, UaClient> CLIENTS = new ConcurrentHashMap<String, UaClient>();

	/**
	 * Number of connect calls not yet matched by disconnect, per URI; an entry stays at zero after
	 * the last disconnect and is reused by the next connect.
	 */
	private static final ConcurrentHashMap<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<String, AtomicInteger>();

	/**
	 * Returns null when no client was created for the URI.
	 */
	UaClient getClient(final String serverUri) {
		return CLIENTS.get(serverUri);
	}

	/**
	 * Throws IllegalArgumentException instead of returning false when no client exists, so create
	 * or connect must come first.
	 */
	public static boolean isConnected(final String serverUri) {
		final UaClient client = CLIENTS.get(serverUri);
		if (client != null) {
			return client.isConnected();
		} else {
			throw new IllegalArgumentException("[" + serverUri + "] Client is not initialized.");
		}
	}

	/**
	 * Setup matches UaClientHelper.create except that no status listener is registered; the client
	 * is stored only after all setup calls succeeded, so a failure leaves no entry.
	 */
	public static synchronized void create(final String serverUri) throws IOException {
		UaClient client = CLIENTS.get(serverUri);
		if (client == null) {
			LOGGER.debug("[" + serverUri + "] Creating connection ...");
			try {
				client = new UaClient(serverUri);
				final ApplicationDescription appDescription = new ApplicationDescription();
				appDescription.setApplicationName(LocalizedText.english(APP_NAME));
				appDescription.setApplicationUri("urn:localhost:UA:" + APP_NAME);
				appDescription.setProductUri("urn:acs-vendor.example:UA:" + APP_NAME);
				appDescription.setApplicationType(ApplicationType.Client);
				final ApplicationIdentity identity = new ApplicationIdentity();
				identity.setApplicationDescription(appDescription);
				client.setApplicationIdentity(identity);
				client.setLocale(Locale.ENGLISH);
				client.setTimeout(3000);
				client.setSecurityMode(SecurityMode.NONE);
				client.setUserIdentity(new UserIdentity());
				CLIENTS.put(serverUri, client);
			} catch (final URISyntaxException e) {
				throw new IllegalArgumentException("ivalid server URI", e);
			} catch (final SessionActivationException e) {
				throw new IllegalArgumentException("session activation failure", e);
			}
		} else {
			LOGGER.trace("[" + serverUri + "] Client already created.");
		}
	}

	public static synchronized void connect(final String serverUri) throws IOException {
		// throw null check exception
		create(serverUri);
		// Looked up again because create stores the client in CLIENTS rather than returning it.
		final UaClient client = CLIENTS.get(serverUri);
		if (client == null) {
			throw new IOException("[" + serverUri + "] Create client failed.");
		}
		if (!client.isConnected()) {
			LOGGER.debug("[" + serverUri + "] Connecting, security mode: " + client.getSecurityMode() + " ...");
			try {
				client.connect();
				LOGGER.info("[" + serverUri + "] Connected, communication state: " + client.getServerState());
			} catch (final ServerConnectionException e) {
				throw new IOException("service connection failure", e);
			} catch (final ServiceException e) {
				throw new IOException("service failure", e);
			}
		}
		// The counter grows on every successful call, even when the client was already connected;
		// for example, three connect calls on one URI leave it at 3. If connecting throws, the
		// counter is not incremented.
		INSTANCE.incrementCounter(serverUri);
	}

	/**
	 * Drops only the map entry; it neither disconnects the client nor touches its counter.
	 */
	void remove(final String serverUri) {
		LOGGER.debug("[" + serverUri + "] Removing client from the pool ...");
		CLIENTS.remove(serverUri);
	}

	/**
	 * Not synchronized and leaves the counter unchanged; it needs an existing client and reports a
	 * missing one as IOException.
	 */
	public static void reconnect(final String serverUri) throws IOException {
		if (serverUri == null) {
			throw new NullPointerException("serverUri == null");
		}
		final UaClient client = CLIENTS.get(serverUri);
		if (client == null) {
			throw new IOException("[" + serverUri + "] Client is not initilized.");
		}
		LOGGER.info("[" + serverUri + "] Trying to reconnect, security mode: " + client.getSecurityMode() + " ...");
		try {
			client.reconnect();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("[" + serverUri + "] Reconnected, server status: " + client.getServerStatus());
			}
		} catch (final StatusException e) {
			throw new IOException("[" + serverUri + "] Get server status failed.", e);
		} catch (final ServerConnectionException e) {
			throw new IOException("[" + serverUri + "] Service connection failure.", e);
		} catch (final ServiceException e) {
			throw new IOException("[" + serverUri + "] Service failure.", e);
		}
	}

	public static synchronized void disconnect(final String serverUri) throws IllegalArgumentException {
		if (serverUri == null) {
			throw new NullPointerException("uri == null!");
		}

		// With two users the counter goes from 2 to 1 and the method returns here; the second call
		// brings it to 0 and falls through. A URI with no counter also yields 0 and falls through.
		if (INSTANCE.decrementCounter(serverUri) > 0) {
			return;
		}

		final UaClient client = CLIENTS.get(serverUri);
		if (client == null) {
			LOGGER.warn("[" + serverUri + "] No client to disconnect.");
			return;
		}

		// Only a connected client is disconnected and removed; one that is not connected stays in
		// CLIENTS and is reused by the next connect.
		if (client.isConnected()) {
			LOGGER.info("[" + client.getUri() + "] Disconnecting client ...");
			client.disconnect();
			INSTANCE.remove(serverUri);
		}
	}

	public static void shutdown() {
		LOGGER.trace("Shutting down OPC UA stack and connections ...");
		// Iterates over a sorted copy of the keys, because disconnect removes entries from CLIENTS
		// during the loop.
		final ConcurrentSkipListSet<String> uris = new ConcurrentSkipListSet<String>(CLIENTS.keySet());
		for (final String uri : uris) {
			try {
				// Counted users are dropped so that disconnect reaches the client.
				COUNTERS.remove(uri);
				disconnect(uri);
			} catch (final Throwable e) {
				// A failure for one URI is logged and the loop goes on with the rest.
				LOGGER.warn("[" + uri + "] Disconnect client failed: " + e.getMessage());
			}
		}
		// Clearing afterwards also drops clients that were not connected and so were left in place
		// by disconnect.
		CLIENTS.clear();
		COUNTERS.clear();
		// The stack is shut down only while its blocking executor still exists; otherwise a
		// warning is logged.
		if (StackUtils.BLOCKING_EXECUTOR != null) {
			try {
				StackUtils.shutdown();
				LOGGER.debug("OPC UA stack and connections are shutted down.");
			} catch (final Throwable e) {
				LOGGER.error("OPC UA stack shutdown failed: " + e.getMessage());
			}
		} else {
			LOGGER.warn("OPC UA stack is already shutted down.");
		}
	}

	private int incrementCounter(final String uri) {
		AtomicInteger value = COUNTERS.get(uri);
		// When two callers race here, each builds a counter but putIfAbsent stores only the first;
		// the other caller adopts the stored one, so no increment is lost.
		if (value == null) {
			final AtomicInteger newValue = new AtomicInteger();
			value = COUNTERS.putIfAbsent(uri, newValue);
			if (value == null) {
				value = newValue;
			}
		}
		final int res = value.incrementAndGet();
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("[" + uri + "] Connection added, now " + res + " alive connections ...");
		}
		return res;
	}

	private int decrementCounter(final String uri) {
		final AtomicInteger value = COUNTERS.get(uri);
		// A missing counter yields 0 without creating one; an existing counter at 0 goes to -1,
		// which disconnect treats the same as 0.
		final int res = (value == null ? 0 : value.decrementAndGet());
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("[" + uri + "] Connection removed, still " + res + " alive connections ...");
		}
		return res;
	}

	/**
	 * The endpoint setters need a client from create or connect; a missing one is reported as
	 * NullPointerException with the URI in the message.
	 */
	public static void setMaxByteStringLength(final String serverUri, final Integer value) {
		final UaClient client = CLIENTS.get(serverUri);
		if (client == null) {
			throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
		}
		client.getEndpointConfiguration().setMaxByteStringLength(value);
	}

	public static void setMaxArrayLength(final String serverUri, final Integer value) {
		final UaClient client = CLIENTS.get(serverUri);
		if (client == null) {
			throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
		}
		client.getEndpointConfiguration().setMaxArrayLength(value);
	}

	public static void setMaxBufferSize(final String serverUri, final Integer value) {
		final UaClient client = CLIENTS.get(serverUri);
		if (client == null) {
			throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
		}
		client.getEndpointConfiguration().setMaxBufferSize(value);
	}

	public static void setMaxMessageSize(final String serverUri, final Integer value) {
		final UaClient client = CLIENTS.get(serverUri);
		if (client == null) {
			throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
		}
		client.getEndpointConfiguration().setMaxMessageSize(value);
	}

	public static void setMaxStringLength(final String serverUri, final Integer value) {
		final UaClient client = CLIENTS.get(serverUri);
		if (client == null) {
			throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
		}
		client.getEndpointConfiguration().setMaxStringLength(value);
	}

	public static void setOperationTimeout(final String serverUri, final Integer value) {
		final UaClient client = CLIENTS.get(serverUri);
		if (client == null) {
			throw new NullPointerException("[" + serverUri + "] Client is not initilized.");
		}
		client.getEndpointConfiguration().setOperationTimeout(value);
	}

}
