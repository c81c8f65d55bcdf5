package zensato.com.vpn;

import android.app.Dialog;
import android.net.vpn.VpnProfile;
import android.view.View;

/**
 * VPN client's action of a profile. It handles the connecting logic, e.g. show
 * a dialog to collect authentication info etc.
 */
public interface VpnProfileActor {
    VpnProfile getProfile();

    View createConnectView();

    String validateInputs(Dialog dialog);

    void connect(Dialog dialog);

    void checkStatus();

    void disconnect();

    /**
     * Connects the profile using the given user name and password.
     */
    void connectWithUsername(String userName, String password);

    boolean isConnectDialogNeeded();

}
