// Stand-in for Google's consent SDK (stubs/): AdProvider, an ad network named on the consent form.
package com.google.ads.consent;

import java.net.URL;

public class AdProvider {
    String id;
    String name;
    URL privacyPolicyUrl;

    /** setId */
    public void a(String id) {
        this.id = id;
    }

    /** setName */
    public void b(String name) {
        this.name = name;
    }

    /** setPrivacyPolicyUrl */
    public void a(URL privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }
}
