package alma.ACSErr;

/**
 * Stand-in for ACS's Completion: the outcome of an operation, by error type and code.
 */
public class Completion {

	public final int type;

	public final int code;

	public Completion(int type, int code) {
		this.type = type;
		this.code = code;
	}
}
