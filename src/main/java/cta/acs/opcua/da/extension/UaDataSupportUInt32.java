/*
 * Exposes a UInt32 node as a Java Long, since values up to 4294967295 exceed Integer.MAX_VALUE.
 * get expects UnsignedInteger and set expects Long; narrower unsigned types on read and narrower
 * signed types on write are converted too, each after a warning naming the node references. Null
 * passes through both ways.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

import org.opcfoundation.ua.builtintypes.UnsignedByte;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.UnsignedShort;

public class UaDataSupportUInt32 extends UaDataSupport {

  public UaDataSupportUInt32(String serverURI, String nodeIdRef) throws IllegalArgumentException {
    super(serverURI, nodeIdRef);
  }

  @Override
  public Long get(CompletionHolder completionHolder) throws AcsJException {
    Object value = super.get(completionHolder);
    if (value == null) {
      return null;
    } else if (value instanceof UnsignedInteger) {
      // longValue keeps the full range, e.g. 4000000000 comes back as 4000000000L.
      return ((UnsignedInteger) value).longValue();
    }
    // Reached only for results that are not UnsignedInteger; the smaller unsigned widths still fit
    // a Long.
    logger.warn(getNodeIdRefsAsStr() + " unexpected result type: " + value.getClass());
    if (value instanceof UnsignedShort) {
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
      if (value instanceof Long) {
        super.set(new UnsignedInteger(((Long) value).longValue()), completionHolder);
      } else {
        // Integer, Short and Byte are widened with longValue before the UnsignedInteger is built;
        // any other type fails with "unsupported type".
        logger.warn(getNodeIdRefsAsStr() + " unexpected argument type: " + value.getClass());
        if (value instanceof Integer) {
          super.set(new UnsignedInteger(((Integer)value).longValue()), completionHolder);
        } else if (value instanceof Short) {
          super.set(new UnsignedInteger(((Short)value).longValue()), completionHolder);
        } else if (value instanceof Byte) {
          super.set(new UnsignedInteger(((Byte)value).longValue()), completionHolder);
        } else {
          throw generateDefaultAcsException("Set <" + value + "> failed: unsupported type " + value.getClass(), completionHolder);
        }
      }
    } else {
      super.set(null, completionHolder);
    }
  }
}
