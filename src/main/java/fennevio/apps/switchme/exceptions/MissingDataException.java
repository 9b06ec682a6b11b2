/*
 * An unchecked exception: it extends NullPointerException, so it need not be declared.
 */
package fennevio.apps.switchme.exceptions;

public class MissingDataException extends NullPointerException {
}
