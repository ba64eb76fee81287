/*
 * Throws ClassCastException for any non-null argument; null returns quietly.
 */
package orsc;

public abstract class NullChecks {
	public static void requireNull(Object o) {
		if (o != null) {
			throw new ClassCastException();
		}
	}
}
