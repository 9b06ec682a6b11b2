/*
 * Base activity that resolves ad consent on every creation and drives an injected ad layer through
 * the activity lifecycle. onCreate initialises the mobile ads SDK only on the first creation of
 * any subclass, prepares the banner layout, then calls resolveConsent. The resolved status is
 * cached in the static consentStatus, which every activity shares, and is forwarded to the
 * injector; afterwards the onAdsReady hook runs and a bottom banner is shown. Lifecycle callbacks
 * reach the injector only once consentStatus is set, and pause and resume also unregister and
 * register the activity on a lazily resolved EventBus. Subclasses supply the injector through
 * getAdInjector.
 */
package fennevio.apps.switchme.base;

import android.os.Bundle;

import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.LazyKt;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.UserConsentForm;
import com.google.ads.consent.UserConsentFormListener;
import com.google.android.gms.ads.MobileAds;

import de.greenrobot.event.EventBus;

import fennevio.apps.switchme.App;
import fennevio.apps.switchme.AppSettings;

import java.net.URL;

import tiny.lib.ads.AdInjector;
import tiny.lib.log.Logger;

public abstract class BaseActivity extends com.trello.rxlifecycle.components.support.tiny.kt.ExKtRxActivity {

    /**
     * Resolved through EventBusFactory on the first getBus call, then cached.
     */
    private final Lazy bus = LazyKt.lazy((kotlin.jvm.functions.Function0) EventBusFactory.INSTANCE);


    public static final Companion Companion = new Companion();
    /**
     * Static, so one resolved consent is shared by every BaseActivity. It stays null until the
     * first resolution, and the lifecycle forwarding below stays off while it is null.
     */
    private static ConsentStatus consentStatus;

    public static final void setConsentStatus(ConsentStatus consentStatus) {
        BaseActivity.consentStatus = consentStatus;
    }

    public static final ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    private final Lazy picasso = LazyKt.lazy((kotlin.jvm.functions.Function0) PicassoFactory.INSTANCE);

    /**
     * Static, so MobileAds.initialize runs only in the first onCreate of any subclass in the
     * process.
     */
    private static boolean initialized = false;

    /**
     * Gates only the pause and resume forwarding to the injector; subclasses switch it with
     * setAdsEnabled.
     */
    private boolean adsEnabled = true;

    protected final void setAdsEnabled(boolean value) {
        this.adsEnabled = value;
    }

    protected final boolean getAdsEnabled() {
        return this.adsEnabled;
    }

