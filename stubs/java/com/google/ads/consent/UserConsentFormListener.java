// Stand-in for Google's consent SDK (stubs/): UserConsentFormListener, with the member names its callers use.
package com.google.ads.consent;

public abstract class UserConsentFormListener {
    /** onConsentFormLoaded */
    public void a(UserConsentForm form) {
    }

    /** onConsentFormClosed */
    public void a(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    /** onConsentFormError */
    public void a(String errorDescription) {
    }
}
