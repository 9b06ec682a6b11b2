/*
 * A checked exception without a message or fields; callers match it by type alone.
 */
package fennevio.apps.switchme.exceptions;

public class PasswordException extends Exception {
}