    @Override
    protected void onPause()
    {
        // Unregistering before super.onPause stops events from reaching a paused activity; any
        // exception from unregister is ignored.
        try { getBus().unregister(this); } catch (Exception ignored) { }
        if (adsEnabled && consentStatus != null) {
            getAdInjector().onActivityPaused(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // The activity is registered on each resume and unregistered on each pause, so its
        // subscriber methods receive events only between the two. A failing register is ignored.
        try { getBus().register(this); } catch (Exception ignored) { }
        if (adsEnabled && consentStatus != null) {
            getAdInjector().onActivityResumed(this);
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // State is saved and restored through the injector once consent is known, whether or not
        // adsEnabled is set.
        if (consentStatus != null) {
            getAdInjector().onActivitySaveInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (consentStatus != null) {
            getAdInjector().onActivityRestoreInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        injectViews = true;
        super.onCreate(savedInstanceState);
        if (!initialized) {
            initialized = true;
            MobileAds.initialize(this, App.admobAppId);
        }

        // The banner layout is prepared before consent is known; the banner itself is shown only
        // from ResolveCallback.
        getAdInjector().ensureBannerLayout(this);

        // Runs on every creation, including recreation. When the app is unlocked or a status is
        // already stored, the callback fires synchronously inside this call.
        resolveConsent(new ResolveCallback());
    }

    /**
     * Ignores the allowed flag: whatever consent resolves to, onAdsReady runs and then a banner is
     * placed at the bottom.
     */
    final class ResolveCallback extends Lambda implements kotlin.jvm.functions.Function1 {

        /**
         * Generic entry point that unboxes the Boolean and returns Unit, so this class can be
         * passed as a Function1.
         */
        public Object invoke(Object value) {
            invoke(((Boolean) value).booleanValue());
            return kotlin.Unit.INSTANCE;
        }

        public final void invoke(boolean allowed) {
            onAdsReady();
            getAdInjector().showBanner(BaseActivity.this, AdInjector.BannerPosition.Bottom);
        }

        ResolveCallback() {
            super(1);
        }
    }


    public final void resolveConsent(final kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> success)
    {
        Intrinsics.checkParameterIsNotNull(success, "success");
        // Wraps success so the shared status and the injector's personalised-ads setting are
        // updated before the caller hears the outcome.
        final class ConsentResultCallback extends Lambda implements kotlin.jvm.functions.Function1 {

            public Object invoke(Object value) {
                invoke((ConsentStatus) value);
                return kotlin.Unit.INSTANCE;
            }

            public final void invoke(ConsentStatus it) {
                Intrinsics.checkParameterIsNotNull(it, "it");

                ConsentStatus current = BaseActivity.getConsentStatus();
                // The injector is told only when the status changes, so repeated resolutions with
                // the same status don't touch it. The first resolution always differs from the
                // initial null.
                if(current != it)
                {
                    BaseActivity.setConsentStatus(it);
                    getAdInjector().setPersonalizedAdsConsent(BaseActivity.this, it == ConsentStatus.PERSONALIZED);
                }

                // Only PERSONALIZED counts as allowed; NON_PERSONALIZED and UNKNOWN both pass
                // false.
                success.invoke(it == ConsentStatus.PERSONALIZED);
            }

            ConsentResultCallback() {
                super(1);
            }
        }
        loadConsent(new ConsentResultCallback());
    }


    private void loadConsent(final kotlin.jvm.functions.Function1<? super ConsentStatus, kotlin.Unit> callback)
    {
        final ConsentInformation consentInfo = ConsentInformation.getInstance(this);
        boolean unlocked = AppSettings.isUnlocked();

        // For an unlocked app, no consent info is read or requested and UNKNOWN is reported at
        // once. On the first resolution this also sets the injector to non-personalised.
        if(unlocked)
        {
            callback.invoke(ConsentStatus.UNKNOWN);
            return;
        }

        Intrinsics.checkExpressionValueIsNotNull(consentInfo, "consentInfo");
        ConsentStatus status = consentInfo.getConsentStatus();

        // A stored answer is reused without any network request.
        if (status != ConsentStatus.UNKNOWN) {
            Intrinsics.checkExpressionValueIsNotNull(status, "consentInfo.consentStatus");
            callback.invoke(status);
            return;
        }

        // No stored consent yet: refresh it and show the consent form when it is still unknown
        consentInfo.requestConsentInfoUpdate(new String[]{ "pub-0000000000000000" }, new ConsentInfoUpdateListener() {
            public void onConsentInfoUpdated(final ConsentStatus consentStatus) {
                try {
                    Intrinsics.checkParameterIsNotNull(consentStatus, "consentStatus");
                    ConsentInformation info = consentInfo;
                    Intrinsics.checkExpressionValueIsNotNull(info, "consentInfo");
                    // When info.isRequestLocationInEeaOrUnknown() is false, ads are treated as PERSONALIZED and no form is
                    // shown.
                    if (!info.isRequestLocationInEeaOrUnknown()) {
                        callback.invoke(ConsentStatus.PERSONALIZED);
                        return;
                    }
                    // Inside the EEA, or when the location is unknown, a known status from the
                    // update is passed on without showing a form.
                    if (consentStatus != ConsentStatus.UNKNOWN) {
                        callback.invoke(consentStatus);
                        return;
                    }

                    // The form offers both personalised and non-personalised ads; no ad-free
                    // option is added.
                    UserConsentForm.Builder builder = new UserConsentForm.Builder(BaseActivity.this, new URL("http://privacy.example/docs/apps/privacy-policy.html"))
                        .withPersonalizedAdsOption().withNonPersonalizedAdsOption();
                    // Both providers are listed in the form, each with its own privacy policy
                    // page.
                    AdProvider[] providers = new AdProvider[2];
                    AdProvider admob = new AdProvider();
                    admob.setId("admob");
                    admob.setName("AdMob");
                    admob.setPrivacyPolicyUrl(new URL("https://policies.google.com/technologies/ads"));
                    providers[0] = admob;
                    AdProvider startApp = new AdProvider();
                    startApp.setId("startapp");
                    startApp.setName("StartApp");
                    startApp.setPrivacyPolicyUrl(new URL("https://www.startapp.com/policy/privacy-policy"));
                    providers[1] = startApp;
                    builder.withAdProviders(kotlin.collections.CollectionsKt.listOf(providers)).withListener(new UserConsentFormListener() {
                            // The form is shown only once it has finished loading; loading is
                            // started by build().load() below.
                            public void onConsentFormLoaded(UserConsentForm form) {
                                Intrinsics.checkParameterIsNotNull(form, "form");
                                super.onConsentFormLoaded(form);
                                form.show();
                            }

                            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                super.onConsentFormClosed(consentStatus, userPrefersAdFree);
                                ConsentInformation info = consentInfo;
                                Intrinsics.checkExpressionValueIsNotNull(info, "consentInfo");
                                // The chosen status is stored in ConsentInformation, so on later
                                // calls a non-UNKNOWN answer is read back by getConsentStatus and
                                // no form is shown. A null status is reported to the callback as
                                // UNKNOWN.
                                info.setConsentStatus(consentStatus);
                                callback.invoke((consentStatus != null ? consentStatus: ConsentStatus.UNKNOWN));
                            }

                            public void onConsentFormError(String errorDescription) {
                                super.onConsentFormError(errorDescription);
                                ConsentInformation info = consentInfo;
                                Intrinsics.checkExpressionValueIsNotNull(info, "consentInfo");
                                // On a form error the status from the update is passed on, or
                                // PERSONALIZED when info.isRequestLocationInEeaOrUnknown() is false.
                                if (info.isRequestLocationInEeaOrUnknown()) {
                                    // Here consentStatus is the update's result, which is always
                                    // UNKNOWN at this point because any other value returned
                                    // earlier.
                                    callback.invoke(consentStatus);
                                } else {
                                    callback.invoke(ConsentStatus.PERSONALIZED);
                                }
                            }
                        }).build().load();

                    // Logged right after loading starts, before the form has loaded or been shown.
                    Logger.log("UCS", "Loading form...");

                } catch (Throwable th) {
                    // The throwable propagates out of the listener method, which declares no
                    // checked exceptions, and the callback is then not invoked.
                    throw rethrow(th);
                }
            }

            // An update failure yields UNKNOWN, or PERSONALIZED when info.isRequestLocationInEeaOrUnknown() is false.
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                ConsentInformation info = consentInfo;
                Intrinsics.checkExpressionValueIsNotNull(info, "consentInfo");
                if (info.isRequestLocationInEeaOrUnknown()) {
                    callback.invoke(ConsentStatus.UNKNOWN);
                } else {
                    callback.invoke(ConsentStatus.PERSONALIZED);
                }
            }

            // Rethrows the original throwable (e.g. a MalformedURLException) without wrapping it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });

    }


    /**
     * Hook for subclasses, called each time consent resolution completes, just before the bottom
     * banner is shown.
     */
    protected void onAdsReady() {}

    /**
     * Empty holder exposed through the static Companion field; its private constructor lets only
     * this class create it.
     */
    public static final class Companion {
        private Companion() {}
    }


    /**
     * Called from onCreate before consent is known and from the lifecycle methods, so
     * implementations must return a usable injector from the first call.
     */
    protected abstract AdInjector getAdInjector();


    /**
     * Names the bus and picasso properties with their getter signatures, in that order.
     */
    static final kotlin.reflect.KProperty[] delegates =
            {(kotlin.reflect.KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BaseActivity.class), "bus", "getBus()Lde/greenrobot/event/EventBus;"))
                          , (kotlin.reflect.KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BaseActivity.class), "picasso", "getPicasso()Lcom/squareup/picasso/Picasso;"))};


    /**
     * Casts the cached lazy value, so the locator must hold an EventBus for this cast to succeed.
     */
    protected final EventBus getBus() {
        return (EventBus) bus.getValue();
    }

}
