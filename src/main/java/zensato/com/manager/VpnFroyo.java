/*
 * Runs the connect and disconnect path that binds the platform "android.net.vpn.IVpnService"
 * directly. Connect requests must pass a login check and are then filtered by trigger and by the
 * connect, connecting and cantConnect preferences, so each one runs now, runs later or is dropped.
 * The deferred connect Runnable checks the network and preferences again and opens
 * ConnectActivity, while a user request rebinds the service with a Connect connection. Disconnect
 * binds a Disconnect connection and sets cantConnect, and a later task clears it. mContext is set
 * by connect(Context, ConnectType) and read by the Runnable, so that method must run before the
 * Runnable fires.
 */
package zensato.com.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import zensato.com.R;
import zensato.com.l2tp.Connect;
import zensato.com.l2tp.ConnectActivity;
import zensato.com.l2tp.Disconnect;
import zensato.com.l2tp.DisconnectActivity;
import zensato.com.util.Logger;
import zensato.com.util.Util;

public class VpnFroyo extends VpnConnectionManager {

	private static final String TAG = VpnFroyo.class.getSimpleName();
	/**
	 * Time during which cantConnect stays set after a disconnect, in milliseconds.
	 */
	private static final int DELAY_CONNECT_AFTER_DISCONNECT = 12000;
	/**
	 * A request that arrives while cantConnect is set does not connect; it only schedules
	 * cantConnect to clear the flag after this delay.
	 */
	private static final int DELAY_CANT_CONNECT = 10000;
	/**
	 * onDestroy waits this long before unbinding the service connections.
	 */
	private static final int DELAY_DISCONNECT = 5000;
	/**
	 * A network change waits 30 s before the reconnect attempt.
	 */
	private static final int DELAY_CONNECT = 30000;

	/**
	 * ServiceConnection objects kept so that the next bind or onDestroy can unbind them.
	 */
	private Connect mConnect;
	private Disconnect mDisconnect;

	public VpnFroyo(Context context) {
		super(context);
	}

