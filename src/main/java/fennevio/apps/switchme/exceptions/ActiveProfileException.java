/*
 * An ImportException subtype that adds no members of its own.
 */
package fennevio.apps.switchme.exceptions;

public class ActiveProfileException extends ImportException {
}
