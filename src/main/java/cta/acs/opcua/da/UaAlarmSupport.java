/*
 * Subscribes to OPC UA event notifications for each monitored node and hands every alarm to an
 * overridable callback. createMonitoringItem builds a MonitoredEventItem that uses one lazily
 * built EventFilter. That filter selects the six EVENT_FIELDS plus a node id, and its where clause
 * drops model change events. Each item gets its own MonitoredEventItemHandler bound to the node
 * reference string; the handler checks the sender, unpacks the received Variant array by the
 * INDEX_ positions and calls onEvent. The filter needs the client from getUaClient(), so it can
 * only be built once that client exists.
 */
package cta.acs.opcua.da;

import com.prosysopc.ua.ContentFilterBuilder;
import com.prosysopc.ua.client.AddressSpace;
import com.prosysopc.ua.client.MonitoredEventItem;
import com.prosysopc.ua.client.MonitoredEventItemListener;
import com.prosysopc.ua.client.MonitoredItem;
import com.prosysopc.ua.client.Subscription;
import com.prosysopc.ua.nodes.UaNode;

import java.io.IOException;

import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.ExpandedNodeId;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.QualifiedName;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.UnsignedShort;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.ElementOperand;
import org.opcfoundation.ua.core.EventFilter;
import org.opcfoundation.ua.core.FilterOperand;
import org.opcfoundation.ua.core.FilterOperator;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.LiteralOperand;
import org.opcfoundation.ua.core.SimpleAttributeOperand;

public class UaAlarmSupport extends AbstractMonitoringSupport {

	/**
	 * Positions in the event field array the server returns, following the order of EVENT_FIELDS;
	 * position 0 holds EventType and is read only for debug output. Reordering EVENT_FIELDS means
	 * updating these constants to match.
	 */
	private static final int INDEX_MESSAGE = 1;

	private static final int INDEX_SOURCE = 2;

	private static final int INDEX_TIME = 3;

	private static final int INDEX_SEVERITY = 4;

	private static final int INDEX_ACTIVE_STATE = 5;

	/**
	 * Select-clause order; "ActiveState/Id" is split by createBrowsePath into the two-step path
	 * ActiveState, then Id.
	 */
	private static final QualifiedName[] EVENT_FIELDS = { new QualifiedName("EventType"), new QualifiedName("Message"), new QualifiedName("SourceName"), new QualifiedName("Time"), new QualifiedName("Severity"), new QualifiedName("ActiveState/Id") };

	/**
	 * Built on first use by getFilter and then shared by every monitored item of this instance.
	 */
	private EventFilter eventFilter;

	/**
	 * Creates new UA alarm support instance.
	 * @param serverURI OPC UA server URI
	 * @param nodeIdRefs references of item nodes to monitor
	 * @throws IllegalArgumentException invalid arguments
	 */
	public UaAlarmSupport(final String serverURI, final String... nodeIdRefs) throws IllegalArgumentException {
		super(serverURI, nodeIdRefs);
	}

	/**
	 * Override this method to provide a customized event/alarm consuming functionality.
	 * @param nodeIdRef item node reference
	 * @param message alarm message
	 * @param source alarm source
	 * @param timestamp UNIX timestamp, in milliseconds
	 * @param severity alarm severity
	 * @param activeState alarm active state
	 */
	public void onEvent(String nodeIdRef, String message, String source, Long timestamp, Integer severity, Boolean activeState) {
		// The default only logs the node reference and message; the five event values are null
		// when the server omits the matching field or leaves it empty.
		logger.info("[" + nodeIdRef + "]: " + message);
	}

	@Override
	public MonitoredItem createMonitoringItem(final NodeId nodeId) throws IOException {
		final Subscription subscription = getSubscription();
		MonitoredEventItem item = null;
		// Returns null without creating anything when the subscription already has an item for
		// this node's EventNotifier attribute, so repeated calls for the same node give at most
		// one item on that subscription.
		if (!subscription.hasItem(nodeId, Attributes.EventNotifier)) {
			// creates a new monitored item to observe the selected server event node
			item = new MonitoredEventItem(nodeId, getFilter());
			// The handler keeps the node id's string form, which it later compares with the
			// sender's id before passing events on.
			item.setEventListener(new MonitoredEventItemHandler(nodeId.toString()));
		}
		return item;
	}

