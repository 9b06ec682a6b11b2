/*
 * A checked exception with no fields, recognised solely by its type.
 */
package fennevio.apps.switchme.exceptions;

public class ScheduleException extends Exception {
}
