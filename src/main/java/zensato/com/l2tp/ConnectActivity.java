/*
 * Has no UI and exists to launch Connect: it restarts the VPN service binding with a fresh Connect
 * and finishes at once. Unbinding is left to a delayed task.
 */
package zensato.com.l2tp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import zensato.com.util.Logger;

public class ConnectActivity extends Activity {
	// TAG
	private final static String TAG = ConnectActivity.class.getSimpleName();

	private Connect mConnect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "onCreate");

		Intent intent = new Intent("android.net.vpn.IVpnService");
		// Any running instance is stopped first, and BIND_AUTO_CREATE then creates it again for
		// the binding.
		getApplicationContext().stopService(intent);
		mConnect = new Connect(getApplicationContext());
		// Binding through the application context keeps it alive after this activity finishes.
		getApplicationContext().bindService(intent, mConnect, BIND_AUTO_CREATE);

		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Handler mHandler = new Handler();
		// The unbind waits 6 seconds so onServiceConnected can run first.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (mConnect != null) {
						getApplicationContext().unbindService(mConnect);
						mConnect = null;
					}
				} catch (Exception e) {
				}
			}
		}, 6000);
	}
}
