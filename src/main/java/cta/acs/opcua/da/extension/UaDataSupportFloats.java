/*
 * Adapts a value read through UaDataSupport, possibly from several node references, to a Java
 * float array and back. get always yields a primitive float[] or null, whether the parent returns
 * a lone Float, a Float[] or a mixed Object[]. set accepts boxed, primitive or Object[] input and
 * always forwards a Float[] or null to the parent.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

import org.apache.commons.lang.ArrayUtils;

public class UaDataSupportFloats extends UaDataSupport {

  public UaDataSupportFloats(String serverURI, String... nodeIdRefs) throws IllegalArgumentException {
    super(serverURI, nodeIdRefs);
  }

  @Override
  public float[] get(CompletionHolder completionHolder) throws AcsJException {
    Object value = super.get(completionHolder);
    if (value == null) {
      // A single scalar becomes a one-element array, e.g. 2.5f gives {2.5f}.
      return null;
    } else if (value instanceof Float) {
      return new float[] {(Float) value};
    } else if (value instanceof Float[]) {
      return ArrayUtils.toPrimitive((Float[]) value);
    } else if (value instanceof Object[]) {
      Object[] values = (Object[]) value;
      float[] resValues = new float[values.length];
      for (int i = 0; i < values.length; ++i) {
        Object obj = values[i];
        // Null elements are skipped and keep the default 0.0f in their slot; a single non-Float
        // element aborts the whole read.
        if (obj != null) {
          if (obj instanceof Float) {
            resValues[i] = (Float) obj;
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
      if (value instanceof Float[]) {
        super.set(value, completionHolder);
      } else if (value instanceof float[]) {
        super.set(ArrayUtils.toObject((float[]) value), completionHolder);
      } else if (value instanceof Object[]) {
        // Copies element by element into a Float[] so the parent always receives the same array
        // type; null elements stay null.
        Object[] objects = (Object[]) value;
        Float values[] = new Float[objects.length];
        for (int i = 0; i < values.length; ++i) {
          Object obj = objects[i];
          if (obj != null) {
            if (obj instanceof Float) {
              values[i] = (Float) obj;
            } else {
              throw generateDefaultAcsException("Set <" + obj + "> failed: unexpected type " + obj.getClass(), completionHolder);
            }
          }
        }
        super.set(values, completionHolder);
      } else {
        throw generateDefaultAcsException("Set <" + value + "> failed: unexpected type " + value.getClass(), completionHolder);
      }
      // Returns here so that the trailing null write runs only for null input.
      return;
    }
    super.set(null, completionHolder);
  }
}
