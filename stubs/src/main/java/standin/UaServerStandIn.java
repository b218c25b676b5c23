package standin;

import com.prosysopc.ua.DataTypeConverter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.QualifiedName;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.UnsignedShort;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.ContentFilter;
import org.opcfoundation.ua.core.ContentFilterElement;
import org.opcfoundation.ua.core.ElementOperand;
import org.opcfoundation.ua.core.EventFilter;
import org.opcfoundation.ua.core.FilterOperand;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.LiteralOperand;
import org.opcfoundation.ua.core.SimpleAttributeOperand;
import org.opcfoundation.ua.core.StatusCodes;

/**
 * Stand-in for an OPC UA server (a device), in the same JVM as its clients: the stubbed UaClient
 * finds a started instance by its URI. The device side adds variables, methods and events and
 * changes values and statuses; the client side reads, writes, calls and monitors, each as an OPC
 * UA server answers it. A real installation talks to the device's own OPC UA server instead.
 */
public class UaServerStandIn {

	private static final Map<String, UaServerStandIn> STARTED = new ConcurrentHashMap<String, UaServerStandIn>();

	/**
	 * A method of an object node: its inputs' data types and a body computing outputs from inputs.
	 */
	public record Method(NodeId nodeId, String name, NodeId[] inputTypes, Function<Object[], Object[]> body) {
	}

	/**
	 * A monitored item: of a variable's value without a filter, else of a notifier's events.
	 */
	private record Monitor(NodeId nodeId, EventFilter filter, Consumer<Object> sink) {
	}

	private final String uri;

	private final Map<NodeId, NodeId> dataTypes = new ConcurrentHashMap<NodeId, NodeId>();

	private final Map<NodeId, DataValue> values = new ConcurrentHashMap<NodeId, DataValue>();

	private final Map<NodeId, List<Method>> methods = new ConcurrentHashMap<NodeId, List<Method>>();

	private final List<Monitor> monitors = new CopyOnWriteArrayList<Monitor>();

	private final List<Runnable> stopListeners = new CopyOnWriteArrayList<Runnable>();

	private volatile boolean loseNextNotification;

	public UaServerStandIn(String uri) {
		this.uri = uri;
	}

	public static UaServerStandIn find(String uri) {
		return STARTED.get(uri);
	}

	public void start() {
		STARTED.put(uri, this);
	}

	/**
	 * Ends every session: monitored items are dropped and connected clients are told.
	 */
	public void stop() {
		STARTED.remove(uri, this);
		monitors.clear();
		for (Runnable listener : stopListeners)
			listener.run();
		stopListeners.clear();
	}

	public void addStopListener(Runnable listener) {
		stopListeners.add(listener);
	}

	public void removeStopListener(Runnable listener) {
		stopListeners.remove(listener);
	}

	// The device side

	public void addVariable(String nodeIdRef, NodeId dataTypeId, Object value) {
		NodeId nodeId = NodeId.parseNodeId(nodeIdRef);
		dataTypes.put(nodeId, dataTypeId);
		update(nodeId, value, StatusCode.GOOD);
	}

	public void setValue(String nodeIdRef, Object value) {
		update(NodeId.parseNodeId(nodeIdRef), value, StatusCode.GOOD);
	}

	public void setStatus(String nodeIdRef, UnsignedInteger statusCode) {
		NodeId nodeId = NodeId.parseNodeId(nodeIdRef);
		update(nodeId, values.get(nodeId).getValue().getValue(), new StatusCode(statusCode));
	}

	public void addMethod(String objectIdRef, String name, NodeId[] inputTypes, Function<Object[], Object[]> body) {
		NodeId objectId = NodeId.parseNodeId(objectIdRef);
		NodeId methodId = new NodeId(objectId.getNamespaceIndex(), objectId.getValue() + "." + name);
		methods.computeIfAbsent(objectId, id -> new CopyOnWriteArrayList<Method>()).add(new Method(methodId, name, inputTypes, body));
	}

	public void raiseEvent(String notifierIdRef, NodeId eventType, String message, String source, int severity, boolean active) {
		Event event = new Event(NodeId.parseNodeId(notifierIdRef), Map.of("EventType", eventType, "Message",
				LocalizedText.english(message), "SourceName", source, "Time", DateTime.currentTime(), "Severity",
				UnsignedShort.valueOf(severity), "ActiveState/Id", active));
		for (Monitor monitor : monitors)
			if (monitor.filter() != null && monitor.nodeId().equals(event.notifier()) && event.passes(monitor.filter().getWhereClause(), 0))
				monitor.sink().accept(event.select(monitor.filter().getSelectClauses()));
	}

	/**
	 * The next notification of a subscription gets its sequence number but never arrives.
	 */
	public void loseNextNotification() {
		loseNextNotification = true;
	}

	// The client side

	public DataValue read(NodeId nodeId) {
		DataValue value = values.get(nodeId);
		return value != null ? value : new DataValue(null, new StatusCode(StatusCodes.Bad_NodeIdUnknown), null, DateTime.currentTime());
	}

