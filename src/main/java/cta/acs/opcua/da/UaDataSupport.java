/*
 * Adapts one or more OPC UA nodes to the ACS DataAccess interface through a UaClient. When nothing
 * is subscribed and no listeners are registered, get and set go straight to the server: one node
 * uses readValue/writeValue, several nodes use the batched readValues/writeValues. Otherwise get
 * returns the value cached in uaValue. Each monitored item gets a MonitoredDataItemHandler that
 * passes data changes to onValueChange, which updates that cache and notifies the registered
 * ValueChangeListeners. Server failures become UaDataSupportAcsJException carrying the OPC UA
 * status fields, and completion holders are filled on success and on error.
 */
package cta.acs.opcua.da;

import alma.ACS.jbaci.CompletionUtil;
import alma.ACS.jbaci.DataAccess;
import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;
import alma.acs.exceptions.DefaultAcsJException;

import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.client.AddressSpace;
import com.prosysopc.ua.client.MonitoredDataItem;
import com.prosysopc.ua.client.MonitoredDataItemListener;
import com.prosysopc.ua.client.MonitoredItem;
import com.prosysopc.ua.client.Subscription;
import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.nodes.UaDataType;
import com.prosysopc.ua.nodes.UaNode;
import com.prosysopc.ua.nodes.UaType;
import com.prosysopc.ua.nodes.UaVariable;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.Vector;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.ExpandedNodeId;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.UnsignedShort;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.MonitoringMode;
import org.opcfoundation.ua.core.StatusCodes;
import org.opcfoundation.ua.core.TimestampsToReturn;
import org.opcfoundation.ua.utils.AttributesUtil;
import org.opcfoundation.ua.utils.MultiDimensionArrayUtils;

/**
 * Generic data point for OPC UA read/write/monitor operations
 * <p>
 * Implements DataAccess interface.
 */
public class UaDataSupport extends AbstractMonitoringSupport implements DataAccess
{
    /**
     * Cached value shared by get, getSync and onValueChange. With one node it holds that node's
     * value; with several it holds an Object[] whose slots follow the order of the node
     * references.
     */
    protected Object uaValue;
    /**
     * Listeners notified by notify. Adding one triggers subscribe and removing the last one
     * triggers unsubscribe. A Vector, mutated and iterated only inside synchronized methods.
     */
    private final Vector<ValueChangeListener> valueChangeListeners = new Vector<ValueChangeListener>();
    /**
     * When true, arrays read from the server are unboxed to primitive arrays and primitive arrays
     * being written are boxed first. Defaults to false.
     */
    private boolean isConversionToPrimitiveArrayEnabled;

    /**
     * Constructor with the OPC UA server address and the node ID reference strings.
     * <p>Note that numeric node ID strings should have "ns[number];i=" prefix, e.g. "ns=2;i=23012"
     *
     * @param serverURI the OPCUA server endpoint address.
     * @param nodeIdRefs node ID reference string
     * @throws IllegalArgumentException NodeIdRef is null
     */
    public UaDataSupport(String serverURI, String... nodeIdRefs) throws IllegalArgumentException
    {
        // Node references are passed unchanged to the monitoring superclass, which owns node IDs,
        // subscriptions and the client.
        super(serverURI, nodeIdRefs);
    }

    /**
     * Constructor with UaClient reference and the node ID reference strings.
     * <p>Note that numeric node ID strings should have "ns[number];i=" prefix, e.g. "ns=2;i=23012".
     *
     * @param client UaClient connected reference
     * @param nodeIdRefs node ID reference string
     */
    public UaDataSupport(UaClient client, String... nodeIdRefs)
    {
        // Reuses an existing client instead of connecting by URI; node references are handled as
        // in the other constructor.
        super(client, nodeIdRefs);
    }

    /**
     * Returns the data point value or object array if initialized with more than one node ID reference.
     * <p>If the data point is subscribed or {@link #addValueChangeListener(ValueChangeListener) onchange} listeners
     * are registered, then the last cached data values are returned w/o communicating to the server.
     * <p>If communicating to the server has failed, the error is passed to the completion holder
     * and the exception is rethrown.
     *
     * @param completionHolder the completion of the operation.
     * @return the value or object array if initialized with more than one node ID.
     * @throws AcsJException if communicating to the server has failed.
     * @see #getSync()
     */
    @Override
    public Object get(CompletionHolder completionHolder) throws AcsJException
    {
        // if subscribed then use last cached values
        if (!isSubscribed() && valueChangeListeners.isEmpty())
        {
            // This branch is taken only when there is no subscription and no listener, so no data
            // change could have refreshed uaValue and the server must be asked.
            try
            {
                // read value from server and generate no error completions
                getSync();
                // The completion is set only after getSync succeeds, so a failed read never
                // reports success to the holder.
                generateNoErrorCompletion(completionHolder);
                return uaValue;
            }
            catch (DefaultAcsJException acsException)
            {
                // Covers UaDataSupportAcsJException and the DefaultAcsJException thrown by
                // onReadError. The error completion is recorded before rethrowing so the holder
                // and the exception agree.
                generateErrorCompletion(completionHolder, acsException);
                throw acsException;
            }
            catch (Exception e)
            {
                // Any other failure, for example a runtime exception from the client, is wrapped
                // with the default error type and code and recorded in the holder by
                // generateDefaultAcsException.
                throw generateDefaultAcsException("Get failed: " + e.getMessage(), completionHolder);
            }
        }
        // Before the first data change arrives, a multi-node point returns an array of nulls sized
        // to the node count, e.g. 3 nodes give {null, null, null}, rather than null. The array is
        // also stored in uaValue, so onValueChange later clones it.
        if (uaValue == null && countNodes()>1)
            uaValue =  new Object[countNodes()];

        // The cached path never contacts the server, so it reports no error even if no value has
        // arrived yet.
        generateNoErrorCompletion(completionHolder);
        if (logger.isTraceEnabled())
        {
            logger.trace(getNodeIdRefsAsStr() + " Return value(s): " + uaValue);
        }
        return uaValue;
    }

