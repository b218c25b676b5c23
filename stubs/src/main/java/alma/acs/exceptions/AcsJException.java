package alma.acs.exceptions;

/**
 * Stand-in for ACS's AcsJException: a checked error with an ACS error type and code.
 */
public abstract class AcsJException extends Exception {

	private static final long serialVersionUID = 1L;

	protected AcsJException(String message) {
		super(message);
	}

	public abstract int getErrorType();

	public abstract int getErrorCode();
}
