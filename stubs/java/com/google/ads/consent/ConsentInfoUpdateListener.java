// Stand-in for Google's consent SDK (stubs/): ConsentInfoUpdateListener, with the member names its callers use.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    /** onConsentInfoUpdated */
    void a(ConsentStatus consentStatus);

    /** onFailedToUpdateConsentInfo */
    void a(String errorDescription);
}
