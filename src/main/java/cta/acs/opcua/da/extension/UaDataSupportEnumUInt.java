/*
 * Maps an OPC UA unsigned node value onto the IDL enum type passed in as clazz. get turns the
 * value read by the parent into an int and hands it to the inherited fromInt, and set turns the
 * enum into an int with the inherited toInt and sends it as an UnsignedInteger. Conversion
 * failures on either path surface as ACS exceptions built with the completion holder.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import org.omg.CORBA.portable.IDLEntity;
import org.opcfoundation.ua.builtintypes.UnsignedByte;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.UnsignedLong;
import org.opcfoundation.ua.builtintypes.UnsignedShort;

public class UaDataSupportEnumUInt extends AbstractDataSupportEnum {

  public UaDataSupportEnumUInt(Class<? extends IDLEntity> clazz, String serverURI, String nodeIdRef) throws IllegalArgumentException {
    super(clazz, serverURI, nodeIdRef);
  }

  @Override
  public Object get(CompletionHolder completionHolder) throws AcsJException {
    // A null read is returned as null without conversion.
    Object value = super.get(completionHolder);
    if (value == null) {
      return null;
    } else if (value instanceof UnsignedInteger) {
      return fromInt(((UnsignedInteger) value).intValue(), completionHolder);
    }
    // Only UnsignedInteger is read without a warning; the other unsigned widths are still
    // converted, but the node references are logged first.
    logger.warn(getNodeIdRefsAsStr() + " unexpected result type: " + value.getClass());
    if (value instanceof UnsignedLong) {
      return fromInt(((UnsignedLong) value).intValue(), completionHolder);
    } else if (value instanceof UnsignedShort) {
      return fromInt(((UnsignedShort) value).intValue(), completionHolder);
    } else if (value instanceof UnsignedByte) {
      return fromInt(((UnsignedByte) value).intValue(), completionHolder);
    } else {
      throw generateDefaultAcsException("Get failed: unexpected type " + value.getClass(), completionHolder);
    }
  }

  @Override
  public void set(Object instance, CompletionHolder completionHolder) throws AcsJException {
    // Any exception from toInt, the UnsignedInteger constructor or super.set is caught here and
    // rethrown with its message prefixed by "Set failed".
    try {
      super.set(new UnsignedInteger(toInt(instance)), completionHolder);
    } catch (Exception e) {
      throw generateDefaultAcsException("Set failed: " + e.getMessage(), completionHolder);
    }
  }

  /**
   * Wraps the inherited fromInt(int) so that any exception it raises is reported through the
   * completion holder as a get failure.
   */
  protected Object fromInt(int value, CompletionHolder completionHolder) throws AcsJException {
    try {
      return fromInt(value);
    } catch(Exception e) {
    throw generateDefaultAcsException("Get failed: " + e.getMessage(), completionHolder);
    } 
  }
}
