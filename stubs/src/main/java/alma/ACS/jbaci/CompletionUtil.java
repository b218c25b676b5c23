package alma.ACS.jbaci;

import alma.ACSErr.Completion;
import alma.acs.exceptions.AcsJException;

/**
 * Stand-in for ACS's CompletionUtil: builds completions, type and code 0 meaning no error.
 */
public final class CompletionUtil {

	private CompletionUtil() {
	}

	public static Completion generateNoErrorCompletion() {
		return new Completion(0, 0);
	}

	public static Completion generateCompletion(AcsJException exception) {
		return new Completion(exception.getErrorType(), exception.getErrorCode());
	}
}
