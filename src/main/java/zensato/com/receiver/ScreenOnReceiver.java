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

/**
 * Tries to reconnect the VPN when the screen turns on or the user unlocks the device while WiFi or
 * mobile data is connected. It uses the same gates as the other receivers: the first-connect flag,
 * login, power on, protection mode with its after-sleep option, and the expiry check.
 */
public class ScreenOnReceiver extends BroadcastReceiver {
	private static final String TAG = ScreenOnReceiver.class.getSimpleName();
	
	/**
	 * These fields are replaced on every broadcast and carry nothing between calls.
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

		// ICS uses VpnICSManager; older builds use VpnFroyoWithCert when a certificate is
		// installed, otherwise VpnFroyo.
		if (OcsVpnApi.IS_ICS) {
			mVpnConnectionManager = new VpnICSManager(context);
		} else {
            if(mVpnPreferences.getCertIsInstall()) {
                mVpnConnectionManager = new VpnFroyoWithCert(context);
            } else {
                mVpnConnectionManager = new VpnFroyo(context);
            }
		}
		
		// login into account
		// power on ocs
		if (mVpnPreferences.isLogin() && mVpnPreferences.isPowerOn()) {

			// active OCS when screen ONS
			if ((action.equals(Intent.ACTION_SCREEN_ON) || action
					.equals(Intent.ACTION_USER_PRESENT))
					&& ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected()))) {
				// Connects in automatic mode, or in manual mode only when the auto-after-sleep
				// option is enabled. Screen-on and user-present each make their own connect
				// attempt.
				if (!mPreferences.isProtectionModeIsManual() ||
						(mPreferences.isProtectionModeIsManual()
						&& mPreferences.isAutoAfterSleep())) {
					// When the expiry check fails, the connect call is skipped.
					if (NotificationHelper.checkNotExprire(context)) {
						mVpnConnectionManager.connect(context,
								VpnConnectionManager.ConnectType.SCREEN_ON);
					}
				}
			}
		}
	}
}
