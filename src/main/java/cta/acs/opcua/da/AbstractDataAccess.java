/*
 * Base for classes that reach a fixed list of OPC UA nodes on one server. The constructor parses
 * each node id string once, and keeps the strings and the parsed ids in two arrays of the same
 * order, so an index from getNodeIndex addresses both. The client is either passed in or fetched
 * from UaClientPool by server URI. getUaClient reconnects through the pool whenever the client is
 * not connected, and close asks the pool to disconnect that URI in either case.
 */
package cta.acs.opcua.da;

import com.prosysopc.ua.client.UaClient;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.opcfoundation.ua.builtintypes.NodeId;

public abstract class AbstractDataAccess implements Closeable {
	
	/**
	 * Named after the runtime subclass through getClass, so log lines show the concrete class.
	 */
	protected final Logger logger = Logger.getLogger(this.getClass());

	private final String serverURI;
	
	/**
	 * Parallel to nodeIdRefs: nodeIds[i] is parsed from nodeIdRefs[i].
	 */
	private final NodeId[] nodeIds;
	
	/**
	 * Not final because getUaClient swaps in the pool's client after a reconnect.
	 */
	private UaClient uaClient;
	
	protected final String[] nodeIdRefs;

	public AbstractDataAccess(String serverURI, String... nodeIdRefs) throws IllegalArgumentException {
		if (serverURI == null)
			throw new IllegalArgumentException("serverURI == null");
		this.serverURI = serverURI;
		if (nodeIdRefs == null)
			throw new IllegalArgumentException("nodeIdRefs == null");
		int len = nodeIdRefs.length;
		if (len == 0)
			throw new IllegalArgumentException("nodeIdRefs can no be empty.");
		this.nodeIdRefs = nodeIdRefs;
		nodeIds = new NodeId[len];
		for (int i = 0; i < len; ++i)
			nodeIds[i] = NodeId.parseNodeId(nodeIdRefs[i]);
		// A failed connect is only logged, so construction still succeeds. uaClient then holds
		// the pool's unconnected client, and getUaClient tries to connect it again.
		try {
			UaClientPool.connect(serverURI);
		} catch (IOException e) {
			logger.error(getNodeIdRefsAsStr() + " Connect to \"" + serverURI + "\" failed: " + e.getMessage());
		}
		uaClient = UaClientPool.INSTANCE.getClient(serverURI);
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * No connect attempt is made here. serverURI comes from the given client, and later reconnects
	 * and close pass that URI to the pool.
	 */
	public AbstractDataAccess(UaClient uaClient, String... nodeIdRefs) throws IllegalArgumentException {
		if (nodeIdRefs == null)
			throw new IllegalArgumentException("nodeIdRefs == null");
		int len = nodeIdRefs.length;
		if (len == 0)
			throw new IllegalArgumentException("nodeIdRefs can no be empty.");
		this.nodeIdRefs = nodeIdRefs;
		if (uaClient == null)
			throw new IllegalArgumentException("uaClient == null");
		this.uaClient = uaClient;
		this.serverURI = uaClient.getUri();
		nodeIds = new NodeId[len];
		for (int i = 0; i < len; ++i)
			nodeIds[i] = NodeId.parseNodeId(nodeIdRefs[i]);
	}
	
	public String getServerURI() {
		return serverURI;
	}
	
	/**
	 * Returns the array given to the constructor, not a copy.
	 */
	public String[] getNodeIdRefs() {
		return this.nodeIdRefs;
	}
	
	/**
	 * Prefix of every log line. For example, refs {"ns=2;s=A","ns=2;s=B"} give "[ns=2;s=A,
	 * ns=2;s=B]".
	 */
	public String getNodeIdRefsAsStr() {
		return nodeIdRefs == null || nodeIdRefs.length == 0 ? "[]" : Arrays.asList(nodeIdRefs).toString();
	}
	
	public String getNodeIdRef(int index) {
		return this.nodeIdRefs[index];
	}
	
	/**
	 * After a reconnect the field holds the pool's client, even if this object was built with a
	 * client passed in. IOException from the pool's connect propagates.
	 */
	UaClient getUaClient() throws IOException {
		if (uaClient == null)
			throw new IOException("uaClient == null!");
		if (!uaClient.isConnected()) {
			if (logger.isDebugEnabled())
				logger.debug(getNodeIdRefsAsStr() + " Client is not connected. Trying to connect ...");
			UaClientPool.connect(serverURI);
			uaClient = UaClientPool.INSTANCE.getClient(serverURI);
		}
		return uaClient;
	}
	
	public int countNodes() {
		return nodeIdRefs.length;
	}
	
	/**
	 * Linear search where the first match wins, so for refs {"a","b","a"} the ref "a" gives 0.
	 */
	public int getNodeIndex(String nodeIdRef) throws NullPointerException, IllegalArgumentException {
		if (nodeIdRef == null)
			throw new NullPointerException("nodeIdRef == null");
		for (int index = 0; index < nodeIdRefs.length; ++index)
			if (nodeIdRef.equals(nodeIdRefs[index]))
				return index;
		throw new IllegalArgumentException("invalid nodeIdRef:" + nodeIdRef);
	}

	
	NodeId[] getNodeIds() {
		return nodeIds;
	}
	
	/**
	 * Only asks the pool to disconnect; the uaClient field is left as is.
	 */
	@Override
	public void close() throws IOException {
		if (logger.isTraceEnabled())
			logger.trace(getNodeIdRefsAsStr() + " Closing data access ...");
		UaClientPool.disconnect(serverURI);
	}
}
