package fennevio.apps.switchme.base;

import com.squareup.picasso.Picasso;

/**
 * Carries the Picasso type argument for the lookup in PicassoFactory.
 */
public final class PicassoToken extends common.app.locator.ServiceLocator.TypeToken<Picasso> {
    PicassoToken() {}
}
