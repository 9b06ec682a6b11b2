package fennevio.apps.switchme;

/**
 * Qualifier of the ad injector registered per mode in the ServiceLocator.
 */
public enum RootMode {
    Rooted,
    NonRooted
}
