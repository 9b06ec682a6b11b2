package fennevio.apps.switchme.base;

import com.c.a.s;

/**
 * Carries the s type argument for the lookup in PicassoFactory.
 */
public final class PicassoToken extends c.a.a.a.a_2<s> {
    PicassoToken() {}
}
