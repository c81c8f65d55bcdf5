package zensato.com.vpn4;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import zensato.com.util.Logger;

/**
 * Service started by OcsVpnService that watches the network while the tunnel runs. When no
 * network is left, the tunnel's sockets have nowhere to go, so the packet loop is ended
 * (OcsVpnService then tears the tunnel down) and this service stops; once the tunnel is gone it
 * stops as well.
 */
public class NetworkStateReceiver extends Service {

	private static final String TAG = NetworkStateReceiver.class.getSimpleName();

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			Logger.d(TAG, "onReceive", "noConnectivity: " + noConnectivity
					+ " mServerRunning: " + OcsVpnService.mServerRunning);
			if (noConnectivity && OcsVpnService.mServerRunning) {
				OcsVpnApi.stopPacketExchange();
				stopSelf();
			} else if (!OcsVpnService.mServerRunning) {
				stopSelf();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
