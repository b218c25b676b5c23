/*
 * Tests the event subscriptions of UaAlarmSupport. Events raised on two nodes must reach onEvent
 * with their node, message, source, timestamp, severity and active state. They must stop after
 * unsubscribe, resume after a new subscribe, and stop for good after close. The second test relies
 * on the default onEvent logging "[node]: message": model-change events must never be logged,
 * while other events are, and the log is read through the base class's captured queue.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.opcfoundation.ua.core.Identifiers;

public class UaAlarmSupportTest extends StandInTest {

	private static final String DRIVE = "ns=2;s=Drive", DOOR = "ns=2;s=Door";

	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	private Object[] nextEvent() throws InterruptedException {
		Object[] event = events.poll(2, TimeUnit.SECONDS);
		assertNotNull("no event arrived", event);
		return event;
	}

	@Test
	public void eachNodeGetsItsOwnEventsUntilUnsubscribedOrClosed() throws Exception {
		UaAlarmSupport alarms = new UaAlarmSupport(uri, DRIVE, DOOR) {
			@Override
			public void onEvent(String nodeIdRef, String message, String source, Long timestamp, Integer severity,
					Boolean activeState) {
				events.add(new Object[] { nodeIdRef, message, source, timestamp, severity, activeState });
			}
		};
		alarms.setPublishingInterval(20);
		alarms.subscribe();
		// The timestamp is in epoch milliseconds, so it must fall between wall-clock readings
		// taken before raising the event and after receiving it.
		long before = System.currentTimeMillis();
		server.raiseEvent(DRIVE, Identifiers.BaseEventType, "Overheat", "Drive1", 700, true);
		Object[] event = nextEvent();
		long timestamp = (Long) event[3];
		assertTrue(before <= timestamp && timestamp <= System.currentTimeMillis());
		assertArrayEquals(new Object[] { DRIVE, "Overheat", "Drive1", timestamp, 700, true }, event);
		server.raiseEvent(DOOR, Identifiers.BaseEventType, "Door open", "Door", 300, false);
		// Index 3, the timestamp, is left out of this comparison because its exact value is not
		// known in advance.
		assertArrayEquals(new Object[] { DOOR, "Door open", "Door", 300, false },
				new Object[] { (event = nextEvent())[0], event[1], event[2], event[4], event[5] });

		alarms.unsubscribe();
		server.raiseEvent(DRIVE, Identifiers.BaseEventType, "Overheat", "Drive1", 700, true);
		// A 200 ms silence is taken as proof that nothing is delivered after unsubscribe.
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		alarms.subscribe();
		server.raiseEvent(DOOR, Identifiers.BaseEventType, "Door closed", "Door", 100, false);
		assertEquals("Door closed", nextEvent()[1]);
		// After close, even a new event on a node that was subscribed is not delivered.
		alarms.close();
		server.raiseEvent(DOOR, Identifiers.BaseEventType, "Door open", "Door", 300, true);
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void modelChangeEventsAreFilteredOutAndOthersLogged() throws Exception {
		logTo(UaAlarmSupport.class);
		try (UaAlarmSupport alarms = new UaAlarmSupport(uri, DRIVE)) {
			alarms.setPublishingInterval(20);
			alarms.subscribe();
			server.raiseEvent(DRIVE, Identifiers.GeneralModelChangeEventType, "Model changed", "Server", 1, false);
			server.raiseEvent(DRIVE, Identifiers.BaseEventType, "Overheat", "Drive1", 700, true);
			String message;
			// Log lines logged before the Overheat line are allowed, but none may mention the
			// model change. The loop ends at the Overheat line or after two seconds without any
			// message.
			while ((message = log.poll(2, TimeUnit.SECONDS)) != null && !message.equals("[" + DRIVE + "]: Overheat"))
				assertFalse(message, message.contains("Model changed"));
			assertEquals("[" + DRIVE + "]: Overheat", message);
		}
	}
}
