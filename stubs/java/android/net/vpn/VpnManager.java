/*
 * Stand-in for the Android 2.x host's hidden android.net.vpn.VpnManager, which the SDK no longer
 * carries and no registry serves; written from this app's callers. The VPN service it binds runs
 * in this process and carries no tunnel: it only reports the states a host service goes through.
 */
package android.net.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VpnManager {
    private static final String TAG = "VpnManager";

    /** Action of the broadcast that reports a profile's connectivity. */
    private static final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
    private static final String KEY_PROFILE_NAME = "profile_name";
    private static final String KEY_CONNECTION_STATE = "connection_state";
    private static final String KEY_ERROR_CODE = "err";

    /** The code the app itself sends when connecting fails. */
    public static final int VPN_ERROR_CONNECTION_FAILED = 101;

    private static HostVpnService sService;

    private Context mContext;

    public VpnManager(Context context) {
        mContext = context;
    }

    /** Makes an empty profile of the type. */
    public VpnProfile createVpnProfile(VpnType type) {
        switch (type) {
            case L2TP:
                return new L2tpProfile();
            case L2TP_IPSEC_PSK:
                return new L2tpIpsecPskProfile();
            case L2TP_IPSEC:
                return new L2tpIpsecProfile();
            default:
                return null;
        }
    }

    /** Starts the VPN service (once per process). */
    public void startVpnService() {
        synchronized (VpnManager.class) {
            if (sService == null)
                sService = new HostVpnService(mContext.getApplicationContext());
        }
    }

    /**
     * Binds the VPN service: the connection gets the service's binder on the main thread, as a
     * bound service's connection does.
     */
    public boolean bindVpnService(final ServiceConnection c) {
        startVpnService();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                c.onServiceConnected(new ComponentName(mContext.getApplicationContext(),
                        HostVpnService.class), sService);
            }
        });
        return true;
    }

    /** Sends the "vpn.connectivity" broadcast for the profile. */
    public void broadcastConnectivity(String profileName, VpnState s, int error) {
        Intent intent = new Intent(ACTION_VPN_CONNECTIVITY);
        intent.putExtra(KEY_PROFILE_NAME, profileName);
        intent.putExtra(KEY_CONNECTION_STATE, s);
        intent.putExtra(KEY_ERROR_CODE, error);
        Log.d(TAG, "broadcast connectivity: " + profileName + " " + s + " err " + error);
        mContext.sendBroadcast(intent);
    }

    /**
     * The VPN service: connect reports CONNECTING then CONNECTED for the profile, disconnect
     * reports DISCONNECTING then IDLE, and checkStatus reports the profile's current state.
     */
    private static class HostVpnService extends IVpnService.Stub {
        private final VpnManager mManager;
        private String mConnectedName;

        HostVpnService(Context context) {
            mManager = new VpnManager(context);
        }

        public synchronized void connect(VpnProfile profile, String username, String password) {
            if (mConnectedName != null && !mConnectedName.equals(profile.getName()))
                disconnect();
            mManager.broadcastConnectivity(profile.getName(), VpnState.CONNECTING, 0);
            mConnectedName = profile.getName();
            mManager.broadcastConnectivity(mConnectedName, VpnState.CONNECTED, 0);
        }

        public synchronized void disconnect() {
            if (mConnectedName == null)
                return;
            String name = mConnectedName;
            mConnectedName = null;
            mManager.broadcastConnectivity(name, VpnState.DISCONNECTING, 0);
            mManager.broadcastConnectivity(name, VpnState.IDLE, 0);
        }

        public synchronized void checkStatus(VpnProfile profile) {
            String name = profile.getName();
            mManager.broadcastConnectivity(name,
                    name != null && name.equals(mConnectedName) ? VpnState.CONNECTED : VpnState.IDLE, 0);
        }
    }
}
