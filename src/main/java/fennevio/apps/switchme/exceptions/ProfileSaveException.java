/*
 * A checked exception, empty apart from its type, with only the default constructor.
 */
package fennevio.apps.switchme.exceptions;

public class ProfileSaveException extends Exception {
}
