/*
 * Runs each typed UaDataSupport point class against variables that the tests add to the server
 * inherited from StandInTest. Most tests add one node of a single OPC UA data type, read it
 * through the point as the Java type that point returns, write a value, and check the node's raw
 * value with valueOf. A conversion that cannot happen must throw AcsJException and leave a nonzero
 * code in the shared completion holder, which assertFails clears first. Points are closed by
 * try-with-resources. The last test subscribes listeners through assertListenerHears, with no get
 * before them.
 */
package cta.acs.opcua.da.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.StandInTest;
import cta.acs.opcua.da.UaDataSupport;

import java.math.BigInteger;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.IDLEntity;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedByte;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.UnsignedLong;
import org.opcfoundation.ua.builtintypes.UnsignedShort;
import org.opcfoundation.ua.core.Identifiers;

public class TypedDataPointsTest extends StandInTest {

	/**
	 * String node ids in namespace 2, parsed both by the points and by valueOf.
	 */
	private static final String A = "ns=2;s=A", B = "ns=2;s=B", C = "ns=2;s=C", D = "ns=2;s=D";

	/**
	 * An enum as the IDL compiler writes it for an ACS caller.
	 */
	public static final class Mode implements IDLEntity {
		private static final long serialVersionUID = 1L;
		/**
		 * The values 0, 1 and 2 are the integers that the Int32 and UInt32 enum tests expect on
		 * the node (FAULT is 2). The Boolean test pairs OFF with false and ON with true.
		 */
		public static final Mode OFF = new Mode(0), ON = new Mode(1), FAULT = new Mode(2);
		/**
		 * Indexed by value, so from_int is a lookup into this array.
		 */
		private static final Mode[] VALUES = { OFF, ON, FAULT };
		private final int value;

		private Mode(int value) {
			this.value = value;
		}

		public static Mode from_int(int value) {
			// Any value outside 0 to 2 has no constant. A node value of 3, as enumMapsAnInt32Node
			// sets, therefore has nothing to map to here.
			if (value < 0 || value >= VALUES.length)
				throw new BAD_PARAM();
			return VALUES[value];
		}

		public int value() {
			return value;
		}

		@Override
		public String toString() {
			// The labels equal the strings that enumStrMapsAStringNodeByLabel expects on the node,
			// for example "ON" after set(Mode.ON).
			return new String[] { "OFF", "ON", "FAULT" }[value];
		}
	}

	/**
	 * One holder serves every call in a test. assertFails clears it before each failing call, so
	 * the nonzero code it checks must come from that call.
	 */
	private final CompletionHolder completion = new CompletionHolder();

	private Object valueOf(String nodeIdRef) {
		// Reads straight from the server, not through a point, and unwraps DataValue and then
		// Variant to the raw Java value, for example UnsignedByte(255) or a Double[] for an array
		// node.
		return server.read(NodeId.parseNodeId(nodeIdRef)).getValue().getValue();
	}

	private void assertFails(ThrowingRunnable call) {
		completion.value = null;
		assertThrows(AcsJException.class, call);
		// If the failing call left value null, this line throws NullPointerException and the test
		// fails. So the call must fill in the completion even when it throws.
		assertNotEquals(0, completion.value.code);
	}

