/*
 * Lets a property read, write and watch its value, with completions passed back through holders.
 */
package alma.ACS.jbaci;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

/**
 * Stand-in for ACS's DataAccess: how an ACS property reads, writes and watches its value.
 */
public interface DataAccess {

	Object get(CompletionHolder completionHolder) throws AcsJException;

	void set(Object value, CompletionHolder completionHolder) throws AcsJException;

	boolean initializeValue();

	int countObservers();

	void addValueChangeListener(ValueChangeListener listener) throws OnChangeNotSupportedException;

	void removeValueChangeListener(ValueChangeListener listener);

	interface ValueChangeListener {
		void valueChanged(DataAccess source, Object oldValue, Object newValue);
	}

	class OnChangeNotSupportedException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
