/*
 * Holds the library version string and returns it through get.
 */
package hr.taltalix.eftpos;

public class Version {

	private static String version = "1.4.2.1";

	public static String get() {
		return version;
	}

}
