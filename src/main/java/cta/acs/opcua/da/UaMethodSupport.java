package cta.acs.opcua.da;

import com.prosysopc.ua.MethodCallStatusException;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.client.AddressSpace;
import com.prosysopc.ua.nodes.MethodArgumentException;
import com.prosysopc.ua.nodes.UaDataType;
import com.prosysopc.ua.nodes.UaMethod;

import java.io.IOException;
import java.util.List;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.Argument;
import org.opcfoundation.ua.core.CallMethodRequest;

/**
 * Ua method invocation support.
 * 
 * <br>
 * Note:<br>
 * Methods are looked up by display name among the methods of the referring node.
 * 
 * 
 */
public class UaMethodSupport extends AbstractDataAccess {

	/**
	 * Instantiation.
	 * 
	 * @param serverURI
	 * @param nodeIdRefs
	 * @throws IllegalArgumentException
	 */
	public UaMethodSupport(final String serverURI, final String... nodeIdRefs)
			throws IllegalArgumentException {
		super(serverURI, nodeIdRefs);
	};

	/**
	 * Get the id of a node that supports method call.
	 * 
	 * @param nodeIdRef
	 * @return
	 * @throws IllegalArgumentException
	 */
	private NodeId getNodeId(final String nodeIdRef)
			throws IllegalArgumentException {
		// A null reference raises NullPointerException, not the declared IllegalArgumentException.
		if (nodeIdRef == null) {
			throw new NullPointerException("nodeIdRef == null!");
		}
		NodeId[] nodeIds = getNodeIds();
		for (NodeId nodeId : nodeIds) {
			// Matching is exact on the string form of each configured NodeId, and the first match
			// wins. A reference that differs only in spacing or case is rejected.
			if (nodeId.toString().equals(nodeIdRef)) {
				return nodeId;
			}
		}
		throw new IllegalArgumentException("bad nodeId reference: " + nodeIdRef);
	}

	/**
	 * Synchronized method invocation.
	 * 
	 * @param nodeIdRef Reference of the node that Ua method belongs to.
	 * @param methodName The Ua method name.
	 * @param args Arguments of the method, parameter type would be given
	 *        during run-time.
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public Object[] call(String nodeIdRef, String methodName, Object... args)
			throws IllegalArgumentException, IOException {
		NodeId objectId = getNodeId(nodeIdRef);
		UaMethod method = getMethod(objectId, methodName);
		Variant[] inputArguments = parseInputArguments(method, args);

		Variant[] outputArguments = null;
		try {
			// Both failure kinds are rethrown as IOException carrying only the message. The
			// original exception is not attached as the cause.
			outputArguments = getUaClient().call(objectId, method.getNodeId(),
					inputArguments);
		} catch (MethodCallStatusException e) {
			throw new IOException("Method returns bad status: " + e.getMessage());
		} catch (ServiceException e) {
			throw new IOException("Method call failed: " + e.getMessage());
		}

		// A null or empty result from the server becomes an empty array, so callers never receive
		// null.
		return parseOutputArguments(outputArguments);
	}

	/**
	 * Asynchronous method invocation.
	 * 
	 * @param resultListener Result gateway, has to be subscribed before this
	 *        method call.
	 * @param nodeIdRef Reference of the node that Ua method belongs to.
	 * @param methodName The Ua method name.
	 * @param args Arguments of the method, parameter type would be given
	 *            at run-time.
	 * @throws IOException
	 */
	public void callAsync(AbstractResultListener resultListener,
			String nodeIdRef, String methodName, Object... args)
			throws IOException {
		// Method request preparing
		NodeId objectId = getNodeId(nodeIdRef);
		// Lookup and argument errors are thrown here, before any request is sent. The listener
		// only ever sees results from the server.
		UaMethod method = getMethod(objectId, methodName);
		Variant[] inputArguments = parseInputArguments(method, args);
		CallMethodRequest methodsToCall = new CallMethodRequest(objectId,
				method.getNodeId(), inputArguments);

		// Setup listener result provider = set the async result to listener
		resultListener.setAsyncResult(getUaClient().callAsync(
				new CallMethodRequest[] { methodsToCall }));
	}

