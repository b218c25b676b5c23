package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

/**
 * Node read as Short and exposed as Integer. Writes take an Integer and send it narrowed to Short.
 */
public class UaDataSupportShort2Int extends UaDataSupport {

  public UaDataSupportShort2Int(String serverURI, String nodeIdRef) throws IllegalArgumentException {
    super(serverURI, nodeIdRef);
  }

  @Override
  public Integer get(CompletionHolder completionHolder) throws AcsJException {
    Object value = super.get(completionHolder);
    if (value == null) {
      return null;
    } else if (value instanceof Short) {
      return new Integer(((Short)value).intValue());
    } else {
      throw generateDefaultAcsException("Get failed: unexpected type " + value.getClass(), completionHolder);
    }
  }

  @Override
  public void set(Object value, CompletionHolder completionHolder) throws AcsJException {
    if (value != null) {
      // Only Integer is accepted, matching the type get returns.
      if (value instanceof Integer) {
        super.set(new Short(((Integer)value).shortValue()), completionHolder);
      } else {

        throw generateDefaultAcsException("Set <" + value + "> failed: unexpected type " + value.getClass(), completionHolder);
      }
    } else {
      super.set(null, completionHolder);
    }
  }
}
