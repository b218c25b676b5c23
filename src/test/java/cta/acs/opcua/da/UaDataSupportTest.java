/*
 * Tests reads and writes in UaDataSupport against a fresh local server for each test. One node
 * yields a plain value, and several nodes yield an Object array in the order given to the
 * constructor. Failures throw AcsJException and leave the OPC UA status in the shared completion:
 * the type is the status info type and the code is the whole status value. Subclasses can override
 * onReadError and onWriteError to let the good nodes go through. The tests also cover type
 * conversion on set, primitive arrays, and the text form of a DataValue.
 */
package cta.acs.opcua.da;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.StatusCodes;

public class UaDataSupportTest extends StandInTest {

	private final CompletionHolder completion = new CompletionHolder();

	@Test
	public void getReadsTheNodeAndLeavesANoErrorCompletion() throws Exception {
		server.addVariable("ns=2;s=A", Identifiers.Double, 1.5);
		try (UaDataSupport dataPoint = new UaDataSupport(uri, "ns=2;s=A")) {
			assertEquals(1.5, dataPoint.get(completion));
			// A successful get leaves both the type and the code of the completion at 0.
			assertEquals(0, completion.value.type);
			assertEquals(0, completion.value.code);
			server.setValue("ns=2;s=A", 2.5);
			// getSync reads without a completion and sees the value just set on the server.
			assertEquals(2.5, dataPoint.getSync());
		}
	}

	@Test
	public void anUnknownNodeOrABadStatusThrowsWithTheStatusInTheCompletion() throws Exception {
		server.addVariable("ns=2;s=A", Identifiers.Double, 1.5);
		server.setStatus("ns=2;s=A", StatusCodes.Bad_InternalError);
		try (UaDataSupport unknown = new UaDataSupport(uri, "ns=2;s=Unknown");
				UaDataSupport bad = new UaDataSupport(uri, "ns=2;s=A")) {
			assertThrows(AcsJException.class, () -> unknown.get(completion));
			StatusCode status = new StatusCode(StatusCodes.Bad_NodeIdUnknown);
			// The completion type is the status code's info type, and the code is its whole int
			// value.
			assertEquals(status.getInfotype(), completion.value.type);
			assertEquals(StatusCodes.Bad_NodeIdUnknown.intValue(), completion.value.code);
			assertThrows(AcsJException.class, () -> bad.get(completion));
			assertEquals(StatusCodes.Bad_InternalError.intValue(), completion.value.code);
		}
	}

	@Test
	public void severalNodesAreReadInNodeOrderAndWritten() throws Exception {
		server.addVariable("ns=2;s=A", Identifiers.Double, 1.5);
		server.addVariable("ns=2;s=B", Identifiers.String, "b");
		// B is named first, so both the read result and the write array list B before A.
		try (UaDataSupport dataPoint = new UaDataSupport(uri, "ns=2;s=B", "ns=2;s=A")) {
			assertArrayEquals(new Object[] { "b", 1.5 }, (Object[]) dataPoint.get(completion));
			dataPoint.set(new Object[] { "c", 3.5 }, completion);
			assertEquals(0, completion.value.code);
			assertArrayEquals(new Object[] { "c", 3.5 }, (Object[]) dataPoint.get(completion));
		}
	}

	@Test
	public void aBadNodeAmongSeveralGoesThroughOnReadErrorAndOnWriteError() throws Exception {
		server.addVariable("ns=2;s=A", Identifiers.Double, 1.5);
		List<String> errors = new ArrayList<String>();
		try (UaDataSupport strict = new UaDataSupport(uri, "ns=2;s=A", "ns=2;s=Unknown");
				UaDataSupport lenient = new UaDataSupport(uri, "ns=2;s=A", "ns=2;s=Unknown") {
					@Override
					protected void onReadError(String nodeIdRef, int errorType, int errorCode, String errorDescription) {
						errors.add("read " + nodeIdRef + " " + errorDescription);
					}

					@Override
					protected void onWriteError(String nodeIdRef, int errorType, int errorCode, String errorDescription) {
						errors.add("write " + nodeIdRef + " " + errorDescription);
					}
				}) {
			// Without overrides, one unknown node makes the whole get and set throw, with that
			// node's status in the completion.
			assertThrows(AcsJException.class, () -> strict.get(completion));
			assertEquals(StatusCodes.Bad_NodeIdUnknown.intValue(), completion.value.code);
			assertThrows(AcsJException.class, () -> strict.set(new Object[] { 2.0, 2.0 }, completion));

			// A reads 2.0 because the strict set above wrote A before throwing for the unknown
			// node. Here the unknown node yields null, and each hook receives the node id and the
			// status name as the description.
			assertArrayEquals(new Object[] { 2.0, null }, (Object[]) lenient.get(completion));
			lenient.set(new Object[] { 2.5, 2.5 }, completion);
			assertEquals(List.of("read ns=2;s=Unknown Bad_NodeIdUnknown", "write ns=2;s=Unknown Bad_NodeIdUnknown"), errors);
			assertEquals(2.5, server.read(NodeId.parseNodeId("ns=2;s=A")).getValue().getValue());
		}
	}

