package com.prosysopc.ua.client;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.MethodCallStatusException;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.SessionActivationException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UserIdentity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.ServiceResponse;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.core.CallMethodRequest;
import org.opcfoundation.ua.core.CallMethodResult;
import org.opcfoundation.ua.core.CallResponse;
import org.opcfoundation.ua.core.ServerState;
import org.opcfoundation.ua.core.ServerStatusDataType;
import org.opcfoundation.ua.core.StatusCodes;
import org.opcfoundation.ua.core.TimestampsToReturn;
import org.opcfoundation.ua.encoding.EncoderContext;
import org.opcfoundation.ua.transport.AsyncResult;
import org.opcfoundation.ua.transport.EndpointConfiguration;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.opcfoundation.ua.utils.StackUtils;

import standin.UaServerStandIn;

/**
 * Stand-in for the OPC UA client SDK's UaClient. It connects to the stand-in server started at its
 * URI in the same JVM (standin.UaServerStandIn) and reads, writes, calls and subscribes there.
 * What it receives is checked against its endpoint configuration's limits; calls are bounded by
 * the smaller of its timeout and the operation timeout.
 */
public class UaClient {

	private static final AtomicLong SUBSCRIPTION_IDS = new AtomicLong();

	private final String uri;

	private final EndpointConfiguration endpointConfiguration = new EndpointConfiguration();

	private final AddressSpace addressSpace = new AddressSpace(this);

	private final EncoderContext encoderContext = new EncoderContext();

	private final List<ServerStatusListener> serverStatusListeners = new CopyOnWriteArrayList<ServerStatusListener>();

	private final Map<UnsignedInteger, Subscription> subscriptions = new ConcurrentHashMap<UnsignedInteger, Subscription>();

	private final Runnable serverStopListener = this::serverStopped;

	private ApplicationIdentity applicationIdentity;

	private Locale locale;

	private UserIdentity userIdentity;

	private SecurityMode securityMode;

	private long timeout;

	private volatile UaServerStandIn server;

	private volatile ServiceException serverStatusError;

