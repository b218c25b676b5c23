package org.opcfoundation.ua.transport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.core.StatusCodes;
import org.opcfoundation.ua.utils.StackUtils;

/**
 * Stand-in for the OPC UA stack's AsyncResult: the result of a service call that completes later.
 * Its listener is told on a thread of the stack's executor, also when it is set after completion.
 */
public class AsyncResult<T> {

	private final CountDownLatch done = new CountDownLatch(1);

	private T result;

	private ServiceResultException error;

	private ResultListener<T> listener;

	public void setResult(T result) {
		complete(result, null);
	}

	public void setError(ServiceResultException error) {
		complete(null, error);
	}

	private void complete(T result, ServiceResultException error) {
		ResultListener<T> listener;
		synchronized (this) {
			this.result = result;
			this.error = error;
			listener = this.listener;
			done.countDown();
		}
		tell(listener);
	}

	public void setListener(ResultListener<T> listener) {
		synchronized (this) {
			this.listener = listener;
			if (done.getCount() > 0)
				return;
		}
		tell(listener);
	}

	private void tell(ResultListener<T> listener) {
		if (listener != null)
			StackUtils.getBlockingExecutor().execute(() -> {
				if (error == null)
					listener.onCompleted(result);
				else
					listener.onError(error);
			});
	}

	public synchronized ServiceResultException getError() {
		return error;
	}

	/**
	 * The result, null while the call runs; throws the error of a failed call.
	 */
	public synchronized T getResult() throws ServiceResultException {
		if (error != null)
			throw error;
		return result;
	}

	public T waitForResult() throws ServiceResultException {
		return waitForResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
	}

	public T waitForResult(long timeout, TimeUnit unit) throws ServiceResultException {
		try {
			if (!done.await(timeout, unit))
				throw new ServiceResultException(StatusCodes.Bad_Timeout, "no result within " + timeout + " " + unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceResultException(StatusCodes.Bad_Timeout, "interrupted");
		}
		return getResult();
	}
}
