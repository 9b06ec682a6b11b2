/*
 * Checks that ServiceLocator's shared instance resolves a service registered under a class through
 * an equivalent type token, and the other way round. It also checks that qualified registrations
 * are kept apart from plain ones, and that generic type tokens made separately count as the same
 * key. A lookup by a qualifier that was never registered must throw IllegalStateException.
 */
package common.app.locator;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Type;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLocatorTest {
    @Test
    public void classTokenAndQualifiedLookupsReachOneRegistry() {
        ServiceLocator locator = ServiceLocator.getInstance();
        StringBuilder plain = new StringBuilder("plain");
        StringBuilder rooted = new StringBuilder("rooted");
        locator.register(StringBuilder.class, plain);
        Type token = new ServiceLocator.TypeToken<StringBuilder>() {}.getType();
        locator.register(token, "rooted", rooted);

        assertSame(plain, locator.get(token));
        assertSame(plain, locator.get(StringBuilder.class));
        assertSame(rooted, locator.get(StringBuilder.class, "rooted"));
        assertSame(rooted, locator.get(token, "rooted"));

        Object names = new Object();
        // Two separate anonymous TypeToken instances must give equal types, or this lookup fails.
        locator.register(new ServiceLocator.TypeToken<List<String>>() {}.getType(), names);
        assertSame(names, locator.get(new ServiceLocator.TypeToken<List<String>>() {}.getType()));
    }

    @Test(expected = IllegalStateException.class)
    public void unregisteredQualifierIsRefused() {
        ServiceLocator.getInstance().get(StringBuilder.class, "nonRooted");
    }
}
