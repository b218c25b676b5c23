/*
 * Keeps the thrower's error type and code, and appends any cause class name to the message.
 */
package alma.acs.exceptions;

/**
 * Stand-in for ACS's DefaultAcsJException: an AcsJException whose type and code are given by the
 * thrower.
 */
public class DefaultAcsJException extends AcsJException {

	private static final long serialVersionUID = 1L;

	private final int errorType;

	private final int errorCode;

	public DefaultAcsJException(String message, int errorType, int errorCode, String shortDescription) {
		this(message, errorType, errorCode, shortDescription, null);
	}

	public DefaultAcsJException(String message, int errorType, int errorCode, String shortDescription,
			String causeClassName) {
		super(causeClassName == null ? message : message + " (" + causeClassName + ")");
		this.errorType = errorType;
		this.errorCode = errorCode;
	}

	@Override
	public int getErrorType() {
		return errorType;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}
}
