package ibase.webitm.utility;

/**
 * Base of the REST service utilities.
 */
public class RestAPIServiceUtility {

	/**
	 * Null becomes "", anything else is trimmed.
	 */
	public String checkNull(String input) {
		return input == null ? "" : input.trim();
	}
}
