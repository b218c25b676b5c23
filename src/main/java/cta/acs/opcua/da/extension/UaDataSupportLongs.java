/*
 * Adapts a value read through UaDataSupport, from one or more node references, to a Java long
 * array and back. get converts a lone Long, a Long[] or an Object[] of Longs into a primitive
 * long[], or returns null for a null read. set normalises boxed, primitive or Object[] input to a
 * Long[] before handing it to the parent, and forwards null as it is.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

import org.apache.commons.lang.ArrayUtils;

public class UaDataSupportLongs extends UaDataSupport {

  public UaDataSupportLongs(String serverURI, String... nodeIdRefs) throws IllegalArgumentException {
    super(serverURI, nodeIdRefs);
  }


  @Override
  public long[] get(CompletionHolder completionHolder) throws AcsJException {
    Object value = super.get(completionHolder);
    if (value == null) {
      return null;
    } else if (value instanceof Long) {
      // A scalar read is wrapped, e.g. 42L becomes {42L}.
      return new long[] {(Long) value};
    } else if (value instanceof Long[]) {
      return ArrayUtils.toPrimitive((Long[]) value);
    } else if (value instanceof Object[]) {
      Object[] values = (Object[]) value;
      long[] resValues = new long[values.length];
      for (int i = 0; i < values.length; ++i) {
        Object obj = values[i];
        // A null entry leaves 0L in the result; an entry of any other type fails the entire get.
        if (obj != null) {
          if (obj instanceof Long) {
            resValues[i] = (Long) obj;
          } else {
            throw generateDefaultAcsException("Get failed: unexpected type " + obj.getClass(), completionHolder);
          }
        }
      }
      return resValues;
    } 
    throw generateDefaultAcsException("Get failed: unexpected type " + value.getClass(), completionHolder);
  }

  @Override
  public void set(Object value, CompletionHolder completionHolder) throws AcsJException {
    if (value != null) {
      if (value instanceof Long[]) {
        super.set(value, completionHolder);
      } else if (value instanceof long[]) {
        super.set(ArrayUtils.toObject((long[]) value), completionHolder);
      } else if (value instanceof Object[]) {
        // Builds a Long[] from the Object[] so the parent sees one array type; nulls are kept as
        // null.
        Object[] objects = (Object[]) value;
        Long values[] = new Long[objects.length];
        for (int i = 0; i < values.length; ++i) {
          Object obj = objects[i];
          if (obj != null) {
            if (obj instanceof Long) {
              values[i] = (Long) obj;
            } else {
              throw generateDefaultAcsException("Set <" + obj + "> failed: unexpected type " + obj.getClass(), completionHolder);
            }
          }
        }
        super.set(values, completionHolder);
      } else {
        throw generateDefaultAcsException("Set <" + value + "> failed: unexpected type " + value.getClass(), completionHolder);
      }
      // Prevents the non-null path from falling through to the null write below.
      return;
    }
    super.set(null, completionHolder);
  }
}