	@Override
	public void connect(final Context context, ConnectType connectType) {
		// Set first so that the isPowerOn check inside the connect Runnable passes when it runs.
		mVpnPreferences.setPowerOn(true);
		// Kept for the Runnable, which receives no context of its own.
		mContext = context;

		Logger.d(TAG, "connect", "connectType: " + connectType +
				" login?: " + mVpnPreferences.isLogin() +
				"\nconnect?: " + mVpnPreferences.isConnect() +
				" connecting?: " + mVpnPreferences.isConnecting());

		// Without a login no trigger does anything.
		if (mVpnPreferences.isLogin()) {
			Logger.d(TAG, "connect", "cantConnect?: " + mVpnPreferences.getCantConnect());
			switch (connectType) {
				case FROM_USER : {
					if (!mVpnPreferences.isConnect() &&
							!mVpnPreferences.isConnecting()) {
						// During the block after a disconnect the request is dropped rather than
						// queued; the user has to ask again once the flag is cleared.
						if (mVpnPreferences.getCantConnect())
							mHandler.postDelayed(cantConnect, DELAY_CANT_CONNECT);
						else
							connect(context);
					}
					break;
				}
				case CHANGE_CONNECTION : {
					Logger.d(TAG, "connect", "CHANGE_CONNECTION: " + mVpnPreferences.getPostDelayConnect());
					// postDelayConnect suppresses repeats, so only the first network change in a
					// window schedules a reconnect and the Runnable clears the flag. For example,
					// changes at 0 s and 10 s give a single attempt at 30 s.
					if (!mVpnPreferences.getPostDelayConnect()) {
						mVpnPreferences.setPostDelayConnect(true);
						String toast = context.getString(R.string.ocs_will_be_reconnected);
						if (Util.APP_TYPE == Util.AppType.VPN4ALL)
							toast = context.getString(R.string.vpn4all_will_be_reconnected);
						Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
						Logger.d(TAG, "connect", "CHANGE_CONNECTION: mHandler.postDelayed(connect, DELAY_CONNECT)");
						mHandler.postDelayed(connect, DELAY_CONNECT);
					}
					break;
				}
				case BOOT : {
					// Boot posts with no state checks, because the Runnable performs them.
					mHandler.post(connect);
					break;
				}
				case SCREEN_ON : {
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
		}

	}

		/**
		 * Unbinds any earlier Connect and Disconnect connections, stops the service and binds a
		 * new Connect with BIND_AUTO_CREATE. A failed unbind is logged and ignored, so the new
		 * bind still happens.
		 */
		public  void connect(Context context) {
			Logger.d(TAG, "connect ", "login?: " + mVpnPreferences.isLogin() +
					"\nconnect?: " + mVpnPreferences.isConnect() +
					" connecting?: " + mVpnPreferences.isConnecting());


			try {
				if (mConnect != null) {
					Log.d(TAG, "unbindService mConnect");
					context.unbindService(mConnect);
					mConnect = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "connectWithOutEncryption unbindService " + e.toString());
				e.printStackTrace();
			}

			try {
				if (mDisconnect != null) {
					Log.d(TAG, "unbindService mDisconnect");
					context.unbindService(mDisconnect);
					mDisconnect = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "disconnect unbindService " + e.toString());
				e.printStackTrace();
			}

			Intent i = new Intent("android.net.vpn.IVpnService");
			context.stopService(i);

			// The new Connection is stored before binding so that a later call or onDestroy can
			// unbind it.
			mConnect = new Connect(context);
			context.bindService(new Intent("android.net.vpn.IVpnService"),
					mConnect, Context.BIND_AUTO_CREATE);

		}

		/**
		 * Launches ConnectActivity. NEW_TASK is needed because the context may not be an Activity.
		 */
		public void connectWithActivity(Context context) {
			Logger.d(TAG, "connectWithActivity");
			Intent i = new Intent(context, ConnectActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// addFlags keeps the NEW_TASK flag set just above; a second setFlags call would
			// replace it.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(i);
		}

		/**
		 * Launches DisconnectActivity in the same way; disconnectWidget calls it.
		 */
		public void disconnectWithActivity(Context context) {
			Logger.d(TAG, "disconnectWithActivity");
			Intent i = new Intent(context, DisconnectActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(i);
		}

		@Override
		public void disconnect(Context context) {
			Logger.d(TAG, "disconnect");
			// Drops a pending deferred connect so that it cannot undo this disconnect.
			mHandler.removeCallbacks(connect);
			// Blocks connects for 12 s. The anonymous task below clears the flag, and
			// removeCallbacks(connect) does not cancel that task.
			mVpnPreferences.setCantConnect(true);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mVpnPreferences.setCantConnect(false);
				}
			}, DELAY_CONNECT_AFTER_DISCONNECT);
			try {
				if (mDisconnect != null) {
					context.unbindService(mDisconnect);
				}
			} catch (Exception e) {
				Log.e(TAG, "disconnect unbindService " + e.toString());
			}
			// Once bound, the Disconnect connection carries out the disconnect.
			mDisconnect = new Disconnect(context);
			context.bindService(new Intent("android.net.vpn.IVpnService"),
					mDisconnect, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void disconnectWidget(Context context) {
			// Sets the same 12 s block as disconnect, but works through DisconnectActivity rather
			// than binding here and leaves a pending connect Runnable queued.
			mVpnPreferences.setCantConnect(true);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mVpnPreferences.setCantConnect(false);
				}
			}, DELAY_CONNECT_AFTER_DISCONNECT);
			disconnectWithActivity(context);
		}

		/**
		 * Deferred connect used by the CHANGE_CONNECTION, BOOT and SCREEN_ON triggers.
		 */
		Runnable connect = new Runnable() {
			@Override
			public void run() {
				// Cleared first so the next network change can schedule another attempt even if
				// this run connects nothing.
				mVpnPreferences.setPostDelayConnect(false);
				// Drops any other queued copy, so posts that pile up (boot and then screen-on,
				// say) lead to a single attempt.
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
					// All conditions are checked again because the state may have changed during
					// the delay.
					connectWithActivity(mContext);
				}
			}
		};

		/**
		 * Clears cantConnect if it is still set, so the block ends at most 10 s after a dropped
		 * request.
		 */
		Runnable cantConnect = new Runnable() {
			@Override
			public void run() {
				Logger.d(TAG, "cantConnect run", "cantConnect?: " + mVpnPreferences.getCantConnect());
				if (mVpnPreferences.getCantConnect())
					mVpnPreferences.setCantConnect(false);
			}
		};

		@Override
		public void onDestroy(final Context context) {
			Logger.d(TAG, "onDestroy");
			// After 5 s, unbinds Connect always and unbinds Disconnect only when it is neither
			// connected nor connecting. Failed unbinds are ignored.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.d(TAG, "onDestroy", "postDelayed");
					try {
						if (mConnect != null) {
							context.unbindService(mConnect);
							mConnect = null;
						}
					} catch (Exception e) {

					}
					try {
						if (mDisconnect != null &&
								!mVpnPreferences.isConnect() &&
								!mVpnPreferences.isConnecting()) {
							context.unbindService(mDisconnect);
							mDisconnect = null;
						}
					} catch (Exception e) {

					}
				}
			}, DELAY_DISCONNECT);
		}
}
