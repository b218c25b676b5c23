package org.opcfoundation.ua.transport;

import org.opcfoundation.ua.common.ServiceResultException;

/**
 * Stand-in for the OPC UA stack's ResultListener: told when an AsyncResult completes.
 */
public interface ResultListener<T> {

	void onCompleted(T result);

	void onError(ServiceResultException error);
}
