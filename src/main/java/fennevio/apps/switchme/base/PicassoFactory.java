package fennevio.apps.switchme.base;

import b.e.b.k;

public final class PicassoFactory extends k implements b.e.a.a_2<Object> {

    public static final PicassoFactory INSTANCE = new PicassoFactory();

    /**
     * One shared factory instance supplies the value behind BaseActivity's picasso field.
     */
    @Override
    public final Object a() {
        return c.a.a.a_2.a().a(new PicassoToken().a());
    }

    public PicassoFactory() {
        super(0);
    }
}
