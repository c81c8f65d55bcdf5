/*
 * Toggles the VPN for the widget on each start: when VpnPreferences shows neither connected nor
 * connecting it connects, otherwise it disconnects. Connecting first checks bandwidth expiry. It
 * then opens ICSConnectActivity or ConnectActivity with a yellow notification, or calls
 * VpnController.connectVpn directly when a certificate is installed and IS_ICS is unset.
 * Disconnecting goes through VpnController or DisconnectActivity and shows a red notification. It
 * also raises the cantConnect flag that ShortcutProvider reads, then clears it after a fixed
 * delay.
 */
package zensato.com.widget;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import zensato.com.R;
import zensato.com.l2tp.ConnectActivity;
import zensato.com.l2tp.DisconnectActivity;
import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.NotificationHelper;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn.VpnController;
import zensato.com.vpn4.ICSConnectActivity;
import zensato.com.vpn4.OcsVpnApi;

public class VpnServiceForWidget extends Service {
	private VpnController mVpnController;

	private String TAG = VpnServiceForWidget.class.getSimpleName();
	/**
	 * How long cantConnect stays raised after a disconnect: 12000 ms on the DisconnectActivity
	 * path, 6000 ms when VpnController disconnects directly.
	 */
	private static final int DELAY_FROYO = 12000;
	private static final int DELAY_ICS = 6000; //ms
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		LogFile.writeLog("Start service from widget");
		mVpnController = new VpnController(this, this);		

		final VpnPreferences vpnPreferences = new VpnPreferences(this);
		

		Logger.d(TAG, "onStart", "connect?: " + vpnPreferences.isConnect() + " connecting?: "
				+ vpnPreferences.isConnecting());
		
		Logger.d(TAG, "onStart", "ICS: " + OcsVpnApi.IS_ICS + " ecnrypt: " + vpnPreferences.getCertIsInstall());
	
		// Set on every start, whether this call connects or disconnects.
		vpnPreferences.setPowerOn(true);

		if (!vpnPreferences.isConnect() && !vpnPreferences.isConnecting()) {
			if (!NotificationHelper.checkNotExprire(this)) {
				Toast.makeText(this, getString(R.string.bandwidth_expired), Toast.LENGTH_LONG).show();
			} else {
				if (OcsVpnApi.IS_ICS) {
					intent = new Intent(this, ICSConnectActivity.class);
					// NEW_TASK is required to start an activity from a service context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					NotificationHelper.showNotification(this, getString(R.string.ocs_notify),
							getString(R.string.notification_not_running), R.drawable.icon_zensato_yellow);
					this.startActivity(intent);
				} else {
					if (vpnPreferences.getCertIsInstall()) {
						mVpnController.connectVpn(vpnPreferences.getIpWithCert(), vpnPreferences.getId(),
								vpnPreferences.getAccountNumber(), vpnPreferences.getAccountNumber());
					} else {
						intent = new Intent(this, ConnectActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

						NotificationHelper.showNotification(this, getString(R.string.ocs_notify),
								getString(R.string.notification_not_running), R.drawable.icon_zensato_yellow);
						this.startActivity(intent);
						
					}
				}
			}
		} else {
			// Created on the thread running onStart, which for a service is the main thread, so
			// the delayed reset runs on that looper after onStart has returned.
			final Handler handler = new Handler();
			if (OcsVpnApi.IS_ICS || vpnPreferences.getCertIsInstall()) {
				mVpnController.disconnect(vpnPreferences.getId());
				NotificationHelper.showNotification(this, getString(R.string.ocs_notify),
						getString(R.string.notification_not_running), R.drawable.icon_zensato_red);
				vpnPreferences.setCantConnect(true);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						vpnPreferences.setCantConnect(false);
					}
				}, DELAY_ICS);
			} else {
					// With IS_ICS unset and no certificate, disconnecting is left to
					// DisconnectActivity, and the wait window is longer.
					intent = new Intent(this, DisconnectActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					this.startActivity(intent);
					NotificationHelper.showNotification(this, getString(R.string.ocs_notify),
							getString(R.string.notification_not_running), R.drawable.icon_zensato_red);
					vpnPreferences.setCantConnect(true);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							vpnPreferences.setCantConnect(false);
						}
					}, DELAY_FROYO);

			}
		}

		
		super.onStart(intent, startid);
	}
}