	public StatusCode write(NodeId nodeId, Object value) {
		NodeId dataTypeId = dataTypes.get(nodeId);
		if (dataTypeId == null)
			return new StatusCode(StatusCodes.Bad_NodeIdUnknown);
		if (!fits(value, dataTypeId))
			return new StatusCode(StatusCodes.Bad_TypeMismatch);
		update(nodeId, value, StatusCode.GOOD);
		return StatusCode.GOOD;
	}

	public NodeId getDataTypeId(NodeId nodeId) {
		return dataTypes.get(nodeId);
	}

	public List<Method> getMethods(NodeId objectId) {
		return methods.getOrDefault(objectId, List.of());
	}

	public Object[] call(NodeId objectId, NodeId methodId, Object[] inputs) throws ServiceResultException {
		Method method = getMethods(objectId).stream().filter(m -> m.nodeId().equals(methodId)).findFirst()
				.orElseThrow(() -> new ServiceResultException(StatusCodes.Bad_MethodInvalid, methodId.toString()));
		if (inputs.length < method.inputTypes().length)
			throw new ServiceResultException(StatusCodes.Bad_ArgumentsMissing, method.name());
		if (inputs.length > method.inputTypes().length)
			throw new ServiceResultException(StatusCodes.Bad_TooManyArguments, method.name());
		for (int i = 0; i < inputs.length; i++)
			if (!fits(inputs[i], method.inputTypes()[i]))
				throw new ServiceResultException(StatusCodes.Bad_TypeMismatch, method.name() + " input " + i);
		try {
			return method.body().apply(inputs);
		} catch (RuntimeException e) {
			throw new ServiceResultException(StatusCodes.Bad_InternalError, method.name() + ": " + e);
		}
	}

	/**
	 * Starts a monitored item; one on a variable gets its current value first.
	 */
	public void monitor(NodeId nodeId, EventFilter filter, Consumer<Object> sink) throws ServiceResultException {
		DataValue value = values.get(nodeId);
		if (filter == null && value == null)
			throw new ServiceResultException(StatusCodes.Bad_NodeIdUnknown, nodeId.toString());
		monitors.add(new Monitor(nodeId, filter, sink));
		if (filter == null)
			sink.accept(value);
	}

	public void unmonitor(Consumer<Object> sink) {
		monitors.removeIf(monitor -> monitor.sink() == sink);
	}

	/**
	 * Whether the notification being sent is lost, as loseNextNotification asked.
	 */
	public boolean losesNotification() {
		boolean lose = loseNextNotification;
		loseNextNotification = false;
		return lose;
	}

	private void update(NodeId nodeId, Object value, StatusCode status) {
		DataValue dataValue = new DataValue(new Variant(value), status, DateTime.currentTime(), DateTime.currentTime());
		values.put(nodeId, dataValue);
		for (Monitor monitor : monitors)
			if (monitor.filter() == null && monitor.nodeId().equals(nodeId))
				monitor.sink().accept(dataValue);
	}

	/**
	 * Whether the value's Java type holds the data type, or is an array of it.
	 */
	private static boolean fits(Object value, NodeId dataTypeId) {
		Class<?> type = DataTypeConverter.getJavaClass(dataTypeId);
		return value != null && type != null && (type == value.getClass() || type == value.getClass().getComponentType());
	}

	/**
	 * An event's fields by browse path, as its notifier raised it.
	 */
	private record Event(NodeId notifier, Map<String, Object> fields) {

		Variant[] select(SimpleAttributeOperand[] selectClauses) {
			Variant[] selected = new Variant[selectClauses.length];
			for (int i = 0; i < selected.length; i++)
				selected[i] = new Variant(field(selectClauses[i]));
			return selected;
		}

		Object field(SimpleAttributeOperand operand) {
			if (Attributes.NodeId.equals(operand.getAttributeId()))
				return notifier;
			return fields.get(Arrays.stream(operand.getBrowsePath()).map(QualifiedName::getName).collect(Collectors.joining("/")));
		}

		/**
		 * Evaluates the where clause's element at index; an empty clause passes every event.
		 */
		boolean passes(ContentFilter whereClause, int index) {
			if (whereClause == null || whereClause.getElements().length == 0)
				return true;
			ContentFilterElement element = whereClause.getElements()[index];
			Object operand = operand(whereClause, element.getFilterOperands()[0]);
			return switch (element.getFilterOperator()) {
			case Not -> !(Boolean) operand;
			case OfType -> operand.equals(fields.get("EventType")) || operand.equals(Identifiers.BaseEventType);
			};
		}

		Object operand(ContentFilter whereClause, FilterOperand operand) {
			if (operand instanceof ElementOperand)
				return passes(whereClause, ((ElementOperand) operand).getIndex().intValue());
			if (operand instanceof LiteralOperand)
				return ((LiteralOperand) operand).getValue().getValue();
			return field((SimpleAttributeOperand) operand);
		}
	}
}
