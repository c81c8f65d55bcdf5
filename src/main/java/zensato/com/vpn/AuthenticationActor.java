/*
 * Wraps one VPN profile that logs in with a user name and password. The caller shows
 * createConnectView in a dialog, checks it with validateInputs, then calls connect. Connect,
 * disconnect and checkStatus each start the VPN service, bind it, run one call on its binder and
 * unbind. Only a failed connect is broadcast, as IDLE with a connection-failed error, so listeners
 * leave the connecting state.
 */
package zensato.com.vpn;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.vpn.IVpnService;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnProfile;
import android.net.vpn.VpnState;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import zensato.com.R;
import zensato.com.util.Logger;

/**
 * Actor of a profile that authenticates with a user name and password. The connect dialog asks
 * for both; connecting, disconnecting and status checks go through the VPN service, whose
 * "vpn.connectivity" broadcasts report the progress.
 */
public class AuthenticationActor implements VpnProfileActor {

    private static final String TAG = AuthenticationActor.class.getSimpleName();

    private Context mContext;
    private VpnProfile mProfile;
    private VpnManager mVpnManager;

    public AuthenticationActor(Context context, VpnProfile p) {
        mContext = context;
        mProfile = p;
        mVpnManager = new VpnManager(context);
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    /**
     * Always true: this profile can't connect without the credentials typed into the dialog.
     */
    public boolean isConnectDialogNeeded() {
        return true;
    }

    public View createConnectView() {
        return View.inflate(mContext, R.layout.vpn_connect_dialog_view, null);
    }

    /**
     * Returns what is missing from the dialog, or null when both inputs are given.
     */
    public String validateInputs(Dialog dialog) {
        // The user name is checked first, so only the first missing input is named.
        if (TextUtils.isEmpty(getInput(dialog, R.id.username_value)))
            return mContext.getString(R.string.vpn_a_username);
        if (TextUtils.isEmpty(getInput(dialog, R.id.password_value)))
            return mContext.getString(R.string.vpn_a_password);
        return null;
    }

    /**
     * Reads the same two fields validateInputs checked. The dialog must hold the view from
     * createConnectView, or findViewById gives null.
     */
    public void connect(Dialog dialog) {
        connectWithUsername(getInput(dialog, R.id.username_value),
                getInput(dialog, R.id.password_value));
    }

    public void connectWithUsername(final String userName, final String password) {
        // Logs the user name but never the password.
        Logger.d(TAG, "connectWithUsername", "profile: " + mProfile.getName() + " username: " + userName);
        runOnService(new ServiceAction() {
            public void run(IVpnService service) {
                service.connect(mProfile, userName, password);
            }
        }, true);
    }

    public void disconnect() {
        Logger.d(TAG, "disconnect", "profile: " + mProfile.getName());
        runOnService(new ServiceAction() {
            public void run(IVpnService service) {
                service.disconnect();
            }
        }, false);
    }

    public void checkStatus() {
        runOnService(new ServiceAction() {
            public void run(IVpnService service) {
                service.checkStatus(mProfile);
            }
        }, false);
    }

    private String getInput(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private interface ServiceAction {
        void run(IVpnService service);
    }

    /**
     * Binds the VPN service, runs the action on it and unbinds. A failed connect is reported as
     * IDLE with VPN_ERROR_CONNECTION_FAILED.
     */
    private void runOnService(final ServiceAction action, final boolean connecting) {
        // Started before binding, so the service keeps running after runOnService unbinds.
        mVpnManager.startVpnService();
        ServiceConnection c = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                try {
                    action.run(IVpnService.Stub.asInterface(binder));
                } catch (Throwable e) {
                    // Throwable covers a binder RemoteException as well as runtime errors. For
                    // disconnect and checkStatus the failure is only logged.
                    Logger.e(TAG, "onServiceConnected", e);
                    if (connecting)
                        onConnectFailed();
                } finally {
                    try {
                        // Unbinding in finally releases the binding after each single action, so
                        // every call binds afresh.
                        mContext.unbindService(this);
                    } catch (IllegalArgumentException e) {
                        // Thrown when the connection is no longer bound; it is logged so a failed
                        // unbind doesn't escape the callback.
                        Logger.e(TAG, "unbindService", e);
                    }
                }
            }

            public void onServiceDisconnected(ComponentName className) {
            }
        };
        // A false result means onServiceConnected will never run, so a connect must report its
        // failure here.
        if (!mVpnManager.bindVpnService(c) && connecting)
            onConnectFailed();
    }

    private void onConnectFailed() {
        mVpnManager.broadcastConnectivity(mProfile.getName(), VpnState.IDLE,
                VpnManager.VPN_ERROR_CONNECTION_FAILED);
    }
}
