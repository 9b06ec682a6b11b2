/*
 * A checked exception carrying no message or data, identified purely by its class.
 */
package fennevio.apps.switchme.exceptions;

public class ImportException extends Exception {
}
