package fennevio.apps.switchme;

import android.app.Application;

import com.squareup.picasso.Picasso;

import common.app.locator.ServiceLocator;
import de.greenrobot.event.EventBus;
import fennevio.apps.switchme.profile.ProfileIconCache;

/**
 * The application: hands its context to the static helpers and registers the services that the
 * screens look up in the ServiceLocator.
 */
public class App extends Application {
    public static final String admobAppId = "ca-app-pub-0000000000000000~0000000000";

    @Override
    public void onCreate() {
        super.onCreate();
        tiny.lib.misc.App.init(this);
        ServiceLocator locator = ServiceLocator.getInstance();
        locator.register(EventBus.class, EventBus.getDefault());
        locator.register(Picasso.class, ProfileIconCache.addProfileHandlers(new Picasso.Builder(this)).build());
    }
}
