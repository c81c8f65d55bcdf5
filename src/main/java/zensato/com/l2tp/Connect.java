/*
 * Opens an L2TP connection once bound to the system VPN service, using reflection on hidden
 * android.net.vpn classes. onServiceConnected reads the server IP, profile name and account number
 * from VpnPreferences and builds an L2tpProfile. It then calls the service's connect with the
 * account number as the username. Nothing happens when preferences already record the connection
 * as up.
 */
package zensato.com.l2tp;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;

import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;

/**
 * Connect to VPN 
 * **/
public class Connect implements ServiceConnection {
	// TAG
	private static final String TAG = Connect.class.getSimpleName();

	private Context mContext;

	/**
	 * Connect to VPN 
	 * **/
	public Connect(Context context) {
		this.mContext = context;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Preferences are read through the application context.
		Context appContext = mContext.getApplicationContext();
		VpnPreferences vpnPreferences = new VpnPreferences(appContext);
		Logger.d(TAG, "onServiceConnected", "\nserver: " + vpnPreferences.getIp() + "\nid: " + vpnPreferences.getId()
				+ "\nusername: " + vpnPreferences.getAccountNumber());

		if (!vpnPreferences.isConnect()) {
			try {
				// The stub class is loaded from the Settings app's APK, with the system loader as
				// parent.
				Class<?> clsVPNService = Class.forName("android.net.vpn.IVpnService$Stub", true,
						new PathClassLoader(appContext.getPackageManager()
								.getApplicationInfo("com.android.settings", 0).sourceDir, ClassLoader
								.getSystemClassLoader()));
				Method asInterface = clsVPNService.getMethod("asInterface", IBinder.class);
				// asInterface is static, so the receiver is null; it wraps the raw binder in a
				// service proxy.
				Object vpnService = asInterface.invoke(null, service);

				// l2tp create profile
				Object vpnProfile = Class.forName("android.net.vpn.L2tpProfile").newInstance();

				// set server ip
				Method setServerName = vpnProfile.getClass().getMethod("setServerName", String.class);
				setServerName.invoke(vpnProfile, vpnPreferences.getIp());

				// set name
				Method setName = vpnProfile.getClass().getMethod("setName", String.class);
				setName.invoke(vpnProfile, vpnPreferences.getId());

				Method connect = clsVPNService.getMethod("connect",
						Class.forName("android.net.vpn.VpnProfile"), String.class, String.class);
				// VPN4ALL builds use the fixed password vpn; other builds reuse the account
				// number.
				String password = Util.APP_TYPE == Util.AppType.VPN4ALL ? "vpn" : vpnPreferences
						.getAccountNumber();
				Logger.d(Connect.class.getSimpleName(), "onServiceConnected", "connect");
				LogFile.writeLog("-------------------------------------------------");
				LogFile.writeLog("TURN ON VPN CONNECTION (Android 2.x without Certificate):");
				LogFile.writeLog("Client ID : " + vpnPreferences.getAccountNumber());
				LogFile.writeLog("Server's IP : " + vpnPreferences.getIp());
				connect.invoke(vpnService, vpnProfile, vpnPreferences.getAccountNumber(), password);
			} catch (Exception e) {
				// Any reflection or remote failure is only logged, and no status is updated.
				Logger.e(Connect.class.getSimpleName(), "onServiceConnected", e);
			}

		}
	}

	/**
	 * Nothing is done when the binding drops.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
	}
}
