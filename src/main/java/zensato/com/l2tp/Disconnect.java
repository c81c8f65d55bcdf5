/*
 * Ends the active VPN connection once bound to the system VPN service. It loads IVpnService$Stub
 * from the Settings app's APK, wraps the binder with asInterface and calls the proxy's no-argument
 * disconnect.
 */
package zensato.com.l2tp;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Method;

import zensato.com.util.Logger;

public class Disconnect implements ServiceConnection {
	private Context mContext;

	public Disconnect(Context context) {
		this.mContext = context;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		Logger.d(Disconnect.class.getSimpleName(), "onServiceConnected");
		try {
			// The Settings APK path serves as the class path, with the system class loader as
			// parent.
			Class<?> clsVPNService = Class.forName("android.net.vpn.IVpnService$Stub", true,
					new PathClassLoader(mContext.getPackageManager().getApplicationInfo("com.android.settings", 0).sourceDir,
							ClassLoader.getSystemClassLoader()));
			Method asInterface = clsVPNService.getMethod("asInterface", IBinder.class);
			Object vpnService = asInterface.invoke(null, service);

			Method disconnect = clsVPNService.getMethod("disconnect");
			disconnect.invoke(vpnService);

		} catch (Exception e) {
			// Reflection or remote errors are only logged.
			Logger.e(Disconnect.class.getSimpleName(), "onServiceConnected", e);
		}
	}

	/**
	 * There is nothing to release when the binding drops.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
	}

}
