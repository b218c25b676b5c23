/*
 * Creates and drives OPC UA clients through one enum singleton, without keeping any of them.
 * create returns a client set up with a fixed application identity, English locale, security mode
 * NONE, a default UserIdentity and a shared status listener. The caller then passes that client to
 * connect, reconnect or disconnect, and may tune its endpoint limits through the setters.
 * Connection failures are wrapped into IOException and setup failures in create into
 * IllegalArgumentException, so callers handle only those.
 */
package cta.acs.opcua.da;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.SessionActivationException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UserIdentity;
import com.prosysopc.ua.client.ServerConnectionException;
import com.prosysopc.ua.client.ServerStatusListener;
import com.prosysopc.ua.client.UaClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.core.ApplicationType;
import org.opcfoundation.ua.core.ServerState;
import org.opcfoundation.ua.core.ServerStatusDataType;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.opcfoundation.ua.utils.Description;

public enum UaClientHelper {

	INSTANCE;

	private static final Logger LOGGER = Logger.getLogger(UaClientHelper.class);

	private static final String APP_NAME = "OpcUaDataAccessACS";

	/**
	 * This one listener instance is registered on every client this helper creates, so each log
	 * line names the server by the URI of the client passed in.
	 */
	private ServerStatusListener serverStatusListener = new ServerStatusListener() {

		@Override
		@Description("Called when the server state changes to Shutdown.")
		public void onShutdown(final UaClient server, final long secondsTillShutdown, final LocalizedText shutdownReason) {
			LOGGER.info(String.format("[%s] Server shutdown in %d seconds. Reason: %s\n", server.getUri(), secondsTillShutdown, shutdownReason.getText()));
		}

		@Override
		@Description("Called whenever the server state changes.")
		public void onStateChange(final UaClient server, final ServerState oldState, final ServerState newState) {
			LOGGER.debug(String.format("ServerState changed from %s to %s\n", oldState, newState));
			// Unknown is the only state logged at warn level, together with the client's last
			// server status error.
			if (newState.equals(ServerState.Unknown)) {
				LOGGER.warn("[" + server.getUri() + "] ServerStatusError: " + server.getServerStatusError());
			}
		}

		@Override
		@Description("Called whenever the server status changes, typically every StatusCheckInterval defined in the UaClient.")
		public void onStatusChange(final UaClient cl, final ServerStatusDataType status) {
			// nop
		}
	};

	/**
	 * Throws NullPointerException on a null uri; the client is returned unconnected, so connect
	 * must follow before use.
	 */
	public UaClient create(final String uri) throws IOException {
		if (uri == null) {
			throw new NullPointerException("uri == null!");
		}
		LOGGER.info("[" + uri + "] Trying to initialize client...");
		try {
			final UaClient client = new UaClient(uri);
			final ApplicationDescription appDescription = new ApplicationDescription();
			appDescription.setApplicationName(LocalizedText.english(APP_NAME));
			appDescription.setApplicationUri("urn:localhost:UA:" + APP_NAME);
			appDescription.setProductUri("urn:acs-vendor.example:UA:" + APP_NAME);
			appDescription.setApplicationType(ApplicationType.Client);
			final ApplicationIdentity identity = new ApplicationIdentity();
			identity.setApplicationDescription(appDescription);
			client.setApplicationIdentity(identity);
			client.setLocale(Locale.ENGLISH);
			client.addServerStatusListener(serverStatusListener);
			client.setTimeout(3000);
			client.setSecurityMode(SecurityMode.NONE);
			client.setUserIdentity(new UserIdentity());
			return client;
		} catch (final URISyntaxException e) {
			throw new IllegalArgumentException("ivalid server URI", e);
		} catch (final SessionActivationException e) {
			throw new IllegalArgumentException("session activation failure", e);
		}
	}

	public void reconnect(final UaClient client) throws IOException {
		if (client == null) {
			throw new NullPointerException("client == null!");
		}
		LOGGER.info("[" + client.getUri() + "] Trying to reconnect, security mode: " + client.getSecurityMode() + " ...");
		try {
			// Unlike connect, this calls the library reconnect whether or not the client is
			// connected; the status read that follows can also fail, which is why StatusException
			// is caught with the connection errors.
			client.reconnect();
			LOGGER.info("[" + client.getUri() + "] ServerStatus: " + client.getServerStatus());
		} catch (final StatusException e) {
			throw new IOException("get server status failed", e);
		} catch (final ServerConnectionException e) {
			throw new IOException("service connection failure", e);
		} catch (final ServiceException e) {
			throw new IOException("service failure", e);
		}
	}

	public void connect(final UaClient client) throws IOException {
		if (client == null) {
			throw new NullPointerException("client == null!");
		}
		// connect does nothing for a client that is already connected, so calling it twice opens
		// one connection.
		if (!client.isConnected()) {
			LOGGER.info("[" + client.getUri() + "] Trying to connect, security mode: " + client.getSecurityMode() + " ...");
			try {
				client.connect();
				LOGGER.info("[" + client.getUri() + "] ServerStatus: " + client.getServerStatus());
			} catch (final StatusException e) {
				throw new IOException("get server status failed", e);
			} catch (final ServerConnectionException e) {
				throw new IOException("service connection failure", e);
			} catch (final ServiceException e) {
				throw new IOException("service failure", e);
			}
		}
	}

	public void disconnect(final UaClient client) throws IllegalArgumentException {
		if (client == null) {
			throw new NullPointerException("client == null!");
		}
		// disconnect likewise does nothing for a client that is not connected.
		if (client.isConnected()) {
			LOGGER.info("[" + client.getUri() + "] Disconnecting client ...");
			client.disconnect();
		}
	}

	public void setMaxByteStringLength(final UaClient client, final Integer value) {
		if (client == null) {
			throw new NullPointerException("client == null!");
		}
		// Each setter passes the value, null included, straight to the client's endpoint
		// configuration without checking it.
		client.getEndpointConfiguration().setMaxByteStringLength(value);
	}

	public void setMaxArrayLength(final UaClient client, final Integer value) {
		if (client == null) {
			throw new NullPointerException("client == null!");
		}
		client.getEndpointConfiguration().setMaxArrayLength(value);
	}

	public void setMaxBufferSize(final UaClient client, final Integer value) {
		if (client == null) {
			throw new NullPointerException("client == null!");
		}
		client.getEndpointConfiguration().setMaxBufferSize(value);
	}

	public void setMaxMessageSize(final UaClient client, final Integer value) {
		if (client == null) {
			throw new NullPointerException("client == null!");
		}
		client.getEndpointConfiguration().setMaxMessageSize(value);
	}

	public void setMaxStringLength(final UaClient client, final Integer value) {
		if (client == null) {
			throw new NullPointerException("client == null!");
		}
		client.getEndpointConfiguration().setMaxStringLength(value);
	}

	public void setOperationTimeout(final UaClient client, final Integer value) {
		if (client == null) {
			throw new NullPointerException("client == null!");
		}
		client.getEndpointConfiguration().setOperationTimeout(value);
	}

}
