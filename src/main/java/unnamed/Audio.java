package unnamed;

/**
 * The sound switch. There is no sound data; it only holds the flag the system menu reads and
 * sets.
 */
public final class Audio {
    private static Audio instance;
    private boolean enabled;

    public static Audio getInstance() {
        if (instance == null) {
            instance = new Audio();
        }
        return instance;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
