/*
 * Lazy initialiser that looks up Picasso in the ServiceLocator by PicassoToken's type;
 * BaseActivity uses INSTANCE for its picasso property.
 */
package fennevio.apps.switchme.base;

import kotlin.jvm.internal.Lambda;

public final class PicassoFactory extends Lambda<Object> implements kotlin.jvm.functions.Function0<Object> {

    public static final PicassoFactory INSTANCE = new PicassoFactory();

    @Override
    public final Object invoke() {
        return common.app.locator.ServiceLocator.getInstance().get(new PicassoToken().getType());
    }

    public PicassoFactory() {
        super(0);
    }
}
