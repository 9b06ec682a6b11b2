/*
 * A checked exception without a message; DetailsActivity opens the wizard with argument 0 when a
 * profile load fails with it.
 */
package fennevio.apps.switchme.exceptions;

public class ProfileNotFoundException extends Exception {
}