	/**
	 * Creates cached event filter necessary to create monitored item that subscribes on event notifications.
	 * @return event filter
	 * @throws IOException service call failure
	 */
	private EventFilter getFilter() throws IOException {
		// The filter does not depend on the node, so it is built once here and reused.
		if (eventFilter == null) {
			eventFilter = createEventFilter();
		}
		return eventFilter;
	}

	/**
	 * Creates event filter.
	 * @return event filter
	 * @throws IOException service call failure
	 */
	private EventFilter createEventFilter() throws IOException {
		final NodeId eventTypeId = Identifiers.BaseEventType;
		final UnsignedInteger eventAttributeId = Attributes.Value;
		// A null index range requests the whole value rather than an array slice.
		final String indexRange = null;

		// Set the fields that we require in the Event Notification (see EVENT_FIELDS).
		final SimpleAttributeOperand[] selectClauses = new SimpleAttributeOperand[EVENT_FIELDS.length + 1];

		for (int i = 0; i < EVENT_FIELDS.length; i++) {
			final QualifiedName[] browsePath = createBrowsePath(EVENT_FIELDS[i]);
			// Each field is read as the Value attribute along its browse path from BaseEventType,
			// so it applies to any event type derived from it.
			selectClauses[i] = new SimpleAttributeOperand(eventTypeId, browsePath, eventAttributeId, indexRange);
		}

		// add the node id to the select clause
		selectClauses[EVENT_FIELDS.length] = new SimpleAttributeOperand(eventTypeId, null, Attributes.NodeId, null);

		final EventFilter filter = new EventFilter();
		filter.setSelectClauses(selectClauses);

		// Content filter that rejects model change events.
		final ContentFilterBuilder fb = new ContentFilterBuilder(getUaClient().getEncoderContext());
		// Element 0 of the content filter applies Not to element 1, which the next add creates, so
		// these two adds must stay in this order for the index to point at the OfType test.
		fb.add(FilterOperator.Not, new FilterOperand[] { new ElementOperand(UnsignedInteger.valueOf(1)) });
		// OfType also matches subtypes of GeneralModelChangeEventType, so those are dropped as
		// well.
		final LiteralOperand filteredType = new LiteralOperand(new Variant(Identifiers.GeneralModelChangeEventType));
		fb.add(FilterOperator.OfType, new FilterOperand[] { filteredType });
		filter.setWhereClause(fb.getContentFilter());

		return filter;
	}

	private QualifiedName[] createBrowsePath(final QualifiedName qualifiedName) {
		// A name without '/' is returned as a one-element path; for example "Message" gives
		// [Message].
		if (!qualifiedName.getName().contains("/")) {
			return new QualifiedName[] { qualifiedName };
		}
		final int namespaceIndex = qualifiedName.getNamespaceIndex();
		// For example "ActiveState/Id" becomes [ActiveState, Id], and each part keeps the
		// namespace index of the input name.
		final String[] names = qualifiedName.getName().split("/");
		final QualifiedName[] result = new QualifiedName[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = new QualifiedName(namespaceIndex, names[i]);
		}
		return result;
	}

	/**
	 * Listener for one monitored node; it holds that node's reference string and turns each
	 * notification into a call to the outer onEvent.
	 */
	private final class MonitoredEventItemHandler implements MonitoredEventItemListener {

		final String nodeIdRef;

		MonitoredEventItemHandler(final String nodeIdRef) {
			this.nodeIdRef = nodeIdRef;
		}

		@Override
		public void onEvent(final MonitoredEventItem sender, final Variant[] eventFields) {
			// The guard skips building the debug string, which may search the address space, when
			// debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug(eventToString(eventFields));
			}
			final NodeId senderNodeId = sender.getNodeId();
			// Events are passed on only when the sender's node id, as a string, equals the
			// reference this handler was created with; a null or different sender is only logged.
			if (senderNodeId != null && nodeIdRef.equals(senderNodeId.toString())) {
				UaAlarmSupport.this.onEvent(nodeIdRef, getMessage(eventFields), getSource(eventFields), getTimestamp(eventFields), getSeverity(eventFields), getActiveState(eventFields));
			} else {
				logger.warn("unexpected sender nodeId: " + senderNodeId);
			}
		}

