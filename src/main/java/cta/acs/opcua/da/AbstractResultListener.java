/*
 * Adapts an asynchronous OPC UA service result to two callbacks that subclasses implement.
 * setAsyncResult must run first; until then getError, getResult and both waitForResult methods
 * throw IllegalStateException. The listener it installs unpacks a CallResponse for a single method
 * call into a plain array of output values and reports failures as IOException. The getter and
 * wait methods read the same AsyncResult directly: they map ServiceResultException to IOException,
 * and when waiting they map Bad_Timeout to TimeoutException.
 */
package cta.acs.opcua.da;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.opcfoundation.ua.builtintypes.ServiceResponse;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.common.ServiceResultException;
import org.opcfoundation.ua.core.CallMethodResult;
import org.opcfoundation.ua.core.CallResponse;
import org.opcfoundation.ua.core.StatusCodes;
import org.opcfoundation.ua.transport.AsyncResult;
import org.opcfoundation.ua.transport.ResultListener;

public abstract class AbstractResultListener {
	
	private AsyncResult<ServiceResponse> result;

	protected abstract void onCompleted(Object[] outputs);

	protected abstract void onError(IOException e);

	/**
	 * Replaces any earlier result and installs the listener on the new one.
	 */
	void setAsyncResult(AsyncResult<ServiceResponse> result) {
		this.result = result;
		this.result.setListener(new ResultListener<ServiceResponse>() {
			@Override
			public void onError(ServiceResultException error) {
				// A null error reaches onError as null.
				AbstractResultListener.this.onError(error == null ? null : new IOException(error.getMessage()));
			}

			@Override
			public void onCompleted(ServiceResponse response) {
				// A null response completes with null. A call with no result, a null result or no
				// output arguments completes with an empty array; a bad result status is an error.
				if (response != null) {
					if (response instanceof CallResponse) {
						CallMethodResult[] callMethodResults = ((CallResponse) response).getResults();
						if (callMethodResults == null || callMethodResults.length == 0)
							AbstractResultListener.this.onCompleted(new Object[0]);
						else if (callMethodResults.length == 1) {
							CallMethodResult callMethodResult = callMethodResults[0];
							// isNotBad lets an uncertain status count as success, so its outputs
							// are still delivered.
							if (callMethodResult != null && callMethodResult.getStatusCode() != null
									&& !callMethodResult.getStatusCode().isNotBad())
								AbstractResultListener.this.onError(
										new IOException("method call failed: " + callMethodResult.getStatusCode()));
							else if (callMethodResult != null) {

								Variant[] outputArguments = callMethodResult.getOutputArguments();
								if (outputArguments != null && outputArguments.length > 0) {

									// Each Variant is unwrapped, and a null Variant stays null;
									// for example, outputs [Variant(5), null] become {5, null}.
									Object[] outputs = new Object[outputArguments.length];
									for (int i = 0; i < outputs.length; ++i) {
										Variant variant = outputArguments[i];
										outputs[i] = variant == null ? null : variant.getValue();
									}
									AbstractResultListener.this.onCompleted(outputs);
								} else
									AbstractResultListener.this.onCompleted(new Object[0]);
							} else
								AbstractResultListener.this.onCompleted(new Object[0]);
						} else
							AbstractResultListener.this
									.onError(new IOException("unexpected result size: " + callMethodResults.length));
					} else
						AbstractResultListener.this.onError(
								new IOException("unexpected response class: " + response.getClass()));
				} else
					AbstractResultListener.this.onCompleted(null);
			}
		});
	}

	/**
	 * Returns null when there is no error or its status is good. Any other status gives an
	 * IOException with the message only, and a null status gives IllegalStateException.
	 */
	public IOException getError() throws IllegalStateException {
		if (result == null)
			throw new IllegalStateException("async result is not initialized");
		ServiceResultException resultException = result.getError();
		if (resultException == null)
			return null;
		if (resultException.getStatusCode() == null)
			throw new IllegalStateException("status code is Null!");
		if (!resultException.getStatusCode().isGood()) {
			return new IOException(resultException.getMessage());
		}
		return null;
	}

	/**
	 * Returns the raw ServiceResponse, not the output array that onCompleted receives.
	 */
	public Object getResult() throws IOException, IllegalStateException {
		if (result == null)
			throw new IllegalStateException("async result is not initialized");
		try {
			return result.getResult();
		} catch (ServiceResultException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Waits without a limit. Bad_Timeout becomes TimeoutException, and any other failure becomes
	 * IOException carrying only the message.
	 */
	public Object waitForResult() throws IOException, TimeoutException, IllegalStateException {
		if (result == null)
			throw new IllegalStateException("async result is not initialized");
		try {
			return result.waitForResult();
		} catch (ServiceResultException e) {
			StatusCode status = e.getStatusCode();
			if (status != null && status.isStatusCode(StatusCodes.Bad_Timeout))
				throw new TimeoutException(e.getMessage());
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Same mapping as waitForResult(), but with a bounded wait.
	 */
	public Object waitForResult(long timeout, TimeUnit unit) throws IOException, TimeoutException, IllegalStateException {
		if (result == null)
			throw new IllegalStateException("async result is not initialized");
		try {
			return result.waitForResult(timeout, unit);
		} catch (ServiceResultException e) {
			StatusCode status = e.getStatusCode();
			if (status != null && status.isStatusCode(StatusCodes.Bad_Timeout))
				throw new TimeoutException(e.getMessage());
			throw new IOException(e.getMessage());
		}
	}

}
