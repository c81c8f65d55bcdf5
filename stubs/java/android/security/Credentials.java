/*
 * Stand-in for the Android host's android.security.Credentials in the form this app calls,
 * Credentials.getInstance().unlock(Context), which API 35's Credentials lacks; written from this
 * app's callers.
 */
package android.security;

import android.content.Context;
import android.content.Intent;

public class Credentials {
    /** The host's credential storage unlock screen. */
    private static final String UNLOCK_ACTION = "android.credentials.UNLOCK";

    private static final Credentials sInstance = new Credentials();

    public static Credentials getInstance() {
        return sInstance;
    }

    /** Opens the unlock screen of the credential storage. */
    public void unlock(Context context) {
        context.startActivity(new Intent(UNLOCK_ACTION));
    }
}