	public UaClient(String uri) throws URISyntaxException {
		if (new URI(uri).getScheme() == null)
			throw new URISyntaxException(uri, "No scheme");
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setApplicationIdentity(ApplicationIdentity applicationIdentity) {
		this.applicationIdentity = applicationIdentity;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setUserIdentity(UserIdentity userIdentity) throws SessionActivationException {
		this.userIdentity = userIdentity;
	}

	public SecurityMode getSecurityMode() {
		return securityMode;
	}

	public void setSecurityMode(SecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public EndpointConfiguration getEndpointConfiguration() {
		return endpointConfiguration;
	}

	public AddressSpace getAddressSpace() {
		return addressSpace;
	}

	public EncoderContext getEncoderContext() {
		return encoderContext;
	}

	public void addServerStatusListener(ServerStatusListener listener) {
		serverStatusListeners.add(listener);
	}

	public synchronized void connect() throws ServiceException {
		UaServerStandIn found = UaServerStandIn.find(uri);
		if (found == null)
			throw new ServerConnectionException("No server at " + uri);
		found.addStopListener(serverStopListener);
		server = found;
		serverStatusError = null;
	}

	public synchronized void reconnect() throws ServiceException {
		disconnect();
		connect();
	}

	public synchronized void disconnect() {
		if (server != null)
			server.removeStopListener(serverStopListener);
		server = null;
	}

	public boolean isConnected() {
		return server != null;
	}

	UaServerStandIn connectedServer() {
		return server;
	}

	UaServerStandIn server() throws ServiceException {
		UaServerStandIn connected = server;
		if (connected == null)
			throw new ServiceException(StatusCodes.Bad_ServerNotConnected, uri);
		return connected;
	}

	private void serverStopped() {
		server = null;
		serverStatusError = new ServiceException(StatusCodes.Bad_Shutdown, "Server stopped: " + uri);
		for (ServerStatusListener listener : serverStatusListeners)
			listener.onShutdown(this, 0, LocalizedText.english("Server stopped"));
		for (ServerStatusListener listener : serverStatusListeners)
			listener.onStateChange(this, ServerState.Running, ServerState.Unknown);
	}

	public ServerState getServerState() {
		return isConnected() ? ServerState.Running : ServerState.Unknown;
	}

	public ServerStatusDataType getServerStatus() throws StatusException {
		if (!isConnected())
			throw new StatusException(new StatusCode(StatusCodes.Bad_ServerNotConnected));
		// Only the state is filled in here, unlike the real SDK, which reads the server's status
		// node with its start time, current time and build info.
		return new ServerStatusDataType(ServerState.Running);
	}

	public ServiceException getServerStatusError() {
		return serverStatusError;
	}

	public DataValue readValue(NodeId nodeId) throws ServiceException, StatusException {
		return readValues(new NodeId[] { nodeId }, TimestampsToReturn.Both)[0];
	}

	public DataValue[] readValues(NodeId[] nodeIds, TimestampsToReturn timestampsToReturn) throws ServiceException {
		UaServerStandIn connected = server();
		DataValue[] dataValues = new DataValue[nodeIds.length];
		Object[] values = new Object[nodeIds.length];
		for (int i = 0; i < nodeIds.length; i++) {
			dataValues[i] = connected.read(nodeIds[i]);
			values[i] = dataValues[i].isNull() ? null : dataValues[i].getValue().getValue();
		}
		received(values);
		return dataValues;
	}

	/**
	 * A value or a Variant; true once written, a bad status thrown.
	 */
	public Boolean writeValue(NodeId nodeId, Object value) throws ServiceException, StatusException {
		StatusCode status = writeValues(new NodeId[] { nodeId }, new Object[] { value })[0];
		if (!status.isGood())
			throw new StatusException(status);
		return true;
	}

	public StatusCode[] writeValues(NodeId[] nodeIds, Object[] values) throws ServiceException, StatusException {
		UaServerStandIn connected = server();
		StatusCode[] statusCodes = new StatusCode[nodeIds.length];
		for (int i = 0; i < nodeIds.length; i++)
			statusCodes[i] = connected.write(nodeIds[i], values[i] instanceof Variant ? ((Variant) values[i]).getValue() : values[i]);
		return statusCodes;
	}

	public Variant[] call(NodeId objectId, NodeId methodId, Variant[] inputArguments)
			throws ServiceException, MethodCallStatusException {
		UaServerStandIn connected = server();
		Object[] inputs = new Object[inputArguments.length];
		for (int i = 0; i < inputs.length; i++)
			inputs[i] = inputArguments[i] == null ? null : inputArguments[i].getValue();
		Future<Object[]> outputs = StackUtils.getBlockingExecutor().submit(() -> connected.call(objectId, methodId, inputs));
		try {
			Object[] values = received(outputs.get(callTimeout(), TimeUnit.MILLISECONDS));
			Variant[] variants = new Variant[values.length];
			for (int i = 0; i < values.length; i++)
				variants[i] = new Variant(values[i]);
			return variants;
		} catch (TimeoutException e) {
			outputs.cancel(true);
			throw new ServiceException(StatusCodes.Bad_Timeout, "Call " + methodId + " took longer than " + callTimeout() + " ms");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceException(StatusCodes.Bad_Timeout, "Call " + methodId + " interrupted");
		} catch (ExecutionException e) {
			throw new MethodCallStatusException(((ServiceResultException) e.getCause()).getStatusCode());
		}
	}

	/**
	 * Calls the methods on the stack's executor; a method's bad status goes into its result, a
	 * failed service call fails the whole result.
	 */
	public AsyncResult<ServiceResponse> callAsync(CallMethodRequest[] requests) {
		AsyncResult<ServiceResponse> result = new AsyncResult<ServiceResponse>();
		StackUtils.getBlockingExecutor().execute(() -> {
			CallMethodResult[] results = new CallMethodResult[requests.length];
			try {
				for (int i = 0; i < requests.length; i++)
					try {
						results[i] = new CallMethodResult(StatusCode.GOOD, call(requests[i].getObjectId(),
								requests[i].getMethodId(), requests[i].getInputArguments()));
					} catch (MethodCallStatusException e) {
						results[i] = new CallMethodResult(e.getStatusCode(), null);
					}
				result.setResult(new CallResponse(results));
			} catch (ServiceException e) {
				result.setError(new ServiceResultException(e.getServiceResult().getValue(), e.getMessage()));
			}
		});
		return result;
	}

	private long callTimeout() {
		Integer operationTimeout = endpointConfiguration.getOperationTimeout();
		long bound = timeout > 0 ? timeout : Long.MAX_VALUE;
		return operationTimeout != null && operationTimeout > 0 ? Math.min(bound, operationTimeout) : bound;
	}

	private Object[] received(Object[] values) throws ServiceException {
		try {
			endpointConfiguration.checkReceived(values);
			return values;
		} catch (ServiceResultException e) {
			throw new ServiceException(e.getStatusCode().getValue(), e.getMessage());
		}
	}

	public boolean hasSubscription(UnsignedInteger subscriptionId) {
		return subscriptionId != null && subscriptions.containsKey(subscriptionId);
	}

	public void addSubscription(Subscription subscription) throws ServiceException {
		server();
		subscription.start(this, UnsignedInteger.valueOf(SUBSCRIPTION_IDS.incrementAndGet()));
		subscriptions.put(subscription.getSubscriptionId(), subscription);
	}

	public void removeSubscription(Subscription subscription) throws ServiceException {
		subscriptions.remove(subscription.getSubscriptionId());
		subscription.stop();
	}

	@Override
	public String toString() {
		return "UaClient " + uri + " (" + applicationIdentity + ", " + locale + ", " + userIdentity + ")";
	}
}