	@Test
	public void setConvertsToTheNodesTypeOnAMismatchAndRejectsNull() throws Exception {
		server.addVariable("ns=2;s=A", Identifiers.Double, 1.5);
		try (UaDataSupport dataPoint = new UaDataSupport(uri, "ns=2;s=A")) {
			// The int 7 is converted to the node's Double type and reads back as 7.0. Null, and
			// the text "seven", are rejected with a non-zero code.
			dataPoint.set(7, completion);
			assertEquals(7.0, dataPoint.get(completion));
			assertThrows(AcsJException.class, () -> dataPoint.set(null, completion));
			assertTrue(completion.value.code != 0);
			assertThrows(AcsJException.class, () -> dataPoint.set("seven", completion));
		}
	}

	@Test
	public void arraysAreReadAndWrittenAsPrimitiveArrays() throws Exception {
		server.addVariable("ns=2;s=Array", Identifiers.Double, new Double[] { 1.0, 2.0 });
		server.addVariable("ns=2;s=Bytes", Identifiers.ByteString, new byte[] { 1 });
		try (UaDataSupport array = new UaDataSupport(uri, "ns=2;s=Array");
				UaDataSupport bytes = new UaDataSupport(uri, "ns=2;s=Bytes")) {
			// With conversion enabled, a Double array node reads as double[] and a ByteString
			// reads as byte[]. Writes accept primitive arrays, the server stores them as Double[],
			// and a write may change the length from two to three.
			array.setConversionToPrimitiveArrayEnabled(true);
			bytes.setConversionToPrimitiveArrayEnabled(true);
			assertArrayEquals(new double[] { 1.0, 2.0 }, (double[]) array.get(completion), 0);
			array.set(new double[] { 3.0, 4.0, 5.0 }, completion);
			assertArrayEquals(new Double[] { 3.0, 4.0, 5.0 }, (Object[]) server.read(NodeId.parseNodeId("ns=2;s=Array")).getValue().getValue());
			bytes.set(new byte[] { 7, 8 }, completion);
			assertArrayEquals(new byte[] { 7, 8 }, (byte[]) bytes.get(completion));
		}
	}

	@Test
	public void dataValuesAreWrittenAsText() throws Exception {
		server.addVariable("ns=2;s=A", Identifiers.Double, new Double[] { 1.0, 2.0 });
		try (UaDataSupport dataPoint = new UaDataSupport(uri, "ns=2;s=A")) {
			NodeId nodeId = NodeId.parseNodeId("ns=2;s=A");
			DataValue value = dataPoint.getUaClient().readValue(nodeId);
			String shortForm = UaDataSupport.dataValueToString(value);
			// The short form joins the status, the value and both timestamps with " | ". The
			// status shows its name and its code as eight hex digits.
			assertTrue(shortForm, shortForm.startsWith("Status: Good (0x00000000) | Value: [1.0, 2.0] | ServerTimestamp: "));
			assertTrue(shortForm, shortForm.contains(" | SourceTimestamp: "));
			// Given the client, node and attribute, the long form also adds the node and
			// attribute, the value's Java class (here the element class of the array), and the
			// data type name.
			String longForm = UaDataSupport.dataValueToString(dataPoint.getUaClient(), nodeId, Attributes.Value, value, true);
			assertTrue(longForm, longForm.startsWith("Node: ns=2;s=A.Value | Status: Good (0x00000000) | Class: class java.lang.Double"
					+ " | Value: [1.0, 2.0] | DataType: Double | ServerTimestamp: "));

			server.setStatus("ns=2;s=A", StatusCodes.Bad_InternalError);
			// With a bad status, the short form has no Value part.
			assertFalse(UaDataSupport.dataValueToString(dataPoint.getUaClient().readValue(nodeId)).contains("Value"));
		}
	}
}
