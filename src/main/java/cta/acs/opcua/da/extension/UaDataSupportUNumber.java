/*
 * Handles a node whose unsigned width is not fixed, picking the Java type from the OPC UA wrapper
 * the parent returns. get maps each width to the next wider signed type: UInt8 to Short, UInt16 to
 * Integer, UInt32 to Long and UInt64 to BigInteger. set applies the inverse mapping, so a value
 * read and written back keeps its wire type.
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

public class UaDataSupportUNumber extends UaDataSupport {

  public UaDataSupportUNumber(String serverURI, String nodeIdRef) throws IllegalArgumentException {
    super(serverURI, nodeIdRef);
  }

  @Override
  public Number get(CompletionHolder completionHolder) throws AcsJException {
    Object value = super.get(completionHolder);
    if (value == null) {
      return null;
    } else if (value instanceof UnsignedInteger) {
        return ((UnsignedInteger)value).longValue();
    } else if (value instanceof UnsignedLong) {
        // BigInteger is used because no primitive Java type holds the full UInt64 range.
        return (((UnsignedLong)value).bigIntegerValue());
    } else if (value instanceof UnsignedShort) {
        return ((UnsignedShort)value).intValue();
    } else if (value instanceof UnsignedByte) {
        return ((UnsignedByte)value).shortValue();
    } else {
      throw generateDefaultAcsException("Get failed: unexpected type " + value.getClass(), completionHolder);
    }
  }

  @Override
  public void set(Object value, CompletionHolder completionHolder) throws AcsJException {
    // Stays null for null input, so the single super.set call below also forwards null.
    Object instance = null;
    if (value != null) {
      // The boxed type passed in decides the width written, e.g. Integer 300 becomes UnsignedShort
      // 300 while Long 300 becomes UnsignedInteger 300.
      if (value instanceof Long) {
        instance = new UnsignedInteger(((Long) value).longValue());
      } else if (value instanceof Integer) {
        instance = new UnsignedShort((Integer) value);
      } else if (value instanceof Short) {
        instance = new UnsignedByte(((Short) value).shortValue());
      } else if (value instanceof BigInteger) {
        instance = new UnsignedLong((BigInteger) value);
      } else {
        throw generateDefaultAcsException("Set <" + value + "> failed: unexpected type " + value.getClass(), completionHolder);
      }
    }
    super.set(instance, completionHolder);
  }
}