	/**
	 * @param nodeId The referring node.
	 * @param methodName Name of the method that belongs to the referring
	 *            node.
	 * @return The found method.
	 * @throws IllegalArgumentException
	 */
	private UaMethod getMethod(NodeId nodeId, String methodName)
			throws IllegalArgumentException {
		if (methodName == null) {
			throw new IllegalArgumentException("methodName == null!");
		}

		// Sampling node address -> filter all qualified methods
		List<UaMethod> methods;
		try {
			// Any browse failure becomes an IllegalArgumentException. Only the message is kept.
			methods = getUaClient().getAddressSpace().getMethods(nodeId);
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Browse address space failed: " + e.getMessage());
		}
		if (methods.size() == 0) {
			throw new IllegalArgumentException("No methods available in \""
					+ nodeId + "\"");
		}

		// Find un-overloaded method : by the method name
		for (UaMethod method : methods) {
			// Only the display name text is compared. If two methods share a name, the first one
			// listed is always used and the others cannot be reached.
			if (methodName.equals(method.getDisplayName().getText())) {
				return method;
			}
		}

		throw new IllegalArgumentException(
				"Method \"" + methodName + "\" is not available in \""
						+ nodeId + "\"");
	}

	/**
	 * Parse and pack input arguments to corresponding Ua input type.
	 * 
	 * @param method
	 * @param args
	 * @return
	 */
	private Variant[] parseInputArguments(UaMethod method, Object... args)
			throws IllegalArgumentException, IOException {

		Argument[] inputArguments;
		try {
			inputArguments = method.getInputArguments();
		} catch (MethodArgumentException e) {
			throw new IllegalArgumentException(
					"Get input arguments error: " + e.getMessage());
		}

		// No input needed ?
		if ((inputArguments == null) || inputArguments.length == 0) {
			// A method with no declared inputs accepts both null and empty args.
			if ((args == null || args.length == 0)) {
				return new Variant[0];
			} else {
				throw new IllegalArgumentException(
						"Method does not accept any arguments.");
			}
		} else {
			int size = inputArguments.length;

			if (args == null || args.length == 0) {
				// something missed
				throw new IllegalArgumentException(
						"Method expect " + size + " arguments.");
			}
			// Fewer args than declared are rejected, but extra ones are silently dropped. With 2
			// declared inputs and 3 args passed, the third arg is ignored.
			if (size > args.length) {
				throw new IllegalArgumentException("Method expect " + size
						+ " arguments, but passed " + args.length + ".");
			}

			AddressSpace addressSpace = getUaClient().getAddressSpace();
			Variant[] inputs = new Variant[size];
			for (int i = 0; i < size; i++) {

				// Get the corresponding UaDataType
				UaDataType dataType;

				try {
					// The target type comes from each declared input argument, not from the Java
					// type of the value passed in.
					dataType = (UaDataType) addressSpace
							.getType(inputArguments[i].getDataType());
				} catch (Exception e) {
					throw new IllegalArgumentException(
							"Read [" + i + "] data type failed: "
									+ e.getMessage());
				}

				// Each arg goes through toString() and is then parsed into the declared type. For
				// example, Integer 5 becomes "5" and is parsed as the server's type. A null arg is
				// passed on as a null string.
				inputs[i] = addressSpace.getDataTypeConverter().parseVariant(
						args[i] == null ? null : args[i].toString(), dataType);
			}
			return inputs;
		}
	}

	/**
	 * Parse output arguments to an object array holding the value of each
	 * output variant (null for a null variant).
	 * 
	 * @param outputArguments
	 * @return
	 */
	private Object[] parseOutputArguments(Variant[] outputArguments) {
		// A null array and an empty array both give an empty result.
		if (outputArguments == null || outputArguments.length == 0) {
			return new Object[0];
		}

		Object[] outputs = new Object[outputArguments.length];
		for (int i = 0; i < outputs.length; i++) {
			Variant variant = outputArguments[i];
			outputs[i] = variant == null ? null : variant.getValue();
		}

		return outputs;
	}
}
