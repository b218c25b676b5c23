/*
 * Exposes a UInt16 node as a Java Integer, since values up to 65535 do not fit a signed short.
 * Reads expect UnsignedShort and writes expect Integer; a few narrower types are still accepted on
 * both paths, but each is logged as unexpected before conversion.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

import org.opcfoundation.ua.builtintypes.UnsignedByte;
import org.opcfoundation.ua.builtintypes.UnsignedShort;

public class UaDataSupportUInt16 extends UaDataSupport {

  public UaDataSupportUInt16(String serverURI, String nodeIdRef) throws IllegalArgumentException {
    super(serverURI, nodeIdRef);
  }

  @Override
  public Integer get(CompletionHolder completionHolder) throws AcsJException {
    Object value = super.get(completionHolder);
    if (value == null) {
      return null;
    } else if (value instanceof UnsignedShort) {
      // intValue keeps the full unsigned range, e.g. 65535 stays 65535 instead of the -1 a Java
      // short would hold.
      return ((UnsignedShort) value).intValue();
    }
    logger.warn(getNodeIdRefsAsStr() + " unexpected result type: " + value.getClass());
    // An UnsignedByte, 0 to 255, also fits an Integer, so it is accepted after the warning.
    if (value instanceof UnsignedByte) {
      return ((UnsignedByte) value).intValue();
    }
    throw generateDefaultAcsException("Get failed: unexpected type " + value.getClass(), completionHolder);
  }

  @Override
  public void set(Object value, CompletionHolder completionHolder) throws AcsJException {
    if (value != null) {
      if (value instanceof Integer) {
        super.set(new UnsignedShort(((Integer) value).intValue()), completionHolder);
      } else {
        // Short and Byte are widened with intValue and sent as UnsignedShort; any other type
        // fails.
        logger.warn(getNodeIdRefsAsStr() + " unexpected argument type: " + value.getClass());
        if (value instanceof Short) {
          super.set(new UnsignedShort(((Short)value).intValue()), completionHolder);
        } else if (value instanceof Byte) {
          super.set(new UnsignedShort(((Byte)value).intValue()), completionHolder);
        } else {
          throw generateDefaultAcsException("Set <" + value + "> failed: unexpected type " + value.getClass(), completionHolder);
        }
      }
    } else {
      super.set(null, completionHolder);
    }
  }
}
