/*
 * A checked exception without data; it is distinguished from the others only by its type.
 */
package fennevio.apps.switchme.exceptions;

public class ShortcutException extends Exception {
}
