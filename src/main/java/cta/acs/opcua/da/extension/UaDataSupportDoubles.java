/*
 * Presents one or more OPC UA nodes as a primitive double array. get accepts a single Double,
 * which it wraps into a one-element array, a Double[], or an Object[] whose elements are Doubles.
 * set converts double[] or Object[] to Double[], so the parent always receives a Double[] or null.
 */
package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import cta.acs.opcua.da.UaDataSupport;

import org.apache.commons.lang.ArrayUtils;

public class UaDataSupportDoubles extends UaDataSupport {

	/**
	 * Instantiation.
	 * 
	 * @param serverURI
	 * @param nodeIdRefs
	 * @throws IllegalArgumentException
	 */
	public UaDataSupportDoubles(String serverURI, String... nodeIdRefs)
			throws IllegalArgumentException {
		super(serverURI, nodeIdRefs);
	}

	@Override
	public double[] get(CompletionHolder completionHolder)
			throws AcsJException {
		Object value = super.get(completionHolder);
		if (value == null) {
			return null;
		}

		if (value instanceof Double) {
			return new double[] { (Double) value };
		} else if (value instanceof Double[]) {
			return ArrayUtils.toPrimitive((Double[]) value);
		} else if (value instanceof Object[]) { // array
			Object[] values = (Object[]) value;

			double[] resValues = new double[values.length];
			for (int i = 0; i < values.length; i++) {
				Object obj = values[i];
				// Null elements stay at 0.0, the array default, so {1.0, null} reads as {1.0,
				// 0.0}.
				if (obj != null) {
					if (obj instanceof Double) {
						resValues[i] = (Double) obj;
					} else {
						throw generateDefaultAcsException(
								"Get failed: unexpected type " + obj.getClass(),
								completionHolder);
					}
				}
			}
			return resValues;
		} else {
			throw generateDefaultAcsException(
					"Get failed: unexpected type " + value.getClass(),
					completionHolder);
		}
	}

	@Override
	public void set(Object value, CompletionHolder completionHolder)
			throws AcsJException {
		if (value != null) {
			// The order is the same as in get: Double[] is passed on unchanged before the general
			// Object[] branch.
			if (value instanceof Double[]) {
				super.set(value, completionHolder);
			} else if (value instanceof double[]) {
				super.set(ArrayUtils.toObject((double[]) value),
						completionHolder);
			} else if (value instanceof Object[]) {
				Object[] objects = (Object[]) value;
				Double[] values = new Double[objects.length];
				for (int i = 0; i < values.length; i++) {
					Object obj = objects[i];
					// Null elements stay null in the array sent to the parent; a non-Double
					// element such as an Integer stops the whole write.
					if (obj != null) {
						if (obj instanceof Double) {
							values[i] = (Double) obj;
						} else {
							throw generateDefaultAcsException("Set <" + obj
									+ "> failed: unexpected type "
									+ obj.getClass(), completionHolder);
						}
					}
				}
				super.set(values, completionHolder);
			} else {
				throw generateDefaultAcsException(
						"Set <" + value + "> failed: unexpected type "
								+ value.getClass(), completionHolder);
			}
		} else {
			super.set(null, completionHolder);
		}
	}

}
