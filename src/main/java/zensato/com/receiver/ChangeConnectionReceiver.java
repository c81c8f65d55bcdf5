/*
 * Tries to reconnect the VPN when Android reports a connectivity change and WiFi or mobile data is
 * connected. It applies the same gates as the boot receiver: the first-connect flag, login, power
 * on, the protection-mode setting and the expiry check. It then picks a connection manager by
 * platform level and certificate state.
 */
package zensato.com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnFroyo;
import zensato.com.manager.VpnFroyoWithCert;
import zensato.com.manager.VpnICSManager;
import zensato.com.util.Logger;
import zensato.com.util.NotificationHelper;
import zensato.com.util.Preferences;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.OcsVpnApi;

public class ChangeConnectionReceiver extends BroadcastReceiver {
	private static final String TAG = ChangeConnectionReceiver.class.getSimpleName();
	
	/**
	 * These fields are replaced on every broadcast and hold no state between calls.
	 */
	private VpnConnectionManager mVpnConnectionManager;
	private Preferences mPreferences;
	private VpnPreferences mVpnPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		mPreferences = new Preferences(context);
		mVpnPreferences = new VpnPreferences(context);
		
		Logger.d(TAG, "onReceive", "action: " + action + "\nwifi: "
				+ (wifi != null ? wifi.isConnected() : "null") + " mobile: "
				+ (mobile != null ? mobile.isConnected() : "null") + "\nlogin: "
				+ mVpnPreferences.isLogin() + " power: "
				+ mVpnPreferences.isPowerOn() + " firstConnect: "
				+ mPreferences.getFirstConnect());
		
		// Until the first connection has been made, every broadcast is ignored.
		if(!mPreferences.getFirstConnect()) return;

		// ICS uses VpnICSManager; older builds use VpnFroyoWithCert if a certificate is installed,
		// otherwise VpnFroyo.
		if (OcsVpnApi.IS_ICS) {
			mVpnConnectionManager = new VpnICSManager(context);
		} else {
            if(mVpnPreferences.getCertIsInstall()) {
                mVpnConnectionManager = new VpnFroyoWithCert(context);
            } else {
                mVpnConnectionManager = new VpnFroyo(context);
            }
		}
		
		// check login
		// check power On ocs
		if (mVpnPreferences.isLogin() && mVpnPreferences.isPowerOn()) {

			// change connect
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				// check network connectivity
				if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
					// Connects when protection mode is automatic, or when it is manual and the
					// auto-when-online option is enabled.
					if (!mPreferences.isProtectionModeIsManual() ||
							(mPreferences.isProtectionModeIsManual()
							&& mPreferences.isAutoWhenOnline())) {
						// When the expiry check fails, the connect call is skipped and nothing
						// else is done.
						if (NotificationHelper.checkNotExprire(context)) {
							mVpnConnectionManager.connect(context,
									VpnConnectionManager.ConnectType.CHANGE_CONNECTION);
						}
					}
				}
			}
		}
	}

}
