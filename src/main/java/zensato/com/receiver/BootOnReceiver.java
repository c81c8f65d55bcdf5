/*
 * Reacts to device boot and shutdown broadcasts. On boot it may start a VPN connection, and on
 * shutdown it adds the mobile byte counter into the stored total and writes that total to the
 * database. Nothing happens until the first-connect preference is set, and both paths also require
 * the user to be logged in with power on. The connection manager is chosen by platform level and
 * certificate state before either path runs.
 */
package zensato.com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.util.Log;

import java.util.ArrayList;

import zensato.com.bandwidth.BandwidthHelper;
import zensato.com.bandwidth.DatabaseManagement;
import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnFroyo;
import zensato.com.manager.VpnFroyoWithCert;
import zensato.com.manager.VpnICSManager;
import zensato.com.model.Account;
import zensato.com.util.Logger;
import zensato.com.util.NotificationHelper;
import zensato.com.util.Preferences;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.OcsVpnApi;

public class BootOnReceiver extends BroadcastReceiver {
	
	private static final String TAG = BootOnReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		Preferences preferences = new Preferences(context);
		VpnPreferences vpnPreferences = new VpnPreferences(context);
		
		Logger.d(TAG, "onReceive", "action: " + action + "\nwifi: "
				+ (wifi != null ? wifi.isConnected() : "null") + " mobile: "
				+ (mobile != null ? mobile.isConnected() : "null") + "\nlogin: "
				+ vpnPreferences.isLogin() + " power: "
				+ vpnPreferences.isPowerOn() + " firstConnect: "
				+ preferences.getFirstConnect());
		// Until the first connection has been made, every broadcast is ignored.
		if(!preferences.getFirstConnect()) return;
		
		VpnConnectionManager vpnConnectionManager;
        boolean force_disconnect = false;

		// ICS uses VpnICSManager; older builds use VpnFroyoWithCert when a certificate is
		// installed, otherwise VpnFroyo, and only that last case is marked for an explicit
		// disconnect at shutdown.
		if (OcsVpnApi.IS_ICS) {
			vpnConnectionManager = new VpnICSManager(context);
		} else {
            if(vpnPreferences.getCertIsInstall()) {
                vpnConnectionManager = new VpnFroyoWithCert(context);
            } else {
                vpnConnectionManager = new VpnFroyo(context);
                force_disconnect = true;
            }
		}
		
		// login into account
		// power on ocs
		if (vpnPreferences.isLogin() && vpnPreferences.isPowerOn()) {

			// active OCS when boot on
			if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
				// The boot flag is recorded before the network check, so it is set even when no
				// connection is attempted.
				vpnPreferences.setBootOn(true);
				
				if ((wifi != null && wifi.isConnected())
						|| (mobile != null && mobile.isConnected())) {
					// Connects when protection mode is automatic, or when it is manual and the
					// power-on option is enabled.
					if (!preferences.isProtectionModeIsManual() ||
							(preferences.isProtectionModeIsManual()
							&& preferences.isAutoWhenPowerOn())) {
						// The connect call is also skipped when the expiry check in
						// NotificationHelper fails.
						if (NotificationHelper.checkNotExprire(context)) {
							vpnConnectionManager.connect(context,
									VpnConnectionManager.ConnectType.BOOT);
						}
					}
				}
			}

			// deactivate OCS when shutdown
			if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
				vpnPreferences.setBootOn(false);
				BandwidthHelper bandwidthHelper = new BandwidthHelper(context,
						vpnPreferences.getAccountNumber());
				long nowRX = 0;
				long nowTX = 0;
				try {
					// Mobile counters from TrafficStats count bytes since boot, so adding them at
					// shutdown accumulates across reboots: a stored 5,000,000 plus 1,200,000 now
					// gives 6,200,000.
					nowRX = TrafficStats.getMobileRxBytes();
					nowTX = TrafficStats.getMobileTxBytes();
					long nowMW = nowRX + nowTX;
					bandwidthHelper.setTotalMobileBandwidth(bandwidthHelper
							.getTotalMobileBandwidth() + nowMW);
				} catch (NoClassDefFoundError e) {
					// When TrafficStats is not available, the stored total is reset to 0 rather
					// than left as it was.
					bandwidthHelper.setTotalMobileBandwidth(0);
				}
				DatabaseManagement databaseData = new DatabaseManagement(
						context);
				try {
					databaseData.open();
					ArrayList<Account> list = databaseData.getAll(
							vpnPreferences.getEmail(),
							vpnPreferences.getAccountNumber());

					// The first matching account row receives the total. An empty list throws
					// here, and the catch below only logs it, so the database keeps its old value.
					databaseData.updateTotalMobileBw(list.get(0).id,
							bandwidthHelper.getTotalMobileBandwidth());
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				} finally {
					// The database is closed in finally so that it is released even after a failed
					// lookup or update.
					databaseData.close();
				}
				// Only a certificate-less VpnFroyo connection is torn down explicitly on shutdown.
				if(force_disconnect) {
					vpnConnectionManager.disconnect(context);
				}
			}

		}
	}
}
