/*
 * Final subclass that only passes its Profile to ProfileHolder's constructor.
 */
package fennevio.apps.switchme.profile;

public final class ProfileWrapper extends ProfileHolder {

    public ProfileWrapper(Profile profile) {
        super(profile);
    }
}
