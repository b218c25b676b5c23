package com.prosysopc.ua.client;

import com.prosysopc.ua.DataTypeConverter;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.nodes.UaDataType;
import com.prosysopc.ua.nodes.UaMethod;
import com.prosysopc.ua.nodes.UaNode;
import com.prosysopc.ua.nodes.UaType;
import com.prosysopc.ua.nodes.UaVariable;

import java.util.ArrayList;
import java.util.List;

import org.opcfoundation.ua.builtintypes.ExpandedNodeId;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.common.NamespaceTable;
import org.opcfoundation.ua.core.Argument;
import org.opcfoundation.ua.core.Identifiers;
import org.opcfoundation.ua.core.StatusCodes;
import org.opcfoundation.ua.utils.StackUtils;

import standin.UaServerStandIn;

/**
 * Stand-in for the OPC UA client SDK's AddressSpace: the nodes of the connected stand-in server,
 * its variables, their built-in data types and the methods of its objects.
 */
public class AddressSpace {

	private final UaClient client;

	private final NamespaceTable namespaceTable = new NamespaceTable();

	private final DataTypeConverter dataTypeConverter = new DataTypeConverter();

	AddressSpace(UaClient client) {
		this.client = client;
	}

	public NamespaceTable getNamespaceTable() {
		return namespaceTable;
	}

	public DataTypeConverter getDataTypeConverter() {
		return dataTypeConverter;
	}

	/**
	 * The node, or null where the server has none.
	 */
	public UaNode findNode(NodeId nodeId) throws ServiceException {
		NodeId dataTypeId = client.server().getDataTypeId(nodeId);
		// This stub knows only the server's variables and the built-in data types. Any other node,
		// such as an object or a method, gives null here, whereas the SDK reads such nodes from
		// the server.
		return dataTypeId != null ? new UaVariable(nodeId, String.valueOf(nodeId.getValue()), dataTypeId) : getType(nodeId);
	}

	public UaNode getNode(NodeId nodeId) throws ServiceException, StatusException {
		UaNode node = findNode(nodeId);
		if (node == null)
			throw new StatusException(new StatusCode(StatusCodes.Bad_NodeIdUnknown));
		return node;
	}

	public UaNode getNode(ExpandedNodeId nodeId) throws ServiceException, StatusException {
		return getNode(namespaceTable.toNodeId(nodeId));
	}

	/**
	 * The built-in data type of that id, or null.
	 */
	public UaType getType(NodeId dataTypeId) {
		return DataTypeConverter.getJavaClass(dataTypeId) == null ? null
				: new UaDataType(dataTypeId, StackUtils.constantName(Identifiers.class, dataTypeId));
	}

	public List<UaMethod> getMethods(NodeId objectId) throws ServiceException {
		List<UaMethod> methods = new ArrayList<UaMethod>();
		for (UaServerStandIn.Method method : client.server().getMethods(objectId)) {
			Argument[] inputs = new Argument[method.inputTypes().length];
			for (int i = 0; i < inputs.length; i++)
				inputs[i] = new Argument(method.inputTypes()[i]);
			methods.add(new UaMethod(method.nodeId(), method.name(), inputs));
		}
		return methods;
	}
}
