/*
 * Tests value-change monitoring in UaDataSupport against a fresh local server for each test. It
 * covers listeners on one or several nodes, subscription settings, health callbacks, the routing
 * of bad statuses, and servers that stop or restart. Each value change and each health event is
 * put on a blocking queue by the notifying thread. The test thread takes them with a two-second
 * wait, so a missing notification fails the test instead of hanging it. Publishing intervals of 20
 * ms keep those waits short.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import alma.ACS.jbaci.DataAccess.ValueChangeListener;
import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import com.prosysopc.ua.client.MonitoredDataItem;
import com.prosysopc.ua.client.Subscription;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.StatusCodes;

public class MonitoringTest extends StandInTest {

	private static final String A = "ns=2;s=A", B = "ns=2;s=B";

	private final CompletionHolder completion = new CompletionHolder();

	/**
	 * Each change as {source, old value, new value, thread name}.
	 */
	private final BlockingQueue<Object[]> changes = new LinkedBlockingQueue<Object[]>();

	/**
	 * Records the listener arguments plus the calling thread's name, so a test can check which
	 * thread delivered the change.
	 */
	private final ValueChangeListener listener = (source, oldValue, newValue) -> changes
			.add(new Object[] { source, oldValue, newValue, Thread.currentThread().getName() });

	private final BlockingQueue<String> health = new LinkedBlockingQueue<String>();

	/**
	 * Turns each callback into a string that awaitHealth can match by prefix; onMissingData
	 * records the gap size as to minus from.
	 */
	private final UaSubscriptionListener healthListener = new UaSubscriptionListener() {
		public void onAlive() {
			health.add("alive");
		}

		public void onTimeout() {
			health.add("timeout");
		}

		public void onBufferOverflow(long count) {
			health.add("overflow");
		}

		public void onError(Exception e) {
			health.add("error " + e.getMessage());
		}

		public void onMissingData(long from, long to) {
			health.add("missing " + (to - from));
		}
	};

	/**
	 * Waits up to two seconds for the next change and fails with "no change arrived" when the poll
	 * returns null.
	 */
	private Object[] nextChange() throws InterruptedException {
		Object[] change = changes.poll(2, TimeUnit.SECONDS);
		assertNotNull("no change arrived", change);
		return change;
	}

	/**
	 * Skips events that do not match, such as keep-alives that arrive before an overflow, and
	 * gives up only once a two-second poll returns nothing.
	 */
	private void awaitHealth(String prefix) throws InterruptedException {
		for (String event; (event = health.poll(2, TimeUnit.SECONDS)) != null;)
			if (event.startsWith(prefix))
				return;
		throw new AssertionError("no " + prefix);
	}

	@Test
	public void aListenerOnOneNodeHearsChangesWhileGetAnswersFromTheCache() throws Exception {
		server.addVariable(A, Identifiers.Double, 1.0);
		try (UaDataSupport dataPoint = new UaDataSupport(uri, A)) {
			dataPoint.setPublishingInterval(20);
			dataPoint.addValueChangeListener(listener);
			assertEquals(1, dataPoint.countObservers());
			// The first notification after subscribing carries the initial value with a null old
			// value. Only the first three fields are compared, because the fourth is a thread
			// name.
			assertArrayEquals(new Object[] { dataPoint, null, 1.0 }, Arrays.copyOf(nextChange(), 3));
			server.setValue(A, 2.0);
			Object[] change = nextChange();
			assertArrayEquals(new Object[] { dataPoint, 1.0, 2.0 }, Arrays.copyOf(change, 3));
			// The change is delivered on a thread whose name starts with "Subscription", not on
			// the test thread.
			assertTrue((String) change[3], ((String) change[3]).startsWith("Subscription"));

			dataPoint.setPublishingEnabled(false);
			server.setValue(A, 3.0);
			// With publishing disabled, the 3.0 is not delivered, yet get still returns 2.0, so
			// get answers from the value the subscription last delivered.
			assertEquals(2.0, dataPoint.get(completion));
			dataPoint.removeValueChangeListener(listener);
			// Removing the only listener ends the subscription, and from then on get reads the
			// server and sees 3.0.
			assertFalse(dataPoint.isSubscribed());
			assertEquals(3.0, dataPoint.get(completion));
		}
	}

	@Test
	public void aListenerOnSeveralNodesHearsEachChange() throws Exception {
		server.addVariable(A, Identifiers.Double, 1.0);
		server.addVariable(B, Identifiers.String, "b");
		try (UaDataSupport dataPoint = new UaDataSupport(uri, A, B)) {
			dataPoint.setPublishingInterval(20);
			dataPoint.addValueChangeListener(listener);
			// A listener on two nodes receives the whole array as its new value, one entry per
			// node in constructor order. The first notification has B still null, and a second one
			// fills it in.
			assertArrayEquals(new Object[] { 1.0, null }, (Object[]) nextChange()[2]);
			assertArrayEquals(new Object[] { 1.0, "b" }, (Object[]) nextChange()[2]);
			server.setValue(B, "c");
			Object[] change = nextChange();
			// The old value is the previous array, so the listener can compare entries to see
			// which one changed.
			assertArrayEquals(new Object[] { 1.0, "b" }, (Object[]) change[1]);
			assertArrayEquals(new Object[] { 1.0, "c" }, (Object[]) change[2]);
			assertArrayEquals(new Object[] { 1.0, "c" }, (Object[]) dataPoint.get(completion));
		}
	}

	@Test
	public void settingsReachTheSubscriptionAndItsItemsAndThenStay() throws Exception {
		server.addVariable(A, Identifiers.Double, 1.0);
		try (UaDataSupport dataPoint = new UaDataSupport(uri, A)) {
			dataPoint.setPublishingInterval(25);
			dataPoint.setSamplingInterval(10);
			dataPoint.setQueueSize(3);
			dataPoint.setMaxKeepAliveCount(4);
			dataPoint.setLifetimeCount(12);
			// Settings made before subscribe are carried into the Subscription and its
			// MonitoredDataItem; they are checked here on those SDK objects.
			dataPoint.subscribe();
			Subscription subscription = dataPoint.getSubscription();
			assertEquals(25, subscription.getPublishingInterval(), 0);
			assertEquals(4, subscription.getMaxKeepAliveCount());
			assertEquals(12, subscription.getLifetimeCount());
			MonitoredDataItem item = (MonitoredDataItem) subscription.getItem(NodeId.parseNodeId(A), Attributes.Value);
			assertEquals(3, item.getQueueSize());
			assertEquals(10, item.getSamplingInterval(), 0);

			// Once the data point is subscribed, every setter throws IOException, and the earlier
			// value of 25 stays in force.
			assertThrows(IOException.class, () -> dataPoint.setPublishingInterval(50));
			assertThrows(IOException.class, () -> dataPoint.setSamplingInterval(50));
			assertThrows(IOException.class, () -> dataPoint.setQueueSize(5));
			assertThrows(IOException.class, () -> dataPoint.setMaxKeepAliveCount(5));
			assertThrows(IOException.class, () -> dataPoint.setLifetimeCount(15));
			assertEquals(25, dataPoint.getPublishingInterval(), 0);
		}
	}

	@Test
	public void theHealthListenerHearsKeepAlivesOverflowsAndGapsAndPublishingPauses() throws Exception {
		server.addVariable(A, Identifiers.Double, 1.0);
		try (UaDataSupport dataPoint = new UaDataSupport(uri, A)) {
			dataPoint.setPublishingInterval(20);
			// A keep-alive count of 3 at 20 ms means a keep-alive is due after about 60 ms without
			// data. A queue size of 2 holds only two of the three writes made below.
			dataPoint.setMaxKeepAliveCount(3);
			dataPoint.setQueueSize(2);
			dataPoint.setNotificationListener(healthListener);
			dataPoint.addValueChangeListener(listener);
			nextChange();
			awaitHealth("alive");

			dataPoint.setPublishingEnabled(false);
			server.setValue(A, 2.0);
			server.setValue(A, 3.0);
			server.setValue(A, 4.0);
			// No change may arrive within 200 ms while publishing is disabled.
			assertNull(changes.poll(200, TimeUnit.MILLISECONDS));
			dataPoint.setPublishingEnabled(true);
			// The queue of two drops 2.0 when 4.0 is sampled, so an overflow is reported and only
			// 3.0 and 4.0 are delivered.
			awaitHealth("overflow");
			assertEquals(3.0, nextChange()[2]);
			assertEquals(4.0, nextChange()[2]);

			// The server drops its next notification, which carries 5.0. The gap is reported
			// through onMissingData with to minus from equal to 2, and the next change goes
			// straight from 4.0 to 6.0.
			server.loseNextNotification();
			server.setValue(A, 5.0);
			// The pause keeps 5.0 and 6.0 in separate 20 ms publishing cycles, so only the
			// notification with 5.0 is lost.
			Thread.sleep(200);
			server.setValue(A, 6.0);
			awaitHealth("missing 2");
			assertArrayEquals(new Object[] { 4.0, 6.0 }, Arrays.copyOfRange(nextChange(), 1, 3));
		}
	}

	@Test
	public void aBadStatusGoesToOnValueChangeErrorAndItsFailureToOnError() throws Exception {
		server.addVariable(A, Identifiers.Double, 1.0);
		BlockingQueue<AcsJException> errors = new LinkedBlockingQueue<AcsJException>();
		// The override records the error and then throws. A bad status on a monitored node reaches
		// onValueChangeError, and the exception thrown there reaches the health listener's onError
		// with its message.
		try (UaDataSupport dataPoint = new UaDataSupport(uri, A) {
			@Override
			protected void onValueChangeError(String nodeIdRef, AcsJException exception) {
				errors.add(exception);
				throw new IllegalStateException("rejected " + nodeIdRef);
			}
		}) {
			dataPoint.setPublishingInterval(20);
			dataPoint.setNotificationListener(healthListener);
			dataPoint.addValueChangeListener(listener);
			nextChange();
			server.setStatus(A, StatusCodes.Bad_InternalError);
			AcsJException error = errors.poll(2, TimeUnit.SECONDS);
			assertNotNull(error);
			// The expected error code is the status code shifted right by 16 and masked with
			// 0xFFF, which keeps its bits 16 through 27.
			assertEquals((StatusCodes.Bad_InternalError.intValue() >> 16) & 0xFFF, error.getErrorCode());
			awaitHealth("error rejected " + A);
		}
	}

	@Test
	public void aListenerAddedWhileTheServerWasDownCanBeAddedOnceItIsBack() throws Exception {
		server.addVariable(A, Identifiers.Double, 1.0);
		try (UaDataSupport dataPoint = new UaDataSupport(uri, A)) {
			dataPoint.setPublishingInterval(20);
			dataPoint.setMaxKeepAliveCount(3);
			dataPoint.setNotificationListener(healthListener);
			server.stop();
			// Adding a listener while the server is down fails with IllegalArgumentException. The
			// data point must be left in a state where a later add succeeds once the server is
			// back.
			assertThrows(IllegalArgumentException.class, () -> dataPoint.addValueChangeListener(listener));
			server.start();
			dataPoint.addValueChangeListener(listener);
			assertEquals(1.0, nextChange()[2]);
			awaitHealth("alive");
		}
	}

	@Test
	public void aStoppedServerTimesTheSubscriptionOut() throws Exception {
		server.addVariable(A, Identifiers.Double, 1.0);
		// The data point is not closed here, because closing a subscribed data point while its
		// server is down throws IOException, as UaClientPoolTest checks.
		UaDataSupport dataPoint = new UaDataSupport(uri, A);
		dataPoint.setPublishingInterval(20);
		dataPoint.setMaxKeepAliveCount(3);
		dataPoint.setNotificationListener(healthListener);
		dataPoint.addValueChangeListener(listener);
		nextChange();
		server.stop();
		// Once the server has stopped, no keep-alives arrive, and onTimeout is reported.
		awaitHealth("timeout");
	}
}
