/*
 * Starts a VPN connection from the stored preferences when this activity opens, then closes it
 * without showing anything. The connect is skipped when the routing table already has a tun route
 * or the stored state says a connection is up or in progress.
 */
package zensato.com.vpn4;

import android.app.Activity;
import android.os.Bundle;

import zensato.com.util.Logger;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn.VpnController;

public class ICSConnectActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.d("ICSConnectActivity", "onCreate");
        // isTunRoute treats any line of "ip route" output containing "tun" as an existing tunnel.
        if (!OcsVpnApi.isTunRoute())
        {
            VpnController vpnController = new VpnController(this, this);
            VpnPreferences mVpnPreference = new VpnPreferences(this);

            // only connect when no connect is running or in progress
            if (!mVpnPreference.isConnect() && !mVpnPreference.isConnecting())
            {
                vpnController.connectVpn(
                        mVpnPreference.getIpWithCert(),
                        mVpnPreference.getId(),
                        mVpnPreference.getAccountNumber(),
                        mVpnPreference.getAccountNumber());
            }
        }
        // Reached on every path, so the activity never stays on screen.
        finish();
    }
}
