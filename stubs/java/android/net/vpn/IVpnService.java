/*
 * Stand-in for the Android 2.x host's hidden android.net.vpn.IVpnService (the VPN service's
 * binder interface), which the SDK no longer carries and no registry serves; written from this
 * app's callers. There is no other process here: the service is a local binder that
 * VpnManager.bindVpnService hands out.
 */
package android.net.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IVpnService extends IInterface {

    /** Starts connecting the profile; the progress comes back as "vpn.connectivity" broadcasts. */
    void connect(VpnProfile profile, String username, String password);

    /** Disconnects the connected profile, if any. */
    void disconnect();

    /** Broadcasts the current state of the profile. */
    void checkStatus(VpnProfile profile);

    abstract class Stub extends Binder implements IVpnService {
        private static final String DESCRIPTOR = "android.net.vpn.IVpnService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder. Only a local binder has one here, since no service runs in
         * another process; any other binder gives null.
         */
        public static IVpnService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVpnService ? (IVpnService) local : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
