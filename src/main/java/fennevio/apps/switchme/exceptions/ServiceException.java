/*
 * A checked exception with only the implicit no-argument constructor and no message.
 */
package fennevio.apps.switchme.exceptions;

public class ServiceException extends Exception {
}
