package fennevio.apps.switchme;

/**
 * Posted on the EventBus when a purchase flow ends; AppSettings.isUnlocked tells the new state.
 */
public final class PurchaseStateChangeEvent {
    public final boolean unlocked;

    public PurchaseStateChangeEvent(boolean unlocked) {
        this.unlocked = unlocked;
    }
}
