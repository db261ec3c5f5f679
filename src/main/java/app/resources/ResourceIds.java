/*
 * Exposes one integer resource identifier, fixed when the class loads.
 */
package app.resources;

public abstract class ResourceIds {
	public static final int resourceId;

	static {
		resourceId = 2132018350;
	}
}
