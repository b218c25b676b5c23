/*
 * Tests UaMethodSupport against four methods added under one object before each test: a multiplier
 * with Double and Int32 inputs, one that returns 42, one that throws, and one that sleeps for 500
 * ms. Synchronous calls convert the arguments to the declared input types and return the outputs.
 * Asynchronous calls report through an AbstractResultListener; the Recorder subclass here queues
 * whatever onCompleted or onError receives, together with the calling thread. Tests can therefore
 * wait up to two seconds for a result and check that the callback ran on another thread.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.ServiceResponse;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.CallMethodResult;
import org.opcfoundation.ua.core.CallResponse;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.transport.AsyncResult;

public class UaMethodSupportTest extends StandInTest {

	private static final String CALC = "ns=2;s=Calc";

	/**
	 * Keeps what it is told, and the thread that told it.
	 */
	private static final class Recorder extends AbstractResultListener {
		final BlockingQueue<Object> told = new LinkedBlockingQueue<Object>();

		/**
		 * The field is volatile because the callback thread writes it and the test thread reads it
		 * in next.
		 */
		volatile Thread thread;

		@Override
		protected void onCompleted(Object[] outputs) {
			thread = Thread.currentThread();
			told.add(outputs);
		}

		@Override
		protected void onError(IOException e) {
			thread = Thread.currentThread();
			told.add(e);
		}

		Object next() throws InterruptedException {
			Object next = told.poll(2, TimeUnit.SECONDS);
			assertNotNull("nothing told", next);
			// Fails if the callback ran on the test thread itself.
			assertNotEquals(Thread.currentThread(), thread);
			return next;
		}
	}

	@Before
	public void addMethods() {
		server.addMethod(CALC, "Multiply", new NodeId[] { Identifiers.Double, Identifiers.Int32 },
				in -> new Object[] { (Double) in[0] * (Integer) in[1] });
		server.addMethod(CALC, "Answer", new NodeId[0], in -> new Object[] { 42 });
		server.addMethod(CALC, "Fail", new NodeId[0], in -> {
			throw new IllegalStateException("broken");
		});
		server.addMethod(CALC, "Slow", new NodeId[0], in -> {
			try {
				// The 500 ms sleep is longer than the 100 ms and 50 ms limits used below, and the
				// interrupt flag is restored if the sleep is cut short.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return new Object[0];
		});
	}

	@Test
	public void callParsesTheArgumentsToTheDeclaredTypesAndReturnsTheOutputs() throws Exception {
		try (UaMethodSupport methods = new UaMethodSupport(uri, CALC)) {
			assertArrayEquals(new Object[] { 7.5 }, methods.call(CALC, "Multiply", 2.5, 3));
			// The int 2 becomes 2.0 and the string "3" is parsed to 3, giving 6.0. The third
			// argument, beyond the two declared inputs, is accepted without effect.
			assertArrayEquals(new Object[] { 6.0 }, methods.call(CALC, "Multiply", 2, "3", "ignored"));
			assertArrayEquals(new Object[] { 42 }, methods.call(CALC, "Answer"));
		}
	}

	@Test
	public void callRejectsBadReferencesAndArgumentsAndReportsFailedOrSlowBodies() throws Exception {
		try (UaMethodSupport methods = new UaMethodSupport(uri, CALC)) {
			// Each of these fails with IllegalArgumentException: an object other than the one
			// given to the constructor, an unknown method name, too few arguments, an argument
			// that cannot be parsed, and an argument to a method without inputs.
			assertThrows(IllegalArgumentException.class, () -> methods.call("ns=2;s=Other", "Answer"));
			assertThrows(IllegalArgumentException.class, () -> methods.call(CALC, "Divide", 1.0, 2));
			assertThrows(IllegalArgumentException.class, () -> methods.call(CALC, "Multiply", 1.0));
			assertThrows(IllegalArgumentException.class, () -> methods.call(CALC, "Multiply", 1.0, "x"));
			assertThrows(IllegalArgumentException.class, () -> methods.call(CALC, "Answer", 1));
			// A method that throws on the server comes back as an IOException whose message
			// contains "bad status".
			assertTrue(assertThrows(IOException.class, () -> methods.call(CALC, "Fail")).getMessage().contains("bad status"));
			// With the operation timeout lowered to 100 ms, the 500 ms method fails with
			// Bad_Timeout.
			UaClientPool.setOperationTimeout(uri, 100);
			assertTrue(assertThrows(IOException.class, () -> methods.call(CALC, "Slow")).getMessage().contains("Bad_Timeout"));
		}
	}

	@Test
	public void callAsyncTellsTheListenerFromAnotherThread() throws Exception {
		try (UaMethodSupport methods = new UaMethodSupport(uri, CALC)) {
			Recorder done = new Recorder();
			methods.callAsync(done, CALC, "Multiply", 2.0, 4);
			assertArrayEquals(new Object[] { 8.0 }, (Object[]) done.next());
			// After onCompleted, both waitForResult and getResult return the raw CallResponse, and
			// getError is null.
			assertTrue(done.waitForResult() instanceof CallResponse);
			assertTrue(done.getResult() instanceof CallResponse);
			assertNull(done.getError());

			Recorder failed = new Recorder();
			methods.callAsync(failed, CALC, "Fail");
			assertTrue(failed.next() instanceof IOException);

			// A 1-byte message size limit makes the call fail. The failure reaches onError and
			// getError, and both result getters throw it as IOException.
			UaClientPool.setMaxMessageSize(uri, 1);
			Recorder refused = new Recorder();
			methods.callAsync(refused, CALC, "Answer");
			assertTrue(refused.next() instanceof IOException);
			assertNotNull(refused.getError());
			assertThrows(IOException.class, () -> refused.waitForResult());
			assertThrows(IOException.class, () -> refused.getResult());
		}
	}

	@Test
	public void aSlowAsyncCallTimesOut() throws Exception {
		try (UaMethodSupport methods = new UaMethodSupport(uri, CALC)) {
			Recorder slow = new Recorder();
			methods.callAsync(slow, CALC, "Slow");
			// A 50 ms wait is shorter than the 500 ms body, so waitForResult times out and
			// getResult still returns null.
			assertThrows(TimeoutException.class, () -> slow.waitForResult(50, TimeUnit.MILLISECONDS));
			assertNull(slow.getResult());
			UaClientPool.setOperationTimeout(uri, 100);
			Recorder bounded = new Recorder();
			methods.callAsync(bounded, CALC, "Slow");
			// Called without arguments, waitForResult is still bounded by the 100 ms operation
			// timeout set just before, so it throws TimeoutException.
			assertThrows(TimeoutException.class, () -> bounded.waitForResult());
		}
	}

	@Test
	public void aListenerAttachedAfterCompletionIsToldTheOutputs() throws Exception {
		Recorder late = new Recorder();
		// Before any result is attached, getResult throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> late.getResult());
		AsyncResult<ServiceResponse> result = new AsyncResult<ServiceResponse>();
		// The AsyncResult is already complete and holds one CallMethodResult with outputs 5 and
		// null. setAsyncResult still tells the listener, on another thread, and the null output is
		// kept.
		result.setResult(new CallResponse(new CallMethodResult[] { new CallMethodResult(StatusCode.GOOD, new Variant[] { new Variant(5), null }) }));
		late.setAsyncResult(result);
		assertArrayEquals(new Object[] { 5, null }, (Object[]) late.next());
	}
}
