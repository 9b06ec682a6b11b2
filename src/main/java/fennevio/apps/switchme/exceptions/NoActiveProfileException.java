/*
 * A PasswordException subtype that adds no members of its own.
 */
package fennevio.apps.switchme.exceptions;

public class NoActiveProfileException extends PasswordException {
}