    /**
     * Obtain data point value or object array from the server. This method does not use subscriptions or register
     * onchange listeners.
     * @return data point value or object array if initialized with more than one node ID.
     * @throws AcsJException
     * @see #get(CompletionHolder)
     */
    public Object getSync() throws AcsJException
    {
        // Also refreshes the cache as a side effect. With one node the result is a plain value;
        // otherwise it is an Object[] built by readValues.
        return uaValue = (countNodes()==1) ? readValue(): readValues();
    }

    /**
     * Dispatches on node count: one node takes any value, while several nodes need an Object[]
     * with one entry per node. A value of another type fails the cast and ends in the generic
     * catch as a default ACS exception.
     */
    @Override
    public void set(Object value, CompletionHolder completionHolder) throws AcsJException
    {
        try
        {
            if (countNodes()==1)
                writeValue(value);
            else
                writeValues((Object[]) value);

            generateNoErrorCompletion(completionHolder);
        }
        catch (DefaultAcsJException acsException)
        {
            generateErrorCompletion(completionHolder, acsException);
            throw acsException;
        }
        catch (Exception e)
        {
            throw generateDefaultAcsException("Set failed: " + e.getMessage(), completionHolder);
        }
    }

    /**
     * Reads only the first node ID. Transport, service and status failures become
     * UaDataSupportAcsJException, using the status info type and subcode when a status code is
     * present. Only a Good status lets the value through.
     */
    private Object readValue() throws AcsJException
    {
        // Callers reach this method only when countNodes() is 1, so index 0 is the only node.
        NodeId nodeId = this.getNodeIds()[0];
        DataValue dataValue = null;
        try
        {
            dataValue = getUaClient().readValue(nodeId);
            // A null DataValue is thrown inside the try. It is not an IOException,
            // ServiceException or StatusException, so it passes the catches below and reaches get
            // or set unchanged.
            if (dataValue == null)
            {
                throw new UaDataSupportAcsJException("[ " + nodeId + "] Read value failed: data is NULL!");
            }
        }
        catch (IOException e)
        {
            throw new UaDataSupportAcsJException("[ " + nodeId + "] Read value failed: " + e.getMessage(), e);
        }
        catch (ServiceException e)
        {
            StatusCode s = e.getServiceResult();
            if (s != null)
                throw new UaDataSupportAcsJException("[ " + nodeId + "] Read value failed: " + e.getMessage(),
                                                     s.getInfotype(),
                                                     s.getSubcode(),
                                                     s.getDescription(),
                                                     e);
            throw new UaDataSupportAcsJException("[ " + nodeId + "] Read value failed: " + e.getMessage(), e);
        }
        catch (StatusException e)
        {
            StatusCode s = e.getStatusCode();
            if (s != null)
                throw new UaDataSupportAcsJException("[ " + nodeId + "] Read value failed: " + e.getMessage(),
                                                     s.getInfotype(),
                                                     s.getSubcode(),
                                                     s.getDescription(),
                                                     e);
            throw new UaDataSupportAcsJException("[ " + nodeId + "] Read value failed: " + e.getMessage(), e);
        }

        // The read itself succeeded, but the server can still report Bad or Uncertain per value.
        // Both are turned into an exception here because isGood excludes them.
        StatusCode status = dataValue.getStatusCode();
        if (!status.isGood())
        {
            String errDesc = status.getDescription();
            String msg = "[ " + nodeId + "] Read failed: " + errDesc;
            UnsignedInteger statusValue = status.getValue();
            // The error code prefers the full status value and falls back to the subcode only when
            // the value is missing.
            throw new UaDataSupportAcsJException(msg,
                                                 status.getInfotype(),
                                                 statusValue==null ? status.getSubcode() : statusValue.intValue(),
                                                 errDesc);
        }

        // A Good status with no value yields null, as does a DataValue without a Variant below.
        if (dataValue.isNull())
            return null;

        Variant variant = dataValue.getValue();
        if (variant == null)
            return null;

        Object value = variant.getValue();
        // Unboxing happens only when the Variant itself reports an array. A wrapper array such as
        // Double[]{1.0, 2.0} becomes double[]{1.0, 2.0}; arrays of any other element type come
        // back unchanged from toPrimitiveArray.
        if (isConversionToPrimitiveArrayEnabled() && variant.isArray())
        {
            if (value instanceof Object[])
            {
                Object res = toPrimitiveArray((Object[]) value);
                if (logger.isTraceEnabled())
                {
                    logger.trace("[" + value.getClass() +
                            "] object array is converted to primitive array [" +
                            res.getClass() +"]: " + Arrays.toString((Object[]) value));
                }
                return res;
            }
            else
                logger.warn(getNodeIdRefsAsStr() + " Variant value is an array but value is not instance of Object[], unexpected type: " + value.getClass());
        }

        return value;
    }

