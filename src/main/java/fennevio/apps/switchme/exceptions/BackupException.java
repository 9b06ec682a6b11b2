/*
 * A checked exception with no message or fields; it is told apart only by its type.
 */
package fennevio.apps.switchme.exceptions;

public class BackupException extends Exception {
}
