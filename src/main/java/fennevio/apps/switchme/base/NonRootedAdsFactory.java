/*
 * Lazy initialiser that asks the ServiceLocator for an AdInjector by NonRootedAdsToken's type,
 * passing the mode given at construction as an extra argument.
 */
package fennevio.apps.switchme.base;

import kotlin.jvm.internal.Lambda;

public final class NonRootedAdsFactory extends Lambda<Object> implements kotlin.jvm.functions.Function0<Object> {

    final Object mode;

    @Override
    public final Object invoke() {
        return common.app.locator.ServiceLocator.getInstance().get(new NonRootedAdsToken().getType(), this.mode);
    }

    public NonRootedAdsFactory(Object mode) {
        super(0);
        this.mode = mode;
    }
}