    /**
     * Picks the target primitive type from the first element's wrapper class, then unboxes every
     * element into it. Every element must therefore have the same wrapper type as the first and be
     * non-null. If the first element is null or an unlisted type such as String, the input array
     * is returned as it is.
     */
    protected Object toPrimitiveArray(Object[] array) throws IllegalArgumentException
    {
        if (logger.isDebugEnabled())
            logger.debug("Converting array " + array.getClass() + " to primitive array ... ");

        int length = 0;
        // An empty array yields null, not a zero-length primitive array.
        if (array == null || (length = array.length) == 0)
            return null;

        // Only index 0 is inspected. A Short[] whose first entry is Short 7 produces short[] with
        // 7 in slot 0, and the remaining entries are cast to Short one by one.
        Object obj = array[0];
        if (obj instanceof Byte)
        {
            byte[] res =  new byte[length];
            for(int i=0; i<length; i++) res[i] = (Byte)array[i];
            return res;
        }
        if (obj instanceof Short)
        {
            short[] res =  new short[length];
            for(int i=0; i<length; i++) res[i] = (Short)array[i];
               return res;
        }
        if (obj instanceof Integer)
        {
            int[] res = new int[length];
            for(int i=0; i<length; i++) res[i] = (Integer)array[i];
            return res;
        }
        if (obj instanceof Long)
        {
            long[] res = new long[length];
            for(int i=0; i<length; i++) res[i] = (Long)array[i];
            return res;
        }
        if (obj instanceof Float)
        {
            float[] res = new float[length];
            for(int i=0; i<length; i++) res[i] = (Float)array[i];
            return res;
        }
        if (obj instanceof Double)
        {
            double[] res =  new double[length];
            for(int i=0; i<length; i++) res[i] = (Double)array[i];
            return res;
        }
        if (obj instanceof Boolean)
        {
            boolean[] res =  new boolean[length];
            for(int i=0; i<length; i++) res[i] = (Boolean)array[i];
            return res;
        }
        if (obj instanceof Character)
        {
            char[] res =  new char[length];
            for(int i=0; i<length; i++) res[i] = (Character)array[i];
            return res;
        }
        return array;
    }

    /**
     * Inverse of toPrimitiveArray, used by writeValue: each primitive array type is boxed into the
     * matching wrapper array through java.lang.reflect.Array. For example, int[]{1, 2} becomes
     * Integer[]{1, 2}.
     */
    protected Object[] toObjectArray(Object array)
    {
        if (logger.isDebugEnabled())
            logger.debug("Converting " + array.getClass() + " to object array ... ");

        // Arrays that are already reference arrays come back as the same instance, without a copy.
        if (array instanceof Object[])
            return (Object[]) array;

        // Array.getLength throws IllegalArgumentException when the argument is not an array.
        // writeValue calls this only after checking isArray.
        int length = Array.getLength(array);
        if (array instanceof byte[])
        {
            Byte[] res = new Byte[length];
            for(int i=0; i<length; i++)
                res[i] = Array.getByte(array, i);
            return res;
        }
        if(array instanceof short[])
        {
            Short[] res = new Short[length];
            for(int i=0; i<length; i++)
                res[i] = Array.getShort(array, i);
            return res;
        }
        if (array instanceof int[])
        {
            Integer[] res = new Integer[length];
            for(int i=0; i<length; i++)
                res[i] = Array.getInt(array, i);
            return res;
        }
        if(array instanceof long[])
        {
            Long[] res = new Long[length];
            for(int i=0; i<length; i++)
                res[i] = Array.getLong(array, i);
            return res;
        }
        if (array instanceof float[])
        {
            Float[] res = new Float[length];
            for(int i=0; i<length; i++)
                res[i] = Array.getFloat(array, i);
            return res;
        }
        if(array instanceof double[])
        {
            Double[] res = new Double[length];
            for(int i=0; i<length; i++)
                res[i] = Array.getDouble(array, i);
            return res;
        }
        if (array instanceof boolean[])
        {
            Boolean[] res = new Boolean[length];
            for(int i=0; i<length; i++)
                res[i] = Array.getBoolean(array, i);
            return res;
        }
        if(array instanceof char[])
        {
            Character[] res = new Character[length];
            for(int i=0; i<length; i++)
                res[i] = Array.getChar(array, i);
            return res;
        }
        Object[] ret = new Object[length];
        for(int i=0; i<length; i++)
            ret[i] = Array.get(array, i);
        return ret;
    }

    /**
     * Batched read of all node IDs in one service call, asking for both source and server
     * timestamps. The result is an Object[] aligned index-for-index with getNodeIds() and
     * nodeIdRefs.
     */
    private Object readValues() throws AcsJException
    {
        NodeId[] nodeIds = this.getNodeIds();
        DataValue[] dataValues;
        try
        {
            // A null result array is raised inside the try and passes the IOException and
            // ServiceException catches unchanged.
            dataValues = getUaClient().readValues(nodeIds, TimestampsToReturn.Both);
            if (dataValues == null)
            {
                throw new UaDataSupportAcsJException(getNodeIdRefsAsStr() +" Read values failed: data array is NULL!");
            }
        }
        catch (IOException e)
        {
            throw new UaDataSupportAcsJException(getNodeIdRefsAsStr() + " Read values failed: " + e.getMessage(), e);
        }
        catch (ServiceException e)
        {
            StatusCode s = e.getServiceResult();
            if (s != null)
                throw new UaDataSupportAcsJException(getNodeIdRefsAsStr() + " Read values failed" + e.getMessage(),
                                                     s.getInfotype(),
                                                     s.getSubcode(),
                                                     s.getDescription(),
                                                     e);
            throw new UaDataSupportAcsJException(getNodeIdRefsAsStr() + " Read values failed: " + e.getMessage(), e);
        }

        // Slots whose DataValue is null stay null, so the result length always matches the number
        // of returned DataValues.
        Object[] values = new Object[dataValues.length];
        for (int i=0; i<values.length; i++)
        {
            DataValue dataValue = dataValues[i];
            if (dataValue != null)
            {
                StatusCode status = dataValue.getStatusCode();
                // onReadError throws by default, so the first non-Good entry aborts the whole read
                // and no values are returned. A subclass that overrides it without throwing keeps
                // reading, and the value of a bad entry is still extracted below.
                if (!status.isGood())
                {
                    UnsignedInteger statusValue = status.getValue();
                    onReadError(nodeIdRefs[i],
                                status.getInfotype(),
                                statusValue == null ? status.getSubcode() : statusValue.intValue(),
                                status.getDescription());
                }
                // Unlike readValue, no array conversion is applied here, even when conversion is
                // enabled.
                values[i] = dataValue.isNull() ? null : dataValue.getValue().getValue();
            }
        }

        return values;
    }

