package alma.ACSErr;

/**
 * Stand-in for ACS's CompletionHolder: an out parameter for a Completion.
 */
public final class CompletionHolder {

	public Completion value;
}