		private String getMessage(final Variant[] eventFields) {
			// Each getter returns null when the array is shorter than its index or when the
			// Variant or its value is null; for example, an array of 4 fields gives null for
			// severity (4) and active state (5). Message uses toString, so a value of any type
			// becomes text.
			if (eventFields.length <= INDEX_MESSAGE) {
				return null;
			}
			final Variant variant = eventFields[INDEX_MESSAGE];
			if (variant == null) {
				return null;
			}
			final Object value = variant.getValue();
			return (value == null ? null : value.toString());
		}

		private String getSource(final Variant[] eventFields) {
			if (eventFields.length <= INDEX_SOURCE) {
				return null;
			}
			final Variant variant = eventFields[INDEX_SOURCE];
			// The value is cast, so the source field must hold a String or be null.
			return (variant == null ? null : (String) variant.getValue());
		}

		private Long getTimestamp(final Variant[] eventFields) {
			if (eventFields.length <= INDEX_TIME) {
				return null;
			}
			final Variant variant = eventFields[INDEX_TIME];
			if (variant == null) {
				return null;
			}
			final Object value = variant.getValue();
			// getMilliSeconds of the DateTime becomes the timestamp; the cast assumes the Time
			// field holds a DateTime.
			return (value == null ? null : ((DateTime) value).getMilliSeconds());
		}

		private Integer getSeverity(final Variant[] eventFields) {
			if (eventFields.length <= INDEX_SEVERITY) {
				return null;
			}
			final Variant variant = eventFields[INDEX_SEVERITY];
			if (variant == null) {
				return null;
			}
			final Object value = variant.getValue();
			// Severity arrives as an UnsignedShort, so the resulting int lies between 0 and 65535.
			return (value == null ? null : ((UnsignedShort) value).intValue());
		}

		private Boolean getActiveState(final Variant[] eventFields) {
			if (eventFields.length <= INDEX_ACTIVE_STATE) {
				return null;
			}
			final Variant variant = eventFields[INDEX_ACTIVE_STATE];
			// ActiveState/Id is cast straight to Boolean; a missing value gives null rather than
			// false.
			return (variant == null ? null : (Boolean) variant.getValue());
		}

		private String eventFieldsToString(final Variant[] fieldValues) {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < fieldValues.length; i++) {
				Object fieldValue = (fieldValues[i] == null ? null : fieldValues[i].getValue());
				try {
					// For NodeId or ExpandedNodeId values the address space is searched so the
					// output shows the node's browse name followed by the raw id in braces; any
					// exception during the search is swallowed and the raw value is printed
					// instead.
					final AddressSpace space = getUaClient().getAddressSpace();
					UaNode node = null;
					if (fieldValue instanceof NodeId) {
						node = space.findNode((NodeId) fieldValue);
					} else if (fieldValue instanceof ExpandedNodeId) {
						node = space.getNode((ExpandedNodeId) fieldValue);
					}
					if (node != null) {
						fieldValue = String.format("%s {%s}", node.getBrowseName(), fieldValue);
					}
				} catch (final Exception ignored) {
					// nop
				}
				// Positions inside EVENT_FIELDS are labelled with that field's name; anything
				// after them, such as position 6 from the extra select clause, is labelled "Node".
				if (i < EVENT_FIELDS.length) {
					final QualifiedName fieldName = EVENT_FIELDS[i];
					sb.append(fieldName.getName() + "=" + fieldValue + "; ");
				} else {
					sb.append("Node=" + fieldValue + "; ");
				}
			}
			return sb.toString();
		}

		private String eventToString(final Variant[] fieldValues) {
			return String.format("Node: \"%s\", Fields: %s", nodeIdRef, eventFieldsToString(fieldValues));
		}

	}

}
