/*
 * Started service that acts only when the stored preferences do not mark the VPN as connected: if
 * OcsVpnApi.IS_ICS is true it opens the connect activity, otherwise it starts a connection
 * directly with the stored server and account values.
 */
package zensato.com.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import zensato.com.util.Logger;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.ICSConnectActivity;
import zensato.com.vpn4.OcsVpnApi;

public class VpnControlService extends Service {

    /**
     * Assigned only on the non-ICS path and otherwise stays null.
     */
    VpnController mVpnController;
    private String TAG = VpnControlService.class.getSimpleName();


    @Override
    public void onStart(Intent intent, int startId) {
        Logger.d(TAG, "onStart", "ICS: " + OcsVpnApi.IS_ICS);
        VpnPreferences vpnPreferences = new VpnPreferences(this);
        if (!vpnPreferences.isConnect()) {
            if (OcsVpnApi.IS_ICS) {
                Intent i = new Intent(this, ICSConnectActivity.class);
                // NEW_TASK is required to start an activity from a service context; CLEAR_TASK
                // clears any existing task for that activity first.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Logger.d(TAG, "onStart", "vpnPreferences.getActivityRun(): " + vpnPreferences.getActivityRun());
                startActivity(i);
            } else {
                mVpnController = new VpnController(this, this);
                // The stored account number is passed for both of the last two parameters.
                mVpnController.connectVpn(vpnPreferences.getIpWithCert(), vpnPreferences.getId(), vpnPreferences.getAccountNumber(), vpnPreferences.getAccountNumber());
            }
            // The super call runs only when a connection is attempted; when already connected,
            // onStart does nothing.
            super.onStart(intent, startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start requests.
        return null;
    }

}
