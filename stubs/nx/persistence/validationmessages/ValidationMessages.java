package nx.persistence.validationmessages;

/**
 * Stand-in for the maker's persistence library: reads validation messages.
 */
public class ValidationMessages {

	public static boolean isImpossible(final ValidationMessage message) {
		return message != null && message.problem != null;
	}
}
