/*
 * Declares an empty nested marker interface with no members.
 */
package app.solbenex;

public interface LogMarkers {

	public interface Marker {
	}
}
