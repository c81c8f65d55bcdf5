package zensato.com.vpn4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import zensato.com.R;
import zensato.com.util.Logger;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;

@SuppressLint("NewApi")
public class OcsVpnService extends VpnService {
	public OcsVpnService() {

	}

	// Tag untuk debug
	public static final String TAG = OcsVpnService.class.getCanonicalName();

	public static String OCS_PASS_RESULT_ADDRESS = "OCS_PASS_RESULT_ADDRESS"; // Konstanta untuk Receiver
	/**
	 * Static and shared. The packet thread sets it just before its loop. The loop's end, a stop
	 * request, revoke and destroy all clear it.
	 */
	public static boolean mServerRunning = false; // Boolean yang digunakan untuk tes service berhasil running atau tidak berdasarkan dari service daemon utama bukan dari connect service
	
	private VpnManager mVpnManager;
	private ParcelFileDescriptor mInterface; // file descriptor untuk VPN
	
	private String mTunnelAddress;
	private Context mContext = null;
	
	//constants - messaging
	public static final int MSG_REGISTER_CLIENT = 1;  //registering activity
	public static final int MSG_UNREGISTER_CLIENT = 2; //unregistering activity
	public static final int MSG_STOP_SERVER = 3; //request to stop the server
	public static final int MSG_STOPPED_SERVER = 4; //server has stopped
	public static final int MSG_STATUS_SERVER = 5; //server status request
	public static final int MSG_STATUS_RUN = 6; //server is running
	public static final int MSG_STATUS_STOP = 7; //server is stopped

	
	//Handler - incoming messages handling (from activity).
    class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case MSG_REGISTER_CLIENT:
	                synchronized (mClients) {
	                    mClients.add(msg.replyTo);
	                }
	             break;
	            case MSG_UNREGISTER_CLIENT:
	                synchronized (mClients) {
	                    mClients.remove(msg.replyTo);
	                }
	             break;
	            case MSG_STOP_SERVER:
	                // The stop closes the tun before ending the native loop. The packet thread
	                // then does the remaining cleanup.
	                mHandler.post(new Runnable() {
	                    public void run() {
	                        if (mServerRunning) {
	                          //stop the VPN
	                          try {
	                              mInterface.close();
	                             } catch (IOException e) {
	                                  Log.w("OCS", "Error close interface");
	                          }
	                                  
	                             //server has been stopped
	                             OcsVpnApi.stopPacketExchange();
	                             mServerRunning = false;
	                             //stop the service now
	                             stopSelf();
	                        } else {
	                            //this a case where the server has stopped, perhaps error
	                            sendClientMessage(MSG_STATUS_STOP);
	                            //Update status
	                            mServerRunning = false;
	                        }
	                    }
	                });
	             break;
	            case MSG_STATUS_SERVER:
	                Log.e("OCS", "get MSG_STATUS_SERVER");
	                try {
	                    msg.replyTo.send(Message.obtain(null, mServerRunning ? MSG_STATUS_RUN : MSG_STATUS_STOP, 0, 0));
	                } catch (RemoteException e) {
	                    // The client is dead.  Remove it from the list.
	                    synchronized (mClients) {
	                        mClients.remove(msg.replyTo);
	                    }
	                }
	             break;
             default:
                 super.handleMessage(msg);
	        }
	    }
	}
    
    //Messenger
    Messenger mMessenger = new Messenger(new IncomingHandler());

    //clients list
    static ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    
    private Handler mHandler = new Handler();

    //send message to my clients routine
    private void sendClientMessage(int _msg) {
        // An explicit iterator lets dead clients be removed while the list is being walked. The
        // packet thread sends too, so the list is walked under its lock.
        synchronized (mClients) {
            Iterator<Messenger> messengerIterator = mClients.iterator();
            while(messengerIterator.hasNext()) {
                Messenger messenger = messengerIterator.next();
                try {
                    messenger.send(Message.obtain(null, _msg, 0, 0));
                } catch (RemoteException e) {
                    // The client is dead.  Remove it from the list.
                    messengerIterator.remove();
                }
             }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent){
        //so activities while can send messages to us
        return mMessenger.getBinder();
    }

    /* Fungsi utama untuk memanggil service daemon, dipanggil ketika service dijalankan */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Logger.d(OcsVpnService.class.getSimpleName(), "onStartCommand");
		
	    //update the address
	    mTunnelAddress = OcsVpnApi.getTunnelAddress();
	    
	    mContext = this;

		mVpnManager = new VpnManager(this);

		// The tun must exist before passInterfaceFD, because its fd is what the native side
		// receives.
		openTun(mTunnelAddress);

		int mSocketProtectESP = OcsVpnApi.getSocketEsp(); // Mendapatkan socket ESP yg sudah dibuat dari native
	    // Protected sockets send their traffic out the physical network. Without this, the
	    // catch-all routes would loop the ESP and IKE traffic back into the tun.
	    protect(mSocketProtectESP); // Mengijinkan socket ESP untuk bypass VPN
	    
	    int mSocketProtectIKE = OcsVpnApi.getSocketIke(); // Mendapatkan socket IKE yg sudah dibuat dari native
	    protect(mSocketProtectIKE); // Mengijinkan socket IKE untuk bypass VPN
	        
		// Without a tun (establish gave none) the start fails as the native side fails to create one.
		int mErrorCode = mInterface == null ? OcsVpnApi.ERROR_CREATE_TUNNEL_FD
				: OcsVpnApi.passInterfaceFD(mInterface.getFd()); // Mengirim interface tun0 ke socket daemon native
		Logger.d(OcsVpnService.class.getSimpleName(), "onStartCommand", "mErrorCode: " + mErrorCode);
	                    
	    final String mErrorText = OcsVpnApi.getLastError();

		// Only a positive code counts as failure. Zero or a negative value goes on to the packet
		// loop.
		if (mErrorCode > 0) {
			// Posted to the main-thread handler, which shows the native error text, closes the tun
			// and stops the service.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Error: " + mErrorText, Toast.LENGTH_SHORT).show();

					try {
						if (mInterface != null)
							mInterface.close();
					} catch (IOException e) {
						Logger.e(OcsVpnService.class.getSimpleName(), "onStartCommand", e);						
					}
					
					stopSelf();
				}
			});
		} else {
		    // startPacketExchange blocks until the loop ends, so it runs on its own thread and
		    // onStartCommand returns at once.
		    Thread packetThread = new Thread() {
				@Override
				public void run() {

			    	// Set before the blocking loop so a stop request or onDestroy sees the tunnel
			    	// as running.
			    	mServerRunning = true;
			    	registerNetworkStateReceiver();

		        	mVpnManager.broadcastConnectivity(Util.VPN_NAME, VpnState.CONNECTED, 0);
		            // Loop utama untuk foward paket
			    	OcsVpnApi.startPacketExchange(); // Fungsi startPacketExchange dari native, jadi fungsi daemon nya disini yg memanggil startPacketExchange

			    	/*  setelah packet loop berhenti */

			    	mServerRunning = false;
			    	
					Log.e("OCS", "Stop Service");

					// After the loop returns, tear down in this order: broadcast the disconnect,
					// close the tun, clear the stored flags, stop the service, then tell clients.
					try	{
		    		//dismiss status bar ikon
		    		    mVpnManager.broadcastConnectivity(Util.VPN_NAME, VpnState.DISCONNECTING, VpnManager.VPN_ERROR_CONNECTION_FAILED);
		                mInterface.close();
					} catch (IOException e) {
						Logger.e(OcsVpnService.class.getSimpleName(), "onStartCommand", e);
					}
					
					// Both flags are cleared so ICSConnectActivity will allow the next connect.
					VpnPreferences vpnPreference = new VpnPreferences(mContext);
					vpnPreference.setConnecting(false);
					vpnPreference.setConnect(false);
					
			    	stopSelf();
				    Logger.d(TAG, "run !!!", "Values.showNotificationNoToast");
					     
					sendClientMessage(MSG_STOPPED_SERVER);

					mServerRunning = false;
				}
				};
			packetThread.start();
		}
	
	 	// Not sticky: after the system kills the service, it is not restarted without a new
	 	// connect.
	 	return START_NOT_STICKY;
	}
	
	@Override
	public void onRevoke() {
		super.onRevoke();
		
		Logger.d(OcsVpnService.class.getSimpleName(), "onRevoke");
		
		try {
			mInterface.close();
		} catch (IOException e) {
			Logger.e(OcsVpnService.class.getSimpleName(), "onRevoke", e);
		}
		
		VpnPreferences vpnPreference = new VpnPreferences(mContext);
		vpnPreference.setConnecting(false);
		vpnPreference.setConnect(false);

		mServerRunning = false;
		
		mVpnManager.broadcastConnectivity(Util.VPN_NAME, VpnState.DISCONNECTING, VpnManager.VPN_ERROR_CONNECTION_FAILED);

		Logger.d(OcsVpnService.class.getSimpleName(), "onRevoke", "native OcsVpnApi.stopPacketExchange()");
		
		// Ends the blocking loop in the packet thread, which then runs its own teardown.
		OcsVpnApi.stopPacketExchange();

		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Logger.d(OcsVpnService.class.getSimpleName(), "onDestroy", "mServerRunning?: " + mServerRunning);
		
		// The packet thread clears the flag during its own cleanup, so the native stop is skipped
		// once the loop has already ended.
		if(mServerRunning) {
	    	mServerRunning = false;
	    	
    		//dismiss status bar ikon
    		mVpnManager.broadcastConnectivity(Util.VPN_NAME, VpnState.DISCONNECTING, VpnManager.VPN_ERROR_CONNECTION_FAILED);
            
    		Logger.d(OcsVpnService.class.getSimpleName(), "onDestroy", "native OcsVpnApi.stopPacketExchange()");
    		
            OcsVpnApi.stopPacketExchange();
		}
		
		stopSelf();
	}


	/* Fungsi untuk create tunnel service dengan Builder.establish supaya return jadi interface VPNnya */
	public void openTun(String _address) {
		Builder builder = new Builder();
		builder.addRoute("0.0.0.0", 1);
		builder.addRoute("128.0.0.0", 1);
		builder.addAddress(_address, 24);
		builder.addDnsServer("8.8.8.8");
		builder.addSearchDomain("vpn4all.com");
		builder.setSession(getString(R.string.ics_vpn_session_name));
	
		try {
			// establish returns null when the app has not been prepared for VPN use. Thrown errors
			// are only logged, so mInterface may be left null.
			mInterface = builder.establish();
		} catch (IllegalArgumentException e) {
    		Logger.e(OcsVpnService.class.getSimpleName(), "openTun", e);
	    } catch (IllegalStateException e) {
    		Logger.e(OcsVpnService.class.getSimpleName(), "openTun", e);
	    } catch (SecurityException e) {
    		Logger.e(OcsVpnService.class.getSimpleName(), "openTun", e);
	    }
	}
	
	void registerNetworkStateReceiver() {
		Intent i = new Intent(OcsVpnService.this, NetworkStateReceiver.class);
        startService(i);
	}
}
