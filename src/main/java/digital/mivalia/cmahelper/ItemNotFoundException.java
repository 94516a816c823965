/*
 * Checked exception; initialize catches it when order 0 does not exist.
 */
package digital.mivalia.cmahelper;

public class ItemNotFoundException extends Exception {
	private static final long serialVersionUID = 7770228212307797384L;
	public ItemNotFoundException(String message) { super(message); }
}
