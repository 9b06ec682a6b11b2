// Stand-in for Google's consent SDK (stubs/): UserConsentForm and its Builder, a plain dialog that reports the user's choice.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.Collections;
import java.util.List;

public class UserConsentForm {
    private final Builder builder;

    private UserConsentForm(Builder builder) {
        this.builder = builder;
    }

    /** The form is built locally and reported loaded on the next main-thread turn. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                builder.listener.onConsentFormLoaded(UserConsentForm.this);
            }
        });
    }

    /** One button per offered option; the form closes only through a choice. */
    public void show() {
        // The stub builds a plain AlertDialog from the providers and policy URL, unlike the SDK,
        // which shows its HTML form in a WebView.
        final StringBuilder message = new StringBuilder("Ads here come from:");
        for (AdProvider provider : builder.providers) {
            message.append("\n").append(provider.name).append(" (").append(provider.privacyPolicyUrl).append(")");
        }
        message.append("\n\nPrivacy policy: ").append(builder.privacyUrl);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
                .setTitle("Ads and your data")
                .setMessage(message)
                .setCancelable(false);
        if (builder.personalized) {
            dialog.setPositiveButton("Personalized ads", choice(ConsentStatus.PERSONALIZED));
        }
        if (builder.nonPersonalized) {
            dialog.setNegativeButton("Non-personalized ads", choice(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
    }

    private DialogInterface.OnClickListener choice(final ConsentStatus status) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // userPrefersAdFree is always false here, since this Builder has no ad-free
                // option, unlike the SDK's withAdFreeOption.
                builder.listener.onConsentFormClosed(status, false);
            }
        };
    }

    public static class Builder {
        final Context context;
        final URL privacyUrl;
        boolean personalized;
        boolean nonPersonalized;
        List<AdProvider> providers = Collections.emptyList();
        UserConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        /** the ad networks the form names */
        public Builder withAdProviders(List<AdProvider> providers) {
            this.providers = providers;
            return this;
        }

        public Builder withListener(UserConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public UserConsentForm build() {
            return new UserConsentForm(this);
        }
    }
}
