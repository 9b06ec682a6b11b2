/*
 * A checked exception holding no message or state beyond its class.
 */
package fennevio.apps.switchme.exceptions;

public class ProfileSwitchException extends Exception {
}
