// Stand-in for Google's consent SDK (stubs/): AdProvider, an ad network named on the consent form.
package com.google.ads.consent;

import java.net.URL;

public class AdProvider {
    String id;
    String name;
    URL privacyPolicyUrl;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrivacyPolicyUrl(URL privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }
}
