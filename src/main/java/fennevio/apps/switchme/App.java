/*
 * On process start, hands the context to the shared helper library and then fills the
 * ServiceLocator with the default EventBus, a Picasso with the profile request handlers, and two
 * AdInjectors. The two injectors are told apart by a RootMode qualifier: Rooted combines AdMob
 * with StartApp, and NonRooted uses StartApp alone. Because lookups throw for missing entries,
 * these registrations must run before any screen asks for a service.
 */
package fennevio.apps.switchme;

import android.app.Application;

import com.squareup.picasso.Picasso;

import common.app.locator.ServiceLocator;
import de.greenrobot.event.EventBus;
import fennevio.apps.switchme.profile.ProfileIconCache;
import tiny.lib.ads.AdConfig;
import tiny.lib.ads.AdInjector;
import tiny.lib.ads.AdProvider;
import tiny.lib.ads.admob.AdMobAdProvider;
import tiny.lib.ads.startapp.StartAppAdProvider;

/**
 * The application: hands its context to the static helpers and registers the services that the
 * screens look up in the ServiceLocator.
 */
public class App extends Application {
    public static final String admobAppId = "ca-app-pub-0000000000000000~0000000000";
    static final String admobUnitId = "ca-app-pub-0000000000000000/0000000000";
    static final String startAppId = "000000000";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the registrations because helpers such as AppSettings, which the ad filter
        // calls, read App.getContext().
        tiny.lib.misc.App.init(this);
        ServiceLocator locator = ServiceLocator.getInstance();
        locator.register(EventBus.class, EventBus.getDefault());
        locator.register(Picasso.class, ProfileIconCache.addProfileHandlers(new Picasso.Builder(this)).build());
        // startApp is called once per injector, so the two injectors each get their own StartApp
        // provider object.
        locator.register(AdInjector.class, RootMode.Rooted, adInjector(new AdMobAdProvider(admobUnitId), startApp()));
        locator.register(AdInjector.class, RootMode.NonRooted, adInjector(startApp()));
    }

    private static AdProvider startApp() {
        return new StartAppAdProvider().setAppId(startAppId).setPreloadAds(true);
    }

    private static AdInjector adInjector(AdProvider provider, AdProvider... more) {
        // The filter lambda checks the purchase each time it is called, not once here. A purchase
        // made after startup therefore takes effect without registering the injectors again.
        AdInjector injector = AdInjector.create();
        // Ads of every format show until the pro features are bought.
        injector.setAdConfig(new AdConfig().addProvider(provider, more).setTimeout(30000)
                .setFilter(format -> !AppSettings.isUnlocked()));
        return injector;
    }
}