	/**
	 * Adds a listener to the point, with no get before it, and checks that it hears the first value
	 * and then the node's change, both converted.
	 */
	private void assertListenerHears(UaDataSupport point, String nodeIdRef, Object first, Object change,
			Object converted) throws Exception {
		BlockingQueue<Object[]> changes = new LinkedBlockingQueue<Object[]>();
		// A short publishing interval, so that both notifications come well within the two-second
		// polls below.
		point.setPublishingInterval(30);
		// Each notification is queued as an old and new value pair, so the test can wait for it
		// with poll. poll gives null on timeout, and assertArrayEquals then fails.
		point.addValueChangeListener((source, oldValue, newValue) -> changes.add(new Object[] { oldValue, newValue }));
		// The first notification reports the current value as a change from null.
		assertArrayEquals(new Object[] { null, first }, changes.poll(2, TimeUnit.SECONDS));
		server.setValue(nodeIdRef, change);
		// The old value is the converted first value. The new one is the node's new value after
		// conversion, for example UnsignedByte(42) arriving as Short 42.
		assertArrayEquals(new Object[] { first, converted }, changes.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void bool2IntMapsABooleanNodeToZeroAndOne() throws Exception {
		server.addVariable(A, Identifiers.Boolean, true);
		try (UaDataSupportBool2Int point = new UaDataSupportBool2Int(uri, A)) {
			assertEquals(Integer.valueOf(1), point.get(completion));
			// Writing 0 must store Boolean false on the node.
			point.set(0, completion);
			assertEquals(false, valueOf(A));
			// A String is refused, even one that reads as a number.
			assertFails(() -> point.set("1", completion));
			// The node now holds a Double instead of a Boolean, so the next get must fail rather
			// than turn 1.0 into 1.
			server.setValue(A, 1.0);
			assertFails(() -> point.get(completion));
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void booleanMapsABooleanNodeToZeroAndOne() throws Exception {
		server.addVariable(A, Identifiers.Boolean, false);
		try (UaDataSupportBoolean point = new UaDataSupportBoolean(uri, A)) {
			assertEquals(Integer.valueOf(0), point.get(completion));
			// Any nonzero integer writes true: 5 becomes true on the node.
			point.set(5, completion);
			assertEquals(true, valueOf(A));
			// This point takes integers, so a Boolean value is refused.
			assertFails(() -> point.set(true, completion));
		}
	}

	@Test
	public void byte2IntWritesAnIntegerToAnSByteNode() throws Exception {
		server.addVariable(A, Identifiers.SByte, (byte) -5);
		try (UaDataSupportByte2Int point = new UaDataSupportByte2Int(uri, A)) {
			// The SByte -5 comes back sign-extended as Integer -5.
			assertEquals(Integer.valueOf(-5), point.get(completion));
			point.set(7, completion);
			// The Integer 7 reaches the node as a Java byte, the type an SByte node holds.
			assertEquals((byte) 7, valueOf(A));
			assertFails(() -> point.set("7", completion));
		}
	}

	@Test
	public void short2IntWritesAnIntegerToAnInt16Node() throws Exception {
		server.addVariable(A, Identifiers.Int16, (short) -300);
		try (UaDataSupportShort2Int point = new UaDataSupportShort2Int(uri, A)) {
			assertEquals(Integer.valueOf(-300), point.get(completion));
			point.set(12, completion);
			assertEquals((short) 12, valueOf(A));
			// A String is refused, even one that reads as a number.
			assertFails(() -> point.set("12", completion));
		}
	}

	@Test
	public void uInt8MapsAByteNodeToShort() throws Exception {
		server.addVariable(A, Identifiers.Byte, new UnsignedByte(200));
		try (UaDataSupportUInt8 point = new UaDataSupportUInt8(uri, A)) {
			// 200 is above Byte.MAX_VALUE (127), so the unsigned value comes back as a Short.
			assertEquals(Short.valueOf((short) 200), point.get(completion));
			point.set((short) 255, completion);
			assertEquals(new UnsignedByte(255), valueOf(A));
			// An Integer is refused even when it is in range. This point takes a Short.
			assertFails(() -> point.set(1, completion));
		}
	}

	@Test
	public void uInt16MapsToInteger() throws Exception {
		server.addVariable(A, Identifiers.UInt16, new UnsignedShort(60000));
		try (UaDataSupportUInt16 point = new UaDataSupportUInt16(uri, A)) {
			// 60000 is above Short.MAX_VALUE (32767), so the value comes back as an Integer.
			assertEquals(Integer.valueOf(60000), point.get(completion));
			point.set(65535, completion);
			assertEquals(new UnsignedShort(65535), valueOf(A));
			assertFails(() -> point.set("1", completion));
		}
	}

	@Test
	public void uInt32MapsToLong() throws Exception {
		server.addVariable(A, Identifiers.UInt32, new UnsignedInteger(4000000000L));
		try (UaDataSupportUInt32 point = new UaDataSupportUInt32(uri, A)) {
			// 4000000000 is above Integer.MAX_VALUE (2147483647), so the value comes back as a
			// Long.
			assertEquals(Long.valueOf(4000000000L), point.get(completion));
			// 4294967295 is 2^32 - 1, the largest UInt32 value.
			point.set(4294967295L, completion);
			assertEquals(new UnsignedInteger(4294967295L), valueOf(A));
			assertFails(() -> point.set("1", completion));
		}
	}

	@Test
	public void uInt64MapsToLongAndWritesFromBigIntegerOrLong() throws Exception {
		server.addVariable(A, Identifiers.UInt64, new UnsignedLong(5000000000L));
		try (UaDataSupportUInt64 point = new UaDataSupportUInt64(uri, A)) {
			assertEquals(Long.valueOf(5000000000L), point.get(completion));
			// 18446744073709551615 is 2^64 - 1, above Long.MAX_VALUE, so only a BigInteger can
			// carry it. The next write shows that a Long is accepted too.
			point.set(new BigInteger("18446744073709551615"), completion);
			assertEquals(new UnsignedLong(new BigInteger("18446744073709551615")), valueOf(A));
			point.set(7L, completion);
			assertEquals(new UnsignedLong(7), valueOf(A));
			assertFails(() -> point.set("1", completion));
		}
	}

	@Test
	public void uNumberTakesTheWidthThatTheJavaTypeNames() throws Exception {
		server.addVariable(A, Identifiers.Byte, new UnsignedByte(1));
		server.addVariable(B, Identifiers.UInt16, new UnsignedShort(2));
		server.addVariable(C, Identifiers.UInt32, new UnsignedInteger(3));
		server.addVariable(D, Identifiers.UInt64, new UnsignedLong(4));
		try (UaDataSupportUNumber uInt8 = new UaDataSupportUNumber(uri, A);
				UaDataSupportUNumber uInt16 = new UaDataSupportUNumber(uri, B);
				UaDataSupportUNumber uInt32 = new UaDataSupportUNumber(uri, C);
				UaDataSupportUNumber uInt64 = new UaDataSupportUNumber(uri, D)) {
			// The returned type follows the node's data type: Byte gives Short, UInt16 gives
			// Integer, UInt32 gives Long and UInt64 gives BigInteger. UaDataSupportUInt64 gives
			// Long instead.
			assertEquals(Short.valueOf((short) 1), uInt8.get(completion));
			assertEquals(Integer.valueOf(2), uInt16.get(completion));
			assertEquals(Long.valueOf(3), uInt32.get(completion));
			assertEquals(BigInteger.valueOf(4), uInt64.get(completion));
			uInt8.set((short) 255, completion);
			uInt16.set(65535, completion);
			uInt32.set(4294967295L, completion);
			uInt64.set(BigInteger.TEN, completion);
			assertEquals(new UnsignedByte(255), valueOf(A));
			assertEquals(new UnsignedShort(65535), valueOf(B));
			assertEquals(new UnsignedInteger(4294967295L), valueOf(C));
			assertEquals(new UnsignedLong(10), valueOf(D));
			// Both writes to the Byte node must fail: 1.0 is a Double, and 300 is above 255.
			assertFails(() -> uInt8.set(1.0, completion));
			assertFails(() -> uInt8.set(300, completion));
		}
	}

	@Test
	public void doublesReadArrayScalarAndSeveralNodesAsDoubleArrays() throws Exception {
		server.addVariable(A, Identifiers.Double, new Double[] { 1.0, 2.0 });
		server.addVariable(B, Identifiers.Double, 3.0);
		server.addVariable(C, Identifiers.Double, 4.0);
		try (UaDataSupportDoubles array = new UaDataSupportDoubles(uri, A);
				UaDataSupportDoubles scalar = new UaDataSupportDoubles(uri, B);
				UaDataSupportDoubles several = new UaDataSupportDoubles(uri, B, C)) {
			// An array node gives its elements, a scalar node a one-element array, and several
			// nodes one element each, in the order of the constructor's ids.
			assertArrayEquals(new double[] { 1.0, 2.0 }, array.get(completion), 0);
			assertArrayEquals(new double[] { 3.0 }, scalar.get(completion), 0);
			assertArrayEquals(new double[] { 3.0, 4.0 }, several.get(completion), 0);
			array.set(new double[] { 5.0 }, completion);
			// The primitive double[] reaches the node as a boxed Double[].
			assertArrayEquals(new Double[] { 5.0 }, (Object[]) valueOf(A));
			// With several nodes, each element goes to one node. A Double[] is accepted as well as
			// a double[].
			several.set(new Double[] { 6.0, 7.0 }, completion);
			assertArrayEquals(new double[] { 6.0, 7.0 }, several.get(completion), 0);
			// A mixed array that holds an Integer is refused rather than widened.
			assertFails(() -> several.set(new Object[] { 1.0, 2 }, completion));
		}
	}

	@Test
	public void floatsReadArrayScalarAndSeveralNodesAsFloatArrays() throws Exception {
		server.addVariable(A, Identifiers.Float, new Float[] { 1f, 2f });
		server.addVariable(B, Identifiers.Float, 3f);
		server.addVariable(C, Identifiers.Float, 4f);
		try (UaDataSupportFloats array = new UaDataSupportFloats(uri, A);
				UaDataSupportFloats scalar = new UaDataSupportFloats(uri, B);
				UaDataSupportFloats several = new UaDataSupportFloats(uri, B, C)) {
			assertArrayEquals(new float[] { 1f, 2f }, array.get(completion), 0);
			assertArrayEquals(new float[] { 3f }, scalar.get(completion), 0);
			assertArrayEquals(new float[] { 3f, 4f }, several.get(completion), 0);
			array.set(new Float[] { 5f }, completion);
			assertArrayEquals(new Float[] { 5f }, (Object[]) valueOf(A));
			several.set(new float[] { 6f, 7f }, completion);
			assertArrayEquals(new float[] { 6f, 7f }, several.get(completion), 0);
			// A double[] is refused for a Float point, even though its values could be narrowed.
			assertFails(() -> several.set(new double[] { 1.0 }, completion));
		}
	}

	@Test
	public void longsReadArrayScalarAndSeveralNodesAsLongArrays() throws Exception {
		server.addVariable(A, Identifiers.Int64, new Long[] { 1L, 2L });
		server.addVariable(B, Identifiers.Int64, 3L);
		server.addVariable(C, Identifiers.Int64, 4L);
		try (UaDataSupportLongs array = new UaDataSupportLongs(uri, A);
				UaDataSupportLongs scalar = new UaDataSupportLongs(uri, B);
				UaDataSupportLongs several = new UaDataSupportLongs(uri, B, C)) {
			assertArrayEquals(new long[] { 1L, 2L }, array.get(completion));
			assertArrayEquals(new long[] { 3L }, scalar.get(completion));
			assertArrayEquals(new long[] { 3L, 4L }, several.get(completion));
			array.set(new long[] { 5L }, completion);
			assertArrayEquals(new Long[] { 5L }, (Object[]) valueOf(A));
			// An Object[] of Longs is accepted too.
			several.set(new Object[] { 6L, 7L }, completion);
			assertArrayEquals(new long[] { 6L, 7L }, several.get(completion));
			server.setValue(B, 8.0);
			// With node B holding a Double, the get over B and C fails as a whole.
			assertFails(() -> several.get(completion));
		}
	}

	@Test
	public void enumMapsAnInt32Node() throws Exception {
		server.addVariable(A, Identifiers.Int32, 1);
		try (UaDataSupportEnum point = new UaDataSupportEnum(Mode.class, uri, A)) {
			// Int32 value 1 must give the very constant Mode.ON, as assertSame checks.
			assertSame(Mode.ON, point.get(completion));
			point.set(Mode.FAULT, completion);
			assertEquals(2, valueOf(A));
			server.setValue(A, 3);
			assertFails(() -> point.get(completion));
			// A label String is refused here; only Mode values are written.
			assertFails(() -> point.set("ON", completion));
		}
	}

	@Test
	public void enumBoolMapsABooleanNode() throws Exception {
		server.addVariable(A, Identifiers.Boolean, true);
		try (UaDataSupportEnumBool point = new UaDataSupportEnumBool(Mode.class, uri, A)) {
			assertSame(Mode.ON, point.get(completion));
			point.set(Mode.OFF, completion);
			assertEquals(false, valueOf(A));
			// Reading after the write must map false back to the same OFF constant.
			assertSame(Mode.OFF, point.get(completion));
			assertFails(() -> point.set(null, completion));
		}
	}

	@Test
	public void enumStrMapsAStringNodeByLabel() throws Exception {
		server.addVariable(A, Identifiers.String, "FAULT");
		try (UaDataSupportEnumStr point = new UaDataSupportEnumStr(Mode.class, uri, A)) {
			assertSame(Mode.FAULT, point.get(completion));
			point.set(Mode.ON, completion);
			assertEquals("ON", valueOf(A));
			server.setValue(A, "BROKEN");
			// "BROKEN" matches no label, so get must fail.
			assertFails(() -> point.get(completion));
		}
	}

	@Test
	public void enumUIntMapsAUInt32Node() throws Exception {
		server.addVariable(A, Identifiers.UInt32, new UnsignedInteger(2));
		try (UaDataSupportEnumUInt point = new UaDataSupportEnumUInt(Mode.class, uri, A)) {
			assertSame(Mode.FAULT, point.get(completion));
			point.set(Mode.ON, completion);
			assertEquals(new UnsignedInteger(1), valueOf(A));
			server.setValue(A, "ON");
			// A String on the node fails the get, even though "ON" is a valid label.
			assertFails(() -> point.get(completion));
		}
	}

	@Test
	public void listenersOnUInt8UInt16EnumBoolAndEnumStrHearTheFirstValueAndAChange() throws Exception {
		server.addVariable(A, Identifiers.Byte, new UnsignedByte(3));
		server.addVariable(B, Identifiers.UInt16, new UnsignedShort(65000));
		server.addVariable(C, Identifiers.Boolean, true);
		server.addVariable(D, Identifiers.String, "ON");
		try (UaDataSupportUInt8 uInt8 = new UaDataSupportUInt8(uri, A);
				UaDataSupportUInt16 uInt16 = new UaDataSupportUInt16(uri, B);
				UaDataSupportEnumBool enumBool = new UaDataSupportEnumBool(Mode.class, uri, C);
				UaDataSupportEnumStr enumStr = new UaDataSupportEnumStr(Mode.class, uri, D)) {
			// Each call subscribes its own point and waits for that point's two notifications. On
			// the enum points, the Boolean false and the string "FAULT" must arrive as Mode
			// constants.
			assertListenerHears(uInt8, A, (short) 3, new UnsignedByte(42), (short) 42);
			assertListenerHears(uInt16, B, 65000, new UnsignedShort(4242), 4242);
			assertListenerHears(enumBool, C, Mode.ON, false, Mode.OFF);
			assertListenerHears(enumStr, D, Mode.ON, "FAULT", Mode.FAULT);
		}
	}
}
