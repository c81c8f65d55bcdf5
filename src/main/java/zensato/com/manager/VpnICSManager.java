/*
 * Connects directly through the VPN controller when the user asks. Boot, screen-on and
 * network-change triggers instead go through a Runnable that checks the network and preferences
 * again and starts VpnControlService. Disconnect blocks connects for 6 s through cantConnect and
 * disconnects the stored id through the controller. mContext comes from connect(Context,
 * ConnectType) and is read later by the Runnable, so that call must come first.
 */
package zensato.com.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import zensato.com.R;
import zensato.com.util.Logger;
import zensato.com.util.Util;
import zensato.com.vpn.VpnControlService;
import zensato.com.vpn4.OcsVpnApi;

public class VpnICSManager extends VpnConnectionManager{

	private static final String TAG = VpnICSManager.class.getSimpleName();
	private static final int DELAY_CONNECT_AFTER_DISCONNECT = 6000;
	private static final int DELAY_CONNECT_CHANGE_CONNECTION = 30000;

	public VpnICSManager(Context context) {
		super(context);

	}

	@Override
	public void disconnect(Context context) {
		Logger.d(TAG, "disconnect");
		// Set for 6 s, then cleared by the task below.
		mVpnPreferences.setCantConnect(true);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mVpnPreferences.setCantConnect(false);
			}
		}, DELAY_CONNECT_AFTER_DISCONNECT);
		mVpnController.disconnect(mVpnPreferences.getId());
	}

	@Override
	public void onDestroy(Context context) {

	}

	@Override
	public void connect(final Context context, ConnectType connectType) {
		// Set first so that the isPowerOn check in the Runnable passes.
		mVpnPreferences.setPowerOn(true);
		mContext = context;

		Logger.d(TAG, "connect", "connectType: " + connectType +
				" login?: " + mVpnPreferences.isLogin() +
				"\nconnect?: " + mVpnPreferences.isConnect() +
				" connecting?: " + mVpnPreferences.isConnecting());

		if (mVpnPreferences.isLogin()) {
			Logger.d(TAG, "connect", "cantConnect?: " + mVpnPreferences.getCantConnect());
			switch (connectType) {
				case FROM_USER : {
					Logger.d(TAG, "connect", "OcsVpnApi.isTunRoute()?: " + OcsVpnApi.isTunRoute());
					// A user request is skipped while OcsVpnApi reports a tun route or the state
					// is connected or connecting.
					if (!OcsVpnApi.isTunRoute() &&
							!mVpnPreferences.isConnect() &&
							!mVpnPreferences.isConnecting()) {
						// Connects at once with no delay and no network check, passing the account
						// number as both of the last two arguments.
						mVpnController.connectVpn(mVpnPreferences.getIpWithCert(),
								mVpnPreferences.getId(),
								mVpnPreferences.getAccountNumber(),
								mVpnPreferences.getAccountNumber());
					}
					break;
				}

				case CHANGE_CONNECTION : {
					// Only the first network change in a 30 s window schedules a reconnect; for
					// example, changes at 0 s and 10 s give one attempt at 30 s.
					if (!mVpnPreferences.getPostDelayConnect()) {
						mVpnPreferences.setPostDelayConnect(true);
						String toast = context.getString(R.string.ocs_will_be_reconnected);
						if (Util.APP_TYPE == Util.AppType.VPN4ALL)
							toast = context.getString(R.string.vpn4all_will_be_reconnected);
						Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
						mHandler.postDelayed(connect, DELAY_CONNECT_CHANGE_CONNECTION);
					}
					break;
				}
				case BOOT : {
					// Boot posts with no checks, because the Runnable performs them.
					mHandler.post(connect);
					break;
				}
				case SCREEN_ON : {
					if (!mVpnPreferences.isConnect() &&
							!mVpnPreferences.isConnecting()) {
						mHandler.post(connect);
					}
					break;
				}
			}
		}
	}

	/**
	 * Deferred connect used by every trigger except FROM_USER.
	 */
	Runnable connect = new Runnable() {
		@Override
		public void run() {
			// Cleared first so that a later network change can schedule again.
			mVpnPreferences.setPostDelayConnect(false);
			// Drops any other queued copy so that stacked posts lead to one attempt.
			mHandler.removeCallbacks(this);
			ConnectivityManager cm = (ConnectivityManager) mContext.
					getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mob = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			Logger.d(TAG, "connect run", "power?: " + mVpnPreferences.isPowerOn() +
					" login?: " + mVpnPreferences.isLogin()+ " wifi: " + (wi != null && wi.isConnected())+ " mobile: " + (mob != null && mob.isConnected()) +
					" connect?: " + mVpnPreferences.isConnect() +
					" connecting?: " + mVpnPreferences.isConnecting());
			// A device without Wi-Fi or without a mobile radio has no info for it.
			if (((wi != null && wi.isConnected()) || (mob != null && mob.isConnected())) &&
					mVpnPreferences.isPowerOn() && mVpnPreferences.isLogin() &&
					!mVpnPreferences.isConnect() &&
					!mVpnPreferences.isConnecting()) {
				// An Activity that setActivity has supplied is preferred for starting the service;
				// otherwise the saved mContext is used.
				if (mActivity != null) {
					Intent i = new Intent(mActivity, VpnControlService.class);
					mActivity.startService(i);
				}
				else {
					Intent i = new Intent(mContext, VpnControlService.class);
					mContext.startService(i);
				}
			}
		}
	};

}
