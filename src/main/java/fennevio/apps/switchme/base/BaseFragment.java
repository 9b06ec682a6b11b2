package fennevio.apps.switchme.base;

import com.squareup.picasso.Picasso;

import common.app.locator.ServiceLocator;

import de.greenrobot.event.EventBus;

import tiny.lib.misc.app.ExFragment;

/**
 * An ExFragment that is on the event bus while resumed and loads images with the shared Picasso.
 */
public abstract class BaseFragment extends ExFragment {

    @Override
    public void onResume() {
        super.onResume();
        // A fragment with no @Subscribe method is refused by the bus; that is ignored.
        try { getBus().register(this); } catch (Exception ignored) { }
    }

    @Override
    public void onPause() {
        try { getBus().unregister(this); } catch (Exception ignored) { }
        super.onPause();
    }

    protected final EventBus getBus() {
        return ServiceLocator.getInstance().get(EventBus.class);
    }

    protected final Picasso getImageLoader() {
        return ServiceLocator.getInstance().get(Picasso.class);
    }

    protected final Picasso getImageManager() {
        return getImageLoader();
    }
}
