/*
 * Exposes a UInt8 node as a Java Short, since 0 to 255 does not fit a signed byte. Reads accept
 * only UnsignedByte and writes accept only Short, with null passed through; any other type raises
 * an ACS exception built with the completion holder.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

import org.opcfoundation.ua.builtintypes.UnsignedByte;

public class UaDataSupportUInt8 extends UaDataSupport {

  public UaDataSupportUInt8(String serverURI, String nodeIdRef) throws IllegalArgumentException {
    super(serverURI, nodeIdRef);
  }

  @Override
  public Short get(CompletionHolder completionHolder) throws AcsJException {
    Object value = super.get(completionHolder);
    if (value == null) {
      return null;
    } else if (value instanceof UnsignedByte) {
      // shortValue keeps, e.g., 200 as 200 instead of the -56 a Java byte would hold.
      return ((UnsignedByte) value).shortValue();
    } else {
      throw generateDefaultAcsException("Get failed: unexpected type " + value.getClass(), completionHolder);
    }
  }

  @Override
  public void set(Object value, CompletionHolder completionHolder) throws AcsJException {
    if ((value != null)) {
      if (value instanceof Short) {
        // The Short is widened with intValue for the UnsignedByte(int) constructor.
        super.set(new UnsignedByte(((Short) value).intValue()), completionHolder);
      } else {
        throw generateDefaultAcsException("Set <" + value + "> failed: unexpected type " + value.getClass(), completionHolder);
      }
    } else {
      super.set(null, completionHolder);
    }
  }
}
