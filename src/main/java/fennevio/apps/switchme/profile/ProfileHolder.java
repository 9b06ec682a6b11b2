/*
 * Keeps one Profile reference, fixed at construction and not exposed by any member.
 */
package fennevio.apps.switchme.profile;

public class ProfileHolder {

    private final Profile profile;

    public ProfileHolder(Profile profile) {
        this.profile = profile;
    }
}
