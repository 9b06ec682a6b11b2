// Stand-in for Google's consent SDK (stubs/): UserConsentFormListener.
package com.google.ads.consent;

public abstract class UserConsentFormListener {
    public void onConsentFormLoaded(UserConsentForm form) {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
