/*
 * Has no UI and exists to launch Disconnect, using the same stop, bind and finish sequence as
 * ConnectActivity.
 */
package zensato.com.l2tp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import zensato.com.util.Logger;

public class DisconnectActivity extends Activity {
	private Disconnect mDisconnect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(DisconnectActivity.class.getSimpleName(), "onCreate");

		Intent intent = new Intent("android.net.vpn.IVpnService");
		// Any running instance is stopped, and BIND_AUTO_CREATE recreates it for this binding.
		getApplicationContext().stopService(intent);

		mDisconnect = new Disconnect(getApplicationContext());
		getApplicationContext().bindService(intent, mDisconnect, BIND_AUTO_CREATE);

		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Handler mHandler = new Handler();
		// The unbind waits 9 seconds, and errors such as an already released binding are
		// swallowed.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (mDisconnect != null) {
						getApplicationContext().unbindService(mDisconnect);
						mDisconnect = null;
					}
				} catch (Exception e) {
				}
			}
		}, 9000);
	}
}