    /**
     * Single-node write with one retry path. A Bad_TypeMismatch status makes it look up the node's
     * data type and write again with the value converted to that type. Every failure leaves as
     * UaDataSupportAcsJException through the outer catches. A null value throws
     * NullPointerException inside the try, which the generic catch wraps.
     */
    private void writeValue(Object value) throws DefaultAcsJException
    {
        NodeId nodeId = this.getNodeIds()[0];
        try
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("Writing <" + value + "> to node " + nodeId + " ... ");
            }
            if (value == null)
                throw new NullPointerException("value is null");

            Object val = value;
            // With conversion enabled, primitive arrays are boxed, e.g. double[] becomes Double[],
            // before the first attempt. Object arrays pass through unchanged.
            if (isConversionToPrimitiveArrayEnabled() && value.getClass().isArray())
            {
                Object[] res = toObjectArray(value);
                if (logger.isTraceEnabled())
                {
                    logger.trace("[" + value.getClass() +
                           "] object array is converted to primitive array [" +
                                  res.getClass() +"]: " + Arrays.toString(res));
                }
                val = res;
            }
            // The client returns true for a completed write, false for one that completes
            // asynchronously, and null when it reports neither; that value is used only for
            // logging.
            Boolean status = null;
            try
            {
                status = writeValue(nodeId, val);
            }
            catch (StatusException e)
            {
                logger.warn("[ " + nodeId + "] Write <" + val + "> failed with StatusExpection: " + e.getMessage());
                StatusCode s = e.getStatusCode();
                // Only a type mismatch is retried. Any other status, or a missing one, is rethrown
                // and turned into an ACS exception by the outer StatusException catch.
                if (s == null || !StatusCodes.Bad_TypeMismatch.equals(s.getValue()))
                    throw e;

                // on type mismatch retry with the value converted to the node's data type
                if (logger.isDebugEnabled())
                    logger.debug("Converting " + val.getClass() + " to correspondent OPC UA data type ...");

                // The retry needs the node's data type, which comes from the client's address
                // space.
                AddressSpace space = getUaClient().getAddressSpace();
                UaNode node=null;
                try
                {
                    // A lookup failure is swallowed on purpose so the namespace-table fallback
                    // below can still be tried.
                    node = space.getNode(nodeId);
                }
                catch (Exception ex)
                {}
                if (node == null)
                {
                    // let's try nodeId relative to local namespace
                    ExpandedNodeId expandedNodeId = space.getNamespaceTable().toExpandedNodeId(nodeId);
                    // The node ID is converted to an expanded node ID through the namespace table
                    // and looked up again. Failures here are not swallowed; they go to the outer
                    // catches.
                    if (expandedNodeId != null)
                        node = space.getNode(expandedNodeId);
                }

                if (node != null)
                {
                    UaDataType dataType = null;
                    if (node instanceof UaVariable)
                    {
                        UaVariable variable = (UaVariable) node;
                        // Loads the data type from the address space when the variable does not
                        // have it yet, so the conversion below can use it.
                        if (variable.getDataType() == null)
                            variable.setDataType(space.getType(variable.getDataTypeId()));
                        dataType = (UaDataType) variable.getDataType();

                        if (logger.isDebugEnabled())
                        {
                            logger.debug("[" + nodeId + "] DataType: " + (dataType==null ? "unknown" : dataType.getDisplayName().getText()));
                        }
                    }

                    // ByteString nodes get the caller's original value, e.g. an unboxed byte[],
                    // rather than the boxed copy. Other typed nodes get a Variant parsed from
                    // value.toString(): an Integer 5 sent to a Double node is re-parsed from the
                    // string "5". Without a known type the original value is sent.
                    if (isConversionToPrimitiveArrayEnabled() && dataType != null &&
                        dataType.inheritsFrom(Identifiers.ByteString))
                        // ByteString nodes are written with the original array
                        val = value;
                    else
                        val = dataType != null ? space.getDataTypeConverter().parseVariant(value.toString(), dataType) : value;

                    // The client is called directly here, not through the overridable
                    // writeValue(NodeId, Object), so a second type mismatch goes straight to the
                    // outer StatusException catch.
                    status = getUaClient().writeValue(nodeId, val);

                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Write <" + val + "> (" + val.getClass().getSimpleName() + ") to node " + nodeId +
                                     (status == null ? "" : (status? " - OK" : " ... completes asynchronously")));
                    }
                }
                else
                {
                    // When the node cannot be resolved, the same value is simply written again
                    // through the overridable hook.
                    status = writeValue(nodeId, val);
                }
            }
        }
        catch (IOException e)
        {
            // The outer catches report the caller's original value, not the converted one, in the
            // message.
            throw new UaDataSupportAcsJException("[ " + nodeId + "] Write <" + value + "> failed: " + e.getMessage(), e);
        }
        catch (ServiceException e)
        {
            StatusCode s = e.getServiceResult();
            if (s != null)
                throw new UaDataSupportAcsJException("[ " + nodeId + "] Write <" + value + "> failed" + e.getMessage(),
                                                     s.getInfotype(),
                                                     s.getSubcode(),
                                                     s.getDescription(),
                                                     e);
            throw new UaDataSupportAcsJException("[ " + nodeId + "] Write <" + value + "> failed: " + e.getMessage(), e);
        }
        catch (StatusException e)
        {
            StatusCode s = e.getStatusCode();
            if (s != null)
                throw new UaDataSupportAcsJException("[ " + nodeId + "] Write <" + value + "> failed" + e.getMessage(),
                                                     s.getInfotype(),
                                                     s.getSubcode(),
                                                     s.getDescription());
            throw new UaDataSupportAcsJException("[ " + nodeId + "] Write <" + value + "> failed: " + e.getMessage(), e);
        }
        catch (Exception e)
        {
            // Also wraps the NullPointerException for a null value and any ClassCastException or
            // parsing error from the retry.
            throw new UaDataSupportAcsJException("[ " + nodeId + "] Write <" + value + "> failed: " + e.getMessage(), e);
        }
    }

    /**
     * Overridable single write used for the first attempt and for the unresolved-node retry. It
     * returns the client's completion flag unchanged.
     */
    protected Boolean writeValue(NodeId nodeId, Object value) throws ServiceException, StatusException, IOException
    {
        Boolean status = getUaClient().writeValue(nodeId, value);
        if (logger.isDebugEnabled())
        {
            logger.debug("Write <" + value + "> (" + value.getClass().getSimpleName() + ") to node " + nodeId +
                         (status == null ? "" : (status? " - OK" : " ... completes asynchronously")));
        }
        return status;
    }

    /**
     * Batched write of all nodes in one call. values[i] goes to node i, so the array must follow
     * the node order. Afterwards each returned status is checked in order.
     */
    private void writeValues(Object[] values) throws AcsJException
    {
        StatusCode[] statusCodes;
        try
        {
            // A null status array is raised inside the try and passes the IOException,
            // ServiceException and StatusException catches unchanged.
            statusCodes = getUaClient().writeValues(getNodeIds(), values);
            if (statusCodes == null)
            {
                throw new UaDataSupportAcsJException(getNodeIdRefsAsStr() + " Write failed: status array is NULL!");
            }
        }
        catch (IOException e)
        {
            throw new UaDataSupportAcsJException(getNodeIdRefsAsStr() + " Write <" + Arrays.asList(values) + "> failed: " + e.getMessage(), e);
        }
        catch (ServiceException e)
        {
            StatusCode s = e.getServiceResult();
            if (s != null)
                throw new UaDataSupportAcsJException(getNodeIdRefsAsStr() + " Write <" + Arrays.asList(values) + "> failed" + e.getMessage(),
                                                     s.getInfotype(),
                                                     s.getSubcode(),
                                                     s.getDescription());
            throw new UaDataSupportAcsJException(getNodeIdRefsAsStr() + " Write <" + Arrays.asList(values) + "> failed: " + e.getMessage(), e);
        }
        catch (StatusException e)
        {
            StatusCode s = e.getStatusCode();
            if (s != null)
                throw new UaDataSupportAcsJException(getNodeIdRefsAsStr() + " Write <" + Arrays.asList(values) + "> failed" + e.getMessage(),
                                                     s.getInfotype(),
                                                     s.getSubcode(),
                                                     s.getDescription());
            throw new UaDataSupportAcsJException(getNodeIdRefsAsStr() + " Write <" + Arrays.asList(values) + "> failed: " + e.getMessage(), e);
        }

        for (int i=0; i<statusCodes.length; i++)
        {
            StatusCode status = statusCodes[i];
            // onWriteError throws by default, so the first non-Good status aborts the loop.
            // Statuses after it are neither checked nor logged, although the server already
            // processed every write.
            if (!status.isGood())
            {
                UnsignedInteger statusValue = status.getValue();
                onWriteError(nodeIdRefs[i],
                             status.getInfotype(),
                             statusValue==null ? status.getSubcode() : statusValue.intValue(),
                             status.getDescription());
            }
            else if (logger.isDebugEnabled())
            {
                logger.debug("[" + nodeIdRefs[i] + "] Writing <" + values[i] + "> - OK");
            }
        }
    }

    /**
     * Returns false unconditionally; this class performs no value initialization through
     * DataAccess.
     */
    @Override
    public boolean initializeValue()
    {
        return false;
    }

    public boolean isConversionToPrimitiveArrayEnabled()
    {
        return isConversionToPrimitiveArrayEnabled;
    }

    /**
     * Affects later reads and writes only. Values already cached in uaValue are not converted
     * again.
     */
    public void setConversionToPrimitiveArrayEnabled(boolean enabled)
    {
        this.isConversionToPrimitiveArrayEnabled = enabled;
    }

    /**
     * Builds the exception with default type and code 101 and the node references as short
     * description. It records the error in the holder and returns the exception so the caller can
     * throw it.
     */
    protected DefaultAcsJException generateDefaultAcsException(String errorMessage, CompletionHolder completionHolder)
    {
        DefaultAcsJException acsException = new UaDataSupportAcsJException(errorMessage, getNodeIdRefsAsStr());
        generateErrorCompletion(completionHolder, acsException);
        return acsException;
    }

    /**
     * A null holder is allowed and ignored. onValueChange calls get(null) and relies on this.
     */
    protected void generateNoErrorCompletion(CompletionHolder completionHolder)
    {
        if (completionHolder != null)
            completionHolder.value = CompletionUtil.generateNoErrorCompletion();
    }

    /**
     * Like generateNoErrorCompletion, skips a null holder; otherwise stores a completion built
     * from the exception.
     */
    protected void generateErrorCompletion(CompletionHolder completionHolder, AcsJException acsException)
    {
        if (completionHolder != null)
            completionHolder.value = CompletionUtil.generateCompletion(acsException);
    }

    /**
     * Hook for a non-Good entry in a batched read. By default it logs at trace level and throws a
     * plain DefaultAcsJException with the status fields. Overriding it without throwing makes
     * readValues keep going.
     */
    protected void onReadError(String nodeIdRef, int errorType, int errorCode, String errorDescription) throws AcsJException
    {
        String msg = "[ " + nodeIdRef + "] Read failed: " + errorDescription;
        if (logger.isTraceEnabled())
            logger.trace(msg);

        throw new DefaultAcsJException(msg, errorType, errorCode, errorDescription);
    }

    /**
     * Hook for a non-Good entry in a batched write, with the same contract as onReadError but
     * logged at debug level.
     */
    protected void onWriteError(String nodeIdRef, int errorType, int errorCode, String errorDescription) throws AcsJException
    {
        String msg = "[ " + nodeIdRef + "] Write failed: " + errorDescription;
        if (logger.isDebugEnabled())
            logger.debug(msg);

        throw new DefaultAcsJException(msg, errorType, errorCode, errorDescription);
    }

    /**
     * Counts only registered listeners; monitored items and subscriptions are not included.
     */
    @Override
    public synchronized int countObservers()
    {
        return valueChangeListeners.size();
    }

    /**
     * Add ACS data access value change listener to the list of listeners. Subscribe before add the listener.
     */
    @Override
    public synchronized void addValueChangeListener (ValueChangeListener listener) throws OnChangeNotSupportedException
    {
        // Rejecting null up front keeps the listener list free of null entries.
        if (listener == null)
            throw new  NullPointerException("listener == null");

        // A listener already present is ignored, so adding it twice subscribes only once and it is
        // notified once per change.
        if (!valueChangeListeners.contains(listener))
        {
            try
            {
                // The listener is added only after subscribe succeeds. If subscribing fails, the
                // list is unchanged and get keeps reading from the server.
                subscribe();
                valueChangeListeners.addElement(listener);
            }
            catch (Exception e)
            {
                // Any subscription failure is rethrown as IllegalArgumentException carrying only
                // the message, not as OnChangeNotSupportedException.
                throw new  IllegalArgumentException(e.getMessage());
            }
        }
    }

    @Override
    public synchronized void removeValueChangeListener(ValueChangeListener listener)
    {
        // Removing a listener that was never added is a no-op, but the emptiness check below still
        // runs.
        valueChangeListeners.removeElement(listener);
        // The subscription is dropped only when no listener remains, including when the list was
        // already empty before this call.
        if (valueChangeListeners.isEmpty())
        {
            try
            {
                unsubscribe();
            }
            catch (Exception e)
            {
                // Unsubscribe failures are only logged, so removing a listener never throws.
                logger.warn("Remove subscription failed", e);
            }
        }
    }

    /**
     * Notify all registered ACS data access value change listeners
     *
     * @param oldValue
     * @param newValue
     */
    protected synchronized void notify(Object oldValue, Object newValue)
    {
        // Need notify only when new value != old value
        if (oldValue != null && newValue != null && oldValue.equals(newValue))
            return;

        // The check above uses equals, which for arrays is identity. Multi-node points store a
        // fresh clone on every change, so their listeners are called on every data change, even
        // when a value stays the same. Two nulls are also delivered. Listeners run while the lock
        // on this object is held.
        for(ValueChangeListener listener : valueChangeListeners)
        {
            listener.valueChanged(this, oldValue, newValue);
        }
    }

    /**
     * Called by MonitoredDataItemHandler for each data change. It snapshots the current value
     * through get(null), patches the cache for the changed node, reads the result back through
     * get(null) and notifies listeners. get returns the cached value only while subscribed or
     * listeners exist; otherwise it would read from the server instead.
     */
    protected void onValueChange(String nodeIdRef, Object oldValue, Object newValue) throws AcsJException
    {
        // Find old converted value
        Object oldConverted = get(null);

        // Update value(s) from OPCUA server
        if (countNodes() != 1)
        {
            // A copy takes the new value, so the array just taken as the old value stays as it was
            Object[] values = uaValue == null ? new Object[countNodes()] : ((Object[]) uaValue).clone();
            // getNodeIndex maps the node reference string to its slot. The handler passes
            // nodeId.toString(), so the two must use the same string form.
            values[getNodeIndex(nodeIdRef)] = newValue;
            uaValue = values;
         }
        else
          uaValue = newValue;

        // Find new converted value
        Object newConverted = get(null);
        // Notification happens here, after uaValue is updated, so a listener that calls get sees
        // the new value.
        notify(oldConverted, newConverted); // Notify ACS
    }

    /**
     * Default handling only logs, so errors raised while processing a data change never leave
     * onDataChange.
     */
    protected void onValueChangeError(String nodeIdRef, AcsJException exception)
    {
        logger.warn("[" + nodeIdRef + "]", exception);
    }

    /**
     * Creates a Value-attribute monitored item in Reporting mode for a node that is not yet in the
     * subscription. Returns null when the subscription already has an item for that node and
     * attribute.
     */
    @Override
    protected MonitoredItem createMonitoringItem(NodeId nodeId) throws IOException
    {
        String nodeIdRef = nodeId.toString();
        if (logger.isTraceEnabled())
        {
            logger.trace("[" + nodeIdRef + "] Getting/Creating monitoring item ...");
        }

        Subscription subscription = getSubscription();
        MonitoredDataItem item = null;
        // Guards against duplicate items when the same node is monitored again; the existing item
        // is not returned.
        if (!subscription.hasItem(nodeId, Attributes.Value))
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("[" + nodeIdRef + "] Creating monitoring item ...");
            }
            item = new MonitoredDataItem(nodeId, Attributes.Value, MonitoringMode.Reporting);

            // Queue size and sampling interval are changed only when they differ from the item's
            // defaults. Their ServiceException is rewrapped as IOException to fit the method
            // signature.
            long queueSize = getQueueSize();
            if (item.getQueueSize() != queueSize)
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace("[" + nodeIdRef + "] Setting QueueSize from <" + item.getQueueSize() + "> to <" + queueSize + "> ...");
                }
                try
                {
                    item.setQueueSize(queueSize);
                }
                catch (ServiceException e)
                {
                    throw new IOException("Set QueueSize <" + queueSize + "> failed" + e.getMessage(), e);
                }
            }

            double samplingInterval = getSamplingInterval();
            if (item.getSamplingInterval() != samplingInterval)
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace("[" + nodeIdRef + "] Setting SamplingInterval from <" + item.getSamplingInterval() + "> to <" + samplingInterval + "> ...");
                }
                try
                {
                    item.setSamplingInterval(samplingInterval);
                }
                catch (ServiceException e)
                {
                    throw new IOException("Set sampling interval <" + samplingInterval + "> failed" + e.getMessage(), e);
                }
            }
            // Each item gets its own handler bound to the node reference string, which is later
            // used to find the cache slot.
            item.setDataChangeListener(new MonitoredDataItemHandler(nodeIdRef));
        }
        return item;
    }

    /**
     * Compact one-line description of a DataValue, usable without a client. The value is shown
     * only when the status is not Bad, so Uncertain values are included. Arrays of any dimension
     * are rendered with MultiDimensionArrayUtils.
     */
    public static String dataValueToString(DataValue value)
    {
        StringBuilder sb = new StringBuilder("Status: ");
        sb.append(value.getStatusCode());
        if (value.getStatusCode().isNotBad())
        {
            sb.append(" | Value: ");
            if (value.isNull())
                sb.append("NULL");
            else
            {
              Object v = value.getValue().getValue();
              if (value.getValue().isArray())
                    sb.append(MultiDimensionArrayUtils.toString(v));
                else
                    sb.append(v);
            }
        }
        // Timestamps that are missing or equal to DateTime.MIN_VALUE add nothing, so the string
        // may end right after the status or value.
        sb.append(dateTimeToString(" | ServerTimestamp: ", value.getServerTimestamp(), value.getServerPicoseconds()));
        sb.append(dateTimeToString(" | SourceTimestamp: ", value.getSourceTimestamp(), value.getSourcePicoseconds()));
        return sb.toString();
    }

    /**
     * Print data in detail
     * @param value
     */
    public static String dataValueToString(UaClient client, NodeId nodeId, UnsignedInteger attributeId, DataValue value, boolean showReadValueDataType)
    {
        // Detailed form that also names the node and attribute. Unlike the compact form, it shows
        // the value only for a Good status.
        StringBuilder sb = new StringBuilder();
        sb.append("Node: ").append(nodeId);
        sb.append(".").append(AttributesUtil.toString(attributeId));
        sb.append(" | Status: ").append(value.getStatusCode());
        // Any non-Good status, including Uncertain, prints only the status and timestamps.
        if (value.getStatusCode().isGood())
        {
            if (!value.isNull())
            {
                Variant variant = value.getValue();
                sb.append(" | Class: "); sb.append(variant==null ? "unknown" : variant.getCompositeClass());
                Object v = variant==null ? null : variant.getValue();
                sb.append(" | Value: "); sb.append(v == null ? null : variant.isArray() ? MultiDimensionArrayUtils.toString(v) : v);

                // The data type lookup needs the client's address space. It is optional because it
                // can contact the server.
                if (showReadValueDataType)
                {
                    // Try to find out the DataType of the node
                    try
                    {
                        // Every lookup error in this block is swallowed, so the description is
                        // still returned, just without a data type.
                        UaNode node = client.getAddressSpace().findNode(nodeId);
                        UaType dataType = null;
                        if (node != null)
                        {
                            if (node instanceof UaVariable)
                            {
                                UaVariable variable = (UaVariable)client.getAddressSpace().getNode(nodeId);
                                dataType = variable.getDataType();
                                if (dataType != null)
                                    sb.append(" | DataType: " + dataType.getDisplayName().getText());
                                else
                                {
                                    // When the variable has no resolved type, the type is fetched
                                    // by its ID. If that fails too, the raw data type ID is
                                    // printed instead of a name.
                                    NodeId dataTypeId = variable.getDataTypeId();
                                    dataType = client.getAddressSpace().getType(dataTypeId);
                                    if (dataType != null)
                                        sb.append(" | DataType: " + dataType.getDisplayName().getText());
                                    else if (dataTypeId != null)
                                        sb.append(" | DataTypeId: " + dataTypeId);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
            else
                sb.append("NULL");
        }

        sb.append(dateTimeToString(" | ServerTimestamp: ", value.getServerTimestamp(), value.getServerPicoseconds()));
        sb.append(dateTimeToString(" | SourceTimestamp: ", value.getSourceTimestamp(), value.getSourcePicoseconds()));
        return sb.toString();
    }

    /**
     * Formats one timestamp prefixed by its title, in the local default time zone, with a non-zero
     * picosecond part appended.
     */
    private static String dateTimeToString(String title, DateTime timestamp, UnsignedShort picoSeconds)
    {
        // Returns an empty string, not the title, so callers can append the result
        // unconditionally.
        if (timestamp == null || timestamp.equals(DateTime.MIN_VALUE))
            return "";

        // A new SimpleDateFormat is created on each call; instances of that class are not
        // thread-safe and this static method may run on several threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy MMM dd (zzz) HH:mm:ss.SSS");
        StringBuilder sb = new StringBuilder(title);
        sb.append(format.format(timestamp.getCalendar(TimeZone.getDefault()).getTime()));
        // Zero picoseconds are omitted. For example, 250 picoseconds append "/250 picos" after the
        // milliseconds.
        if (picoSeconds == null || picoSeconds.equals(UnsignedShort.valueOf(0)))
            return sb.toString();

        return sb.append(String.format("/%d picos", picoSeconds.getValue())).toString();
    }

    /**
     * Clears the listener list without calling removeValueChangeListener, so no unsubscribe is
     * done here; the superclass close runs afterwards.
     */
    @Override
    public void close() throws IOException
    {
        valueChangeListeners.removeAllElements();
        super.close();
    }

    /**
     * Per-node bridge from client data-change callbacks to onValueChange. The non-static inner
     * class gives it the outer instance and its logger.
     */
    private final class MonitoredDataItemHandler implements MonitoredDataItemListener
    {
        final String nodeIdRef;

        MonitoredDataItemHandler(String nodeIdRef)
        {
            this.nodeIdRef = nodeIdRef;
        }

        @Override
        public void onDataChange(MonitoredDataItem sender, DataValue prevValue, DataValue dataValue)
        {
            NodeId senderNodeId = sender.getNodeId();
            // Notifications from another node are dropped with a warning, since the reference
            // decides which cache slot is written.
            if (senderNodeId == null || !nodeIdRef.equals(senderNodeId.toString()))
            {
                logger.warn("unexpected sender nodeId: " + senderNodeId);
                return;
            }

            if (logger.isTraceEnabled())
            {
                logger.trace("[DATA CHANGED] " +
                             dataValueToString(sender.getSubscription().getClient(),
                                               senderNodeId,
                                               sender.getAttributeId(),
                                               dataValue,
                                               true));
            }
            try
            {
                // Both the previous and the new DataValue go through getValue. A non-Good status
                // on either of them throws StatusException, so that change never reaches the cache
                // or the listeners.
                UaDataSupport.this.onValueChange(nodeIdRef, getValue(prevValue), getValue(dataValue));
            }
            catch (StatusException e)
            {
                StatusCode s = e.getStatusCode();
                // The status comes from the StatusException that getValue builds from a non-null
                // status code, so its fields are available for the ACS exception.
                onValueChangeError(nodeIdRef,
                                   new UaDataSupportAcsJException("[" + nodeIdRef + "] Data change failure: " + e.getMessage(),
                                                                  s.getInfotype(),
                                                                  s.getSubcode(),
                                                                  s.getDescription(),
                                                                  e));
            }
            catch (Throwable  e)
            {
                // Catching Throwable keeps any failure, including exceptions from listeners,
                // inside this callback and hands it to onValueChangeError.
                onValueChangeError(nodeIdRef,
                                   new UaDataSupportAcsJException("[" + nodeIdRef + "] Data change error: " + e.getMessage(), e));
            }
        }

        /**
         * Null input yields null. A Good status with an empty value also yields null, with no
         * array conversion applied.
         */
        private Object getValue(DataValue dataValue) throws StatusException
        {
            if (dataValue == null)
                return null;

            StatusCode status = dataValue.getStatusCode();
            if (!status.isGood())
               throw new StatusException(status);

            return dataValue.isNull() ? null : dataValue.getValue().getValue();
        }
    }

    /**
     * ACS exception used across this class. Constructing one logs its message as a warning, so
     * each failure is logged where it is raised.
     */
    protected class UaDataSupportAcsJException extends DefaultAcsJException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Type and code 101 apply whenever a constructor without explicit status fields is used,
         * for example for a null read result or a wrapped IOException.
         */
        private static final int DEFAULT_ERROR_TYPE = 101;
        private static final int DEFAULT_ERROR_CODE = 101;

        public UaDataSupportAcsJException(String message, int errType, int errCode, String shortDescription, Throwable e)
        {
            // The cause is passed to the superclass only as its class name string, so its stack
            // trace is not attached. A null cause yields null.
            super(message, errType, errCode, shortDescription, e == null ? null : e.getClass().getName());
            logger.warn(message);
        }

        public UaDataSupportAcsJException(String message)
        {
            this(message, DEFAULT_ERROR_TYPE, DEFAULT_ERROR_CODE, null, null);
        }

        public UaDataSupportAcsJException(String message, String shortDescription)
        {
            this(message, DEFAULT_ERROR_TYPE, DEFAULT_ERROR_CODE, shortDescription, null);
        }

        public UaDataSupportAcsJException(String message, Throwable e)
        {
            this(message, DEFAULT_ERROR_TYPE, DEFAULT_ERROR_CODE, null, e);
        }

        public UaDataSupportAcsJException(String message, int errType, int errCode, String shortDescription)
        {
            this(message, errType, errCode, shortDescription, null);
        }
    }
}
