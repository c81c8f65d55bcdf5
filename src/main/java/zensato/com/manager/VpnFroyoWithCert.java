/*
 * Handles connections for the certificate-based path. Each request must pass a login check and
 * then a keystore-unlock check before it is filtered by trigger and scheduled on the Handler. If
 * the keystore is locked, the user is sent to an unlock screen instead. The connect Runnable
 * checks the network and preferences again and starts VpnControlService, using mActivity when
 * setActivity has provided one and mContext otherwise. Disconnect blocks connects for 6 s through
 * cantConnect and passes the stored id to the controller.
 */
package zensato.com.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import zensato.com.R;
import zensato.com.util.CheckKeystoreUnlock;
import zensato.com.util.Logger;
import zensato.com.util.Util;
import zensato.com.vpn.VpnControlService;

public class VpnFroyoWithCert extends VpnConnectionManager{

	private static final String TAG = VpnFroyoWithCert.class.getSimpleName();
	private static final int DELAY_CONNECT_AFTER_DISCONNECT = 6000;//6 sec
	private static final int DELAY_CANT_CONNECT = 5000;
	private static final int DELAY_CONNECT_CHANGE_CONNECTION = 30000;
	/**
	 * Even a user request waits 2 s on the Handler.
	 */
	private static final int DELAY_CONNECT = 2000;

	public VpnFroyoWithCert(Context context) {
		super(context);
	}

	@Override
	public void connect(Context context, ConnectType connectType) {
		mVpnPreferences.setPowerOn(true);
		mContext = context;

		Logger.d(TAG, "connect", "connectType: " + connectType +
				" login?: " + mVpnPreferences.isLogin() +
				"\nconnect?: " + mVpnPreferences.isConnect() +
				" connecting?: " + mVpnPreferences.isConnecting());

		if (mVpnPreferences.isLogin()) {
			Logger.d(TAG, "connect", "cantConnect?: " + mVpnPreferences.getCantConnect());
			// Checked for every trigger, so nothing is scheduled while the keystore is locked.
			if (new CheckKeystoreUnlock().isKeyStoreUnlocked()) {
				switch (connectType) {
					case FROM_USER: {
						if (!mVpnPreferences.isConnect() &&
								!mVpnPreferences.isConnecting()) {
							// A user request here ignores cantConnect, unlike BOOT and SCREEN_ON.
							mHandler.postDelayed(connect, DELAY_CONNECT);
						}
						break;
					}
					case CHANGE_CONNECTION: {
						// Only the first network change in the 30 s window schedules a reconnect;
						// the Runnable clears the flag.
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
					case BOOT: {
						// Boot looks at cantConnect but not at the connect state. A blocked boot
						// request is dropped and the flag is cleared 5 s later.
						if (mVpnPreferences.getCantConnect())
							mHandler.postDelayed(cantConnect, DELAY_CANT_CONNECT);
						else
							mHandler.post(connect);
						break;
					}
					case SCREEN_ON: {
						if (!mVpnPreferences.isConnect() &&
								!mVpnPreferences.isConnecting()) {
							if (mVpnPreferences.getCantConnect())
								mHandler.postDelayed(cantConnect, DELAY_CANT_CONNECT);
							else
								mHandler.post(connect);
						}
						break;
					}
				}
			} else {
				//ask the user to unlock the keystore
				Util.startUnlockKeystoreActivity(context);
			}
		}
	}

	@Override
	public void disconnect(Context context) {
		Logger.d(TAG, "disconnect");
		// The flag is cleared 6 s later. disconnect leaves any pending connect Runnable queued.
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


	/**
	 * Deferred connect shared by every trigger type.
	 */
	Runnable connect = new Runnable() {
		@Override
		public void run() {
			mVpnPreferences.setPostDelayConnect(false);
			// Drops other queued copies of this Runnable, so stacked posts lead to one attempt.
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
				// otherwise the context saved by the latest connect call is used.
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

	/**
	 * Clears cantConnect if it is still set, ending the block 5 s after a dropped request.
	 */
	Runnable cantConnect = new Runnable() {
		@Override
		public void run() {
			Logger.d(TAG, "cantConnect run", "cantConnect?: " + mVpnPreferences.getCantConnect());
			if (mVpnPreferences.getCantConnect())
				mVpnPreferences.setCantConnect(false);
		}
	};
}
