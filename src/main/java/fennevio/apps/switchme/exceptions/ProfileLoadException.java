/*
 * A checked exception with no constructors of its own, so only the default one exists.
 */
package fennevio.apps.switchme.exceptions;

public class ProfileLoadException extends Exception {
}
