/*
 * Reads a UInt64 node as a Java Long, and writes it from a BigInteger or, after a warning, from
 * any narrower boxed integer. get prefers UnsignedLong but also accepts the smaller unsigned
 * wrappers after logging, converting each with longValue. A null read returns null and a null
 * write is forwarded unchanged.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

import java.math.BigInteger;

import org.opcfoundation.ua.builtintypes.UnsignedByte;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.UnsignedLong;
import org.opcfoundation.ua.builtintypes.UnsignedShort;

public class UaDataSupportUInt64 extends UaDataSupport {

  public UaDataSupportUInt64(String serverURI, String nodeIdRef) throws IllegalArgumentException {
    super(serverURI, nodeIdRef);
  }

  @Override
  public Long get(CompletionHolder completionHolder) throws AcsJException {
    Object value = super.get(completionHolder);
    if (value == null) {
      return null;
    } else if (value instanceof UnsignedLong) {
      return ((UnsignedLong) value).longValue();
    }
    // Everything below is a fallback: UnsignedInteger, UnsignedShort and UnsignedByte all fit a
    // long, e.g. an UnsignedInteger of 4000000000 returns 4000000000L.
    logger.warn(getNodeIdRefsAsStr() + " unexpected result type: " + value.getClass());
    if (value instanceof UnsignedInteger) {
      return ((UnsignedInteger) value).longValue();
    } else if (value instanceof UnsignedShort) {
      return ((UnsignedShort) value).longValue();
    } else if (value instanceof UnsignedByte) {
      return ((UnsignedByte) value).longValue();
    } else {
      throw generateDefaultAcsException("Get failed: unexpected type " + value.getClass(), completionHolder);
    }
  }

  @Override
  public void set(Object value, CompletionHolder completionHolder) throws AcsJException {
    if (value != null) {
      // BigInteger is the only write type taken without a warning, as it can carry values above
      // Long.MAX_VALUE.
      if (value instanceof BigInteger) {
        super.set(new UnsignedLong((BigInteger) value), completionHolder);
      } else {
        // The boxed signed types go through longValue into the UnsignedLong(long) constructor; for
        // example, an Integer 7 is sent as UnsignedLong 7.
        logger.warn(getNodeIdRefsAsStr() + " unexpected argument type: " + value.getClass());
        if (value instanceof Long) {
          super.set(new UnsignedLong(((Long)value).longValue()), completionHolder);
        } else if (value instanceof Integer) {
          super.set(new UnsignedLong(((Integer)value).longValue()), completionHolder);
        } else if (value instanceof Short) {
          super.set(new UnsignedLong(((Short)value).longValue()), completionHolder);
        } else if (value instanceof Byte) {
          super.set(new UnsignedLong(((Byte)value).longValue()), completionHolder);
        } else {
          throw generateDefaultAcsException("Set <" + value + "> failed: unsupported type " + value.getClass(), completionHolder);
        }
      }
    } else {
      super.set(null, completionHolder);
    }
  }
}
