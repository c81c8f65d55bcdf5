/*
 * Runs a repeating bandwidth-metering pass on a background HandlerThread, started by each start
 * command. Each pass reads the device-wide and mobile TrafficStats counters and turns the
 * difference from the last stored readings into increments on the BandwidthHelper totals. It then
 * checks the remaining allowance and the cellular limit. If either check trips, it disconnects the
 * VPN; otherwise it queues the next pass ten seconds later, as long as VpnPreferences reports
 * connected, so one start keeps the loop alive.
 */
package zensato.com.bandwidth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import zensato.com.R;
import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnFroyo;
import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.NotificationHelper;
import zensato.com.util.Preferences;
import zensato.com.util.Utils;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn.VpnController;
import zensato.com.vpn4.OcsVpnApi;

public class BandwidthService extends Service {
	private static final String TAG = BandwidthService.class.getSimpleName();
	private ServiceHandler mServiceHandler;
	private BandwidthHelper mbandwidthHelper;
	private final IBinder mBinder = new LocalBinder();
	private VpnPreferences mVpnPreferences;
	private Preferences mPreferences;
	private Context mContext;
	/**
	 * Delay in milliseconds between metering passes while the VPN reports connected.
	 */
	private static final int WAIT_TIME = 10000;
	/**
	 * How long reconnection stays blocked after a forced disconnect: 6 s on the ICS path, 12 s on
	 * the certificate path.
	 */
	private static final int DELAY_ICS = 6 * 1000;
	private static final int DELAY_FROYO = 12 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Set when a limit trips and cleared only in onCreate, so within this service instance every
	 * later pass also takes the disconnect branch.
	 */
	boolean mStop = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mVpnPreferences = new VpnPreferences(this);
		mPreferences = new Preferences(this);
		// The helper is bound to the account number read at creation; later account changes are
		// not picked up by this instance.
		mbandwidthHelper = new BandwidthHelper(this,
				mVpnPreferences.getAccountNumber());
		// Passes run on this thread's looper, keeping the traffic reads and preference writes off
		// the main thread.
		HandlerThread mThread = new HandlerThread("ServiceStartArguments",
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		mThread.start();
		mServiceHandler = new ServiceHandler(mThread.getLooper());
		mStop = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper ends the thread and drops any pass still waiting out its WAIT_TIME
		// delay.
		mServiceHandler.getLooper().quit();
		this.stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command queues one immediate pass. Since every pass re-queues exactly one
		// successor, two starts while connected give two parallel chains.
		mServiceHandler.sendEmptyMessage(0);
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			boolean isConnected = false;
			try {
				try {
					ConnectivityManager connManager = (ConnectivityManager) mContext
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mMobile = connManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo mWifi = connManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// The total counter spans every interface. For example, with a stored reading
					// of 5,000,000 and 5,300,000 now, the increase is 300,000, which is subtracted
					// from the OCS allowance.
					long ocsbw = TrafficStats.getTotalRxBytes()
							+ TrafficStats.getTotalTxBytes();
					long increase = ocsbw - mbandwidthHelper.getBandwidth();
					// A counter that went backwards gives a negative increase, which is ignored,
					// but the new reading still becomes the baseline below.
					if (increase > 0) {
						mbandwidthHelper
								.setOcsBandwidth(mbandwidthHelper
										.getOcsBandwidth() - increase);
					}
					mbandwidthHelper.setBandwidth(ocsbw);
					long mobilebw = TrafficStats.getMobileRxBytes()
							+ TrafficStats.getMobileTxBytes();
					// Measured against the mobile baseline stored at the end of the previous pass.
					long mobileIncrease = mobilebw
							- mbandwidthHelper.getStartMobileBW();
					if (mMobile != null) {
						isConnected = mMobile.isConnected();
						if (isConnected) {
							if (mobileIncrease > 0) {
								mbandwidthHelper
										.setUsageBandwidth(mbandwidthHelper
												.getUsageBandwidth()
												+ mobileIncrease);
								mbandwidthHelper
										.setUsageConnectVPNBandwidth(mbandwidthHelper
												.getUsageConnectVPNBandwidth()
												+ mobileIncrease);
							}
						}
					}
					if (mWifi != null && mWifi.isConnected()) {
						if (mMobile == null || (!mMobile.isConnected())) {
							// On Wi-Fi without mobile, half of the non-mobile traffic is added.
							// For example, increase 300,000 and mobileIncrease 0 add 150,000.
							if (increase > mobileIncrease) {
								mbandwidthHelper
										.setWifiConnectVPNBandwidth(mbandwidthHelper
												.getWifiConnectVPNBandwidth()
												+ (increase - mobileIncrease)
												/ 2);
							}
						}
					}
					// Mobile totals move only when overall traffic grew this pass.
					if (increase > 0) {
						long mobileBwSaved = 0;
						if (mPreferences.getDataCompress()) {
							if (mMobile != null) {
								if (mMobile.isConnected()
										&& (mWifi == null || !mWifi.isConnected())) {
									// With compression on and mobile only, a third is counted as
									// saved and kept out of the mobile total. For example, 90,000
									// gives 29,970 saved, and 60,030 is added to the mobile total.
									mobileBwSaved = (long) (mobileIncrease * 0.333);
									mbandwidthHelper
											.setMobileBandwidthSaved(mbandwidthHelper
													.getMobileBandwidthSaved()
													+ mobileBwSaved);
								}
							}
						}
						if (mobileIncrease - mobileBwSaved > 0) {
							mbandwidthHelper
									.setMobileBandwidth(mbandwidthHelper
											.getMobileBandwidth()
											+ mobileIncrease - mobileBwSaved);
						}
					}
					mbandwidthHelper.setStartMobileBW(mobilebw);
				} catch (NoClassDefFoundError e) {
					mbandwidthHelper.setBandwidth(0);
					mbandwidthHelper.setStartMobileBW(0);
				}
				long cellularLimit = Utils.convertStringToLong(mPreferences
						.getCellularDataLimit());
				long mobilebw = mbandwidthHelper.getMobileBandwidth();
				// Only an exact zero remainder trips this, and it takes precedence over the
				// cellular check.
				if (mbandwidthHelper.getRemainBandwidth() == 0) {
					LogFile.writeLog("Warning : "
							+ mContext
									.getString(R.string.notification_ocs_limited));
					NotificationHelper
							.showNotification(
									mContext,
									mContext.getString(R.string.notification_ocs_limited),
									mContext.getString(R.string.notification_ocs_limited_content),
									0);
					mStop = true;
				} else {
					// Reaching the cellular limit stops the VPN only while the active network is
					// mobile; on other networks passes continue.
					if (mobilebw >= cellularLimit) {
						ConnectivityManager cm = (ConnectivityManager) mContext
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
						if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
							LogFile.writeLog("Warning : "
									+ mContext
											.getString(R.string.notification_cellular_limited));
							NotificationHelper
									.showNotification(
											mContext,
											mContext.getString(R.string.notification_cellular_limited),
											mContext.getString(R.string.notification_cellular_limited_content),
											0);
							mStop = true;
						}
					}
				}
				if (mStop) {
					VpnController vpnController = new VpnController(mContext,
							BandwidthService.this);
					// On ICS the controller disconnects unconditionally; otherwise it does so only
					// when a certificate is installed.
					if (OcsVpnApi.IS_ICS) {
						vpnController
								.disconnect(mVpnPreferences
										.getId());
						mVpnPreferences.setCantConnect(true);
						// Reconnection is blocked now and unblocked on the main-thread handler
						// after the delay.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								mVpnPreferences.setCantConnect(false);
							}
						}, DELAY_ICS);

					} else {
						if (mVpnPreferences.getCertIsInstall()) {
							vpnController
									.disconnect(mVpnPreferences.getId());
							mVpnPreferences.setCantConnect(true);
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									mVpnPreferences.setCantConnect(false);
								}
							}, DELAY_FROYO);
						} else {
							// Without an installed certificate, the widget disconnect is used and
							// no reconnection block is set.
							VpnConnectionManager vpnConnectionManager = new VpnFroyo(mContext);
							vpnConnectionManager.disconnectWidget(mContext);
						}
					}
				} else {
					// Once the VPN reports disconnected, the loop ends until the next start
					// command.
					if (mVpnPreferences.isConnect()) {
						mServiceHandler.sendEmptyMessageDelayed(0, WAIT_TIME);
					}
				}
			} catch (RuntimeException e) {
				// A failed pass still queues the next one while the VPN reports connected.
				Logger.e(TAG, "handleMessage", e);
				if (mVpnPreferences.isConnect()) {
					mServiceHandler.sendEmptyMessageDelayed(0, WAIT_TIME);
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Created with the service on the main thread; it is used only for the delayed reconnection
	 * unblocks.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Gives in-process clients that bind a direct reference to the running service.
	 */
	public class LocalBinder extends Binder {
		BandwidthService getService() {
			return BandwidthService.this;
		}
	}
}
