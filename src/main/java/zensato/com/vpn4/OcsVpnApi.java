package zensato.com.vpn4;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Java side of the "vpnapi" native library: tunnel setup, socket handles, the packet loop and
 * error reporting.
 */
public class OcsVpnApi
{
    /**
     * VpnService first exists at API level 14. Below it the native library is never loaded, and
     * calling any native method throws UnsatisfiedLinkError.
     */
    public static final boolean IS_ICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final boolean ICS_LOG = true;
	public static boolean isConnecting = false;
	
	// Various different error while running service
	public static final int ERROR_NOT_FOUND             = 0;
	public static final int ERROR_UNKNOWN_HOST          = 1;
	public static final int ERROR_CANT_SEND_PACKET      = 2;
	public static final int ERROR_CANT_POLL_SOCKET      = 3;
	public static final int ERROR_TARGET_NO_RESPONSE    = 4;
	public static final int ERROR_NO_PACKET_RECEIVE     = 5;
	public static final int ERROR_RECEIVE_PACKET_TOO_BIG= 6;
	public static final int ERROR_HYBRID_MODE_NOT_SUPPORT = 7;
	public static final int ERROR_MEMORY_ALLOC_FAILED   = 8;
	public static final int ERROR_PHASE_TWO_FATAL       = 9;
	public static final int ERROR_SERVER_REQUEST_DOMAIN = 10;
	public static final int ERROR_XAUTH_FAILED          = 11;
	public static final int ERROR_LOADBALANCE_TARGET    = 12;
	public static final int ERROR_WEAK_DES_MODE         = 13;
	public static final int ERROR_WEAK_NULL_MODE        = 14;
	public static final int ERROR_OPEN_ESP_SOCKET       = 15;
	public static final int ERROR_CONFIG_ESP_SOCKET     = 16;
	public static final int ERROR_CREATE_SOCKET         = 17;
	public static final int ERROR_BIND_SOCKET           = 18;
	public static final int ERROR_PORT_CONNECT          = 19;
	public static final int ERROR_READ_LOCAL_ADDRESS    = 20;
	public static final int ERROR_CREATE_TUNNEL_FD      = 21;
	public static final int ERROR_PACKET_CANT_PACK      = 22;

	 
	/**
	 * Static and shared by every instance. getCert reads it directly, so setContext must run
	 * before getCert.
	 */
	public static Context mContext = null;
	
	private Context getContext()
	{
		return mContext;
	}
	
	public static void setContext(Context _context) {
		mContext = _context;
	}
	
	// function to get apk certificate/signature and it's serial number
	public X509Certificate getCert() {
		// Returns the certificate the app package was signed with, parsed from its first
		// signature.
		PackageManager pm = mContext.getPackageManager();
		String packageName = mContext.getPackageName();
		int flags = PackageManager.GET_SIGNATURES;
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Only the first signature is used when the package carries several.
		Signature[] signatures = packageInfo.signatures;
		byte[] cert = signatures[0].toByteArray();

		//input stream
		InputStream input = new ByteArrayInputStream(cert);

		//factory
		CertificateFactory cf = null;
		try {
			cf = CertificateFactory.getInstance("X509");
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		//to findout the certificate
		X509Certificate c = null;
		try {
			c = (X509Certificate) cf.generateCertificate(input);
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		//serial number
		BigInteger big = c.getSerialNumber();
		big.toString();

		return c;
	}
	
	// function to check either the tunnel route is exist or not
	public static boolean isTunRoute()
	{
		// Defaults to false, so a failure to start the command reads as "no tunnel".
		boolean returnVal = false;
		//vpn  currently in progress?
		Process process = null;          
		try
		{ 
			// Runs "ip route" and returns true on the first output line containing "tun" in any
			// case. Any word on the line counts, not only a device name. If the command cannot
			// start, the result is false.
			process = Runtime.getRuntime().exec("ip route");
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return returnVal;
		}          
		
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		try
		{
			while((line = bufferedReader.readLine()) != null)
			{
				line = line.toLowerCase();
				if(line.contains("tun"))
                {
					returnVal = true;
					break;
				}
			}
		}
		catch (IOException e)
		{
			Log.e("OCS", "Read console problem" );
		}
		finally
		{
			// Ends the command and releases its pipes, whether or not its output was read to the end.
			process.destroy();
		}
		return returnVal;
	}

	// Fungsi yang digunakan untuk connect ke server VPN dengan parameter: SERVER, CN, USER, PASS
	public native int connectServer(String strServer,
					String strCN,
					String strUser,
					String strPass);

	// Fungsi yang digunakan untuk kirim interface FD ke native
	public static native int passInterfaceFD(int interfaceFD);

	// Fungsi yang digunakan untuk get socket IKE
	public static native int getSocketIke();

	// Fungsi yang digunakan untuk get socket ESP
	public static native int getSocketEsp();

	// Fungsi yang digunakan untuk start proses Packet Exchange
	public static native void startPacketExchange();

    // Fungsi yang digunakan untuk stop proses Packet Exchange
	public static native void stopPacketExchange();

    // Fungsi untuk tes Crypt
	public native int testOcsCrypt();

	// Fungsi untuk get error code
	public static native int getLastErrorCode();

    // Fungsi untuk get error message
	public static native String getLastError();

    // Fungsi untuk get TunnelAddress
	public static native String getTunnelAddress();


    // Fungsi untuk cleanup state
	public static native void cleanupAllState();

    // Fungsi untuk get Tunnel Server
	public static native String getTunnelServer();


	static {
		// Runs once, when the class is first used. Every native method below depends on this load.
		if (IS_ICS) {
			// Load jni supaya fungsi yang ada di jni bisa dipanggil
			System.loadLibrary("vpnapi");
        }
	}
}
