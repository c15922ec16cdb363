package nx.persistence.validationmessages;

import java.io.Serializable;

/**
 * Stand-in for the maker's persistence library: the outcome of checking a statement; a problem of
 * null means the statement is possible.
 */
public class ValidationMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	final String problem;

	public ValidationMessage(final String problem) {
		this.problem = problem;
	}

	public String asMessage(final Object statement) {
		return (problem != null ? problem : "Possible") + ": [" + statement + "]";
	}

	@Override
	public String toString() {
		return "ValidationMessage(" + problem + ")";
	}
}
