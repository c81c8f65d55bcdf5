/*
 * Stand-in for the Android host's old android.security.KeyStore (the client of the credential
 * storage), which API 35 no longer carries and no registry serves; written from this app's
 * callers. The storage here is unlocked and holds no keys: certificates are installed through the
 * host's credential installer, which does not run here.
 */
package android.security;

public class KeyStore {
    public static final int NO_ERROR = 1;

    public enum State { UNLOCKED, LOCKED, UNINITIALIZED }

    private static final KeyStore sInstance = new KeyStore();

    private KeyStore() {
    }

    public static KeyStore getInstance() {
        return sInstance;
    }

    public State state() {
        return State.UNLOCKED;
    }

    /** NO_ERROR while the storage is unlocked. */
    public int test() {
        return NO_ERROR;
    }

    public boolean contains(String key) {
        return false;
    }

    /** The names of the stored keys that start with the prefix: none. */
    public String[] saw(String prefix) {
        return new String[0];
    }
}
