/*
 * Drives the main VPN screen: a switch that connects or disconnects, a protection timer, mobile
 * data usage and a certificate-install flow. Connection state is kept in mVpnPreferences and
 * mPreferences, and the screen reads it on resume and updates it from "vpn.connectivity"
 * broadcasts received between onResume and onPause. Two Handler loops refresh the screen:
 * updateBandwidth every 10 s and updateActiveTime every 1 s. Certificate install is a chain of
 * requests: generate, then part, then SHA1. Each one is started from the previous result in
 * onRequestFinished, and the last hands the SHA1 to CertApi. The result is applied on the next
 * resume, once both install flags are set.
 */
package zensato.com.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.vpn.VpnState;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velritro.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.brameno.widget.SwitchButton;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import zensato.com.MyApplication;
import zensato.com.R;
import zensato.com.bandwidth.BandwidthHelper;
import zensato.com.bandwidth.CheckAndResetDateReceiver;
import zensato.com.cert.CertApi;
import zensato.com.manager.VpnConnectionManager;
import zensato.com.util.DialogControl;
import zensato.com.util.ExternalIp;
import zensato.com.util.Logger;
import zensato.com.util.NotificationHelper;
import zensato.com.util.ScreenConfiguration;
import zensato.com.util.Util;
import zensato.com.util.Utils;
import zensato.com.vpn4.OcsVpnApi;
import zensato.com.vpn4.OcsVpnService;

/**
 * Acts as its own click, switch and notification-action listener, so handlers are attached by
 * passing this to each widget or helper.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		SwitchButton.OnCheckChangeListener, NotificationHelper.NotificationActionListener {
	/**
	 * Milliseconds cantConnect waits before clearing the can't-connect flag.
	 */
	private static final int DELAY_CANT_CONNECT = 10000;
	private static final String TAG = MainActivity.class.getSimpleName();
	private SwitchButton mStateSwitchButton;
	/**
	 * Set when the user backs out of the cert progress dialog. The next handled request result
	 * then skips its follow-up step, and the flag is cleared afterwards.
	 */
	private boolean mDismiss;
	/**
	 * Set from the CertApi install listener, and cleared when a new SHA1 install starts or once
	 * onResume acts on it.
	 */
	private boolean mReInstallCertComplete;
	/**
	 * Set by onActivityResult for request code 101 with RESULT_OK. Only counts together with
	 * mReInstallCertComplete.
	 */
	private boolean mReInstallCertCompleteResult;
	/**
	 * Refreshed on every resume and used only to format bandwidth figures in updateBandwidth.
	 */
	private Locale mCurrentLocale;
	private BandwidthHelper mBandwidthHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// Sets an alarm on each creation. Whether a repeat call replaces or adds an alarm depends
		// on CheckAndResetDateReceiver.
		CheckAndResetDateReceiver.setCheckAlarm(this);
		initVpnConnectionManager();
		// Built here, after the manager is set up, because updateEncryptionStatus (called from
		// onResume) and updateBandwidth both read it.
		mBandwidthHelper = new BandwidthHelper(this,
				mVpnPreferences.getAccountNumber());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
		mCurrentLocale = ((MyApplication) getApplication())
				.getCurrentLocale();
		
		// Registered on every resume and unregistered in onPause, so state broadcasts only update
		// the views while the screen is in front.
		registerReceiver(mConnectivityReceiver, new IntentFilter(
				"vpn.connectivity"));
		
		// Starts the bandwidth loop at once. Each run posts itself again after 10 s until onPause
		// removes it.
		mHandler.post(updateBandwidth);
		((TextView) findViewById(R.id.tv3gData)).setText(""+ mBandwidthHelper.getMobileBandwidth());
		updateConnectionStatus();
		updateEncryptionStatus();
		
		// With compression on, the label starts at "0.00 Mb" until the first bandwidth run
		// replaces it with the saved amount.
		boolean compression = mPreferences.getDataCompress();
		if (compression) {
			((TextView) findViewById(R.id.tvCompression)).setText("0.00 Mb");
		} else {
			((TextView) findViewById(R.id.tvCompression)).setText(getString(R.string.compress_off));
		}
		
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.tab_title_zensato)+"\n"
				+ (mPreferences.isProtectionModeIsManual() ? "(" + getString(R.string.manual)+ ")" : "(" + getString(R.string.always_on)+ ")"));

		// The listener only stores the IP, so a fetch that finishes after the screen is paused
		// still updates the preferences.
		ExternalIp externalIp = new ExternalIp();
		externalIp.setGetExternalIpListener(new ExternalIp.GetExternalIpListener() {
			@Override
			public void getExternalIp(String ip) {
				mVpnPreferences.setExternalIp(ip);
			}
		});

		boolean getIp = false;

		// Both flags must be set: mReInstallCertComplete by the CertApi listener on success and
		// mReInstallCertCompleteResult by onActivityResult with request code 101 and RESULT_OK.
		if (mReInstallCertComplete && mReInstallCertCompleteResult) {
			// Acted on once: a later resume doesn't install again.
			mReInstallCertComplete = false;
			mReInstallCertCompleteResult = false;
			mVpnPreferences.setCertIsInstall(true);
			updateEncryptionStatus();
			// Set up again after the cert install, so the profile below is created with the newly
			// installed cert.
			initVpnConnectionManager();

			mVpnConnectionManager.createVpnProfile(mVpnPreferences
					.getIpWithCert());
			if (!mPreferences.isProtectionModeIsManual()) {
				// If a previous attempt set the can't-connect flag, the screen waits out
				// DELAY_CANT_CONNECT instead of reconnecting at once.
				if (mVpnPreferences.getCantConnect()) {
					cantConnect();
				} else {
					changeState(true);
				}
			}
		} else if (mPreferences.getFirstConnect()
				&& !mPreferences.isProtectionModeIsManual()) {
			changeState(true);
		}
		else if (!mVpnPreferences.isConnect()
				&& !mVpnPreferences.isConnecting()) {
			// getIp records that a fetch already started here, so the null-IP check below can't
			// run execute a second time on the same object.
			getIp = true;
			externalIp.execute();
		}

		// Catches the cases where the branches above started no fetch but no external IP is stored
		// yet.
		if (mVpnPreferences.getExternalIp() == null && !getIp) {
			externalIp.execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d(TAG, "onPause");

		// Both loops must stop here. Otherwise they keep posting to views of a screen that is no
		// longer shown.
		mHandler.removeCallbacks(updateBandwidth);
		mHandler.removeCallbacks(updateActiveTime);
		// The catch absorbs the exception thrown when the receiver is not registered at this
		// point.
		try {
			unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
			Logger.e(TAG, "onPause", e);
		}

		if (mVpnConnectionManager != null) {
			mVpnConnectionManager.onDestroy(getApplicationContext());
		}
	}

	@Override
	protected void onDestroy() {
		Logger.d(TAG, "onDestroy");
		// Clears the running flag so other parts of the app that read it know this screen is gone.
		mVpnPreferences.setActivityRun(false);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRenewNow:
		case R.id.btnUpgradeNow:
			// Renew and upgrade share one action: fetch an auto-login link and open it in a
			// browser.
			goToSite();
			break;
		case R.id.btnQuitNoPopup:
			finish();
			break;
		case R.id.btnInstallEncryption:
			installEncryption();
			break;
		case R.id.btnLearnMore:
			startActivity(new Intent(this, LearnMoreActivity.class));
			break;
		}
	}

	/**
	 * Update State In Here
	 */
	private void updateConnectionStatus() {
		// The switch and quit button get their listeners again on each resume, because this method
		// runs from onResume.
		mStateSwitchButton = (SwitchButton) findViewById(R.id.cbONOFF);
		mStateSwitchButton.setOnCheckChangeListener(this);
		findViewById(R.id.btnQuitNoPopup).setOnClickListener(this);

		mStateSwitchButton.setCheck(mVpnPreferences.isConnect(),
				mVpnPreferences.isConnecting());
		// Three display states follow. Connecting shows "activating" and a yellow notification,
		// connected starts the timer, and anything else shows not active.
		if (mVpnPreferences.isConnecting()) {
			findViewById(R.id.tvProtectionStatus).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvProtectionStatus))
					.setText(getString(R.string.activating));
			findViewById(R.id.tvProtectionStatusTitle).setVisibility(View.GONE);
			mStateSwitchButton.setCheck(true, true);
			// The install button is disabled while a connection is being set up, so a cert install
			// can't start at the same time.
			findViewById(R.id.btnInstallEncryption).setEnabled(false);
			String activating = getString(R.string.app_name_display) + " "
					+ getString(R.string.activating);
			NotificationHelper.showNotification(this,
					getString(R.string.ocs_notify), activating,
					R.drawable.icon_zensato_yellow);
		} else {
			if (mVpnPreferences.isConnect()) {
				// The quit button appears on normal screens, or on small screens only when the
				// cert is already installed.
				if (!ScreenConfiguration.isSmallScreen(this)
						|| mVpnPreferences.getCertIsInstall()) {
					findViewById(R.id.btnQuitNoPopup).setVisibility(
							View.VISIBLE);
				}
				mStateSwitchButton.setCheck(true, false);
				findViewById(R.id.tvProtectionStatus).setVisibility(
						View.VISIBLE);
				((TextView) findViewById(R.id.tvProtectionStatus))
						.setText(getString(R.string.default_time));
				findViewById(R.id.tvProtectionStatusTitle).setVisibility(
						View.VISIBLE);
				((TextView) findViewById(R.id.tvProtectionStatusTitle))
						.setText(getString(R.string.tv_vpn_actived));
				// Starts the 1 s timer at once. Repeated resumes post it again, and onPause
				// removes every queued copy.
				mHandler.post(updateActiveTime);
			} else {
				findViewById(R.id.btnQuitNoPopup).setVisibility(View.GONE);
				findViewById(R.id.tvProtectionStatus).setVisibility(
						View.VISIBLE);
				findViewById(R.id.tvProtectionStatusTitle)
						.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.tvProtectionStatus))
						.setText(getString(R.string.tv_not_active));
			}
		}
	}

	private void updateEncryptionStatus() {
		LinearLayout encryptionLayout = (LinearLayout) findViewById(R.id.layout_encryption);
		// On ICS the encryption panel is always hidden. Elsewhere it shows only until the cert is
		// marked installed.
		if (OcsVpnApi.IS_ICS) {
			encryptionLayout.setVisibility(View.GONE);
		} else if (!mVpnPreferences.getCertIsInstall()) {
			encryptionLayout.setVisibility(View.VISIBLE);
			Button installEncryption = (Button) findViewById(R.id.btnInstallEncryption);
			Button learnMore = (Button) findViewById(R.id.btnLearnMore);
			learnMore.setText(Html.fromHtml("<u>"
					+ getString(R.string.encryption_learn_more) + "</u>"));
			installEncryption.setOnClickListener(this);
			learnMore.setOnClickListener(this);
		} else {
			encryptionLayout.setVisibility(View.GONE);
		}
		
		// Runs last, so any caller of updateEncryptionStatus also checks the account and may log
		// out.
		updateStatusAccount();
	}

	private void updateStatusAccount() {
		// Stays 0 when parsing fails. Epoch 0 is before now, so an unreadable expiry date counts
		// as expired.
		long date = 0;

		try {
			date = Date.parse(mPreferences.getExpirationDate());
		} catch (Exception e) {
			e.printStackTrace();
		}
		long current = Calendar.getInstance().getTimeInMillis();
		// Logs out on any one of three things: the expiry date has passed, fewer than 950000 units
		// of bandwidth remain, or the account status isn't "Active" (case ignored).
		if (date < current
				|| mBandwidthHelper.getRemainBandwidth() < 950000
				|| !mPreferences.getAccountStatus().equalsIgnoreCase("Active")) {

			logOut();
		}
	}

	/**
	 * Update time
	 */
	private void setTime() {
		long currentTime = System.currentTimeMillis();
		// Under one second since activation shows "00:00". An active time of 0 gives a large diff,
		// which falls through to the full formatting.
		if (currentTime - mVpnPreferences.getActiveTime() < 1000) {
			((TextView) findViewById(R.id.tvProtectionStatus)).setText("00:00");
		} else {
			// Worked example: 3725 s elapsed gives hours 1, mins 62 - 60 = 2, seconds 3725 - 120 -
			// 3600 = 5, shown as "01:02:05". 125 s gives "02:05", because the hours part is left
			// out when it is 0.
			long diff = (currentTime - mVpnPreferences.getActiveTime()) / 1000;

			int hours = (int) diff / 3600;
			int mins = (int) (diff / 60 - hours * 60);
			int seconds = (int) diff - mins * 60 - hours * 3600;

			String timeString = "";
			String strHours = String.format("%02d", hours);
			String strSeconds = String.format("%02d", seconds);
			String strMins = String.format("%02d", mins);
			if (hours > 0) {
				timeString += strHours + ":" + strMins + ":" + strSeconds;
			} else {
				timeString += strMins + ":" + strSeconds;
			}
			// findViewById can return null once the layout is gone. The catch lets the 1 s loop
			// keep running without crashing.
			try {
				((TextView) findViewById(R.id.tvProtectionStatus))
					.setText(timeString);
			} catch (NullPointerException e) {
				// in case get out of screen
			}
		}
	}

	@Override
	public void changeState(boolean state) {
		Logger.d(TAG, "changeState", "state: " + state);
		
		// When the account has expired, neither connect nor disconnect runs. The switch is forced
		// off and an expiry notification is shown instead.
		if(NotificationHelper.checkNotExprire(this)){
			if (state) {
				// Connect runs only from idle. Asking to turn on while connected or connecting
				// changes nothing.
				if (!mVpnPreferences.isConnect()
						&& !mVpnPreferences.isConnecting()) {
					// The manager gets this activity before connecting, so it can call back into
					// changeState or cantConnect.
					mVpnConnectionManager.setActivity(this);
					mVpnConnectionManager.connect(getApplicationContext(),
							VpnConnectionManager.ConnectType.FROM_USER);
					((TextView) findViewById(R.id.tvProtectionStatusTitle))
							.setText(getString(R.string.tv_vpn_actived));
					((TextView) findViewById(R.id.tvProtectionStatus))
							.setText(getString(R.string.activating));
					mStateSwitchButton.setCheck(true, true);
					String activating = getString(R.string.app_name_display)
							+ " " + getString(R.string.activating);
					NotificationHelper.showNotification(this,
							getString(R.string.ocs_notify), activating,
							R.drawable.icon_zensato_yellow);
				}
			} else if (mVpnPreferences.isConnect()
					|| mVpnPreferences.isConnecting()) {
				mVpnConnectionManager.disconnect(getApplicationContext());
				((TextView) findViewById(R.id.tvProtectionStatus))
						.setText(getString(R.string.tv_not_active));
				((TextView) findViewById(R.id.tvProtectionStatusTitle))
						.setText("");
				findViewById(R.id.btnQuitNoPopup).setVisibility(View.GONE);
				mHandler.removeCallbacks(updateActiveTime);
				mVpnPreferences.setActiveTime(0);
				mVpnPreferences.setConnect(false);
				mVpnPreferences.setConnecting(false);
				NotificationHelper.showNotification(this,
						getString(R.string.ocs_notify),
						getString(R.string.notification_not_running),
						R.drawable.icon_zensato_red);
			}
		}else{
			mStateSwitchButton.setCheck(false, false);
			// Registers this screen so a tap on the expiry notification reaches its
			// NotificationActionListener methods.
			NotificationHelper.setNotificationActionListener(this);
			NotificationHelper.showExprireNotification(this);
		}
		
	}

	@Override
	public void cantConnect() {
		Toast.makeText(this, getString(R.string.please_wait_disconnect),
				Toast.LENGTH_SHORT).show();
		// After DELAY_CANT_CONNECT ms the can't-connect flag is cleared, so a later resume in
		// always-on mode connects again instead of waiting.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Logger.d(TAG, "cantConnect run", "cantConnect?: "
						+ mVpnPreferences.getCantConnect());
				if (mVpnPreferences.getCantConnect()) {
					mVpnPreferences.setCantConnect(false);
				}

				mHandler.removeCallbacks(this);
			}

		}, DELAY_CANT_CONNECT);
	}

	/**
	 * Handle Call Back
	 */
	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				Logger.d(TAG, "onReceive");

				// profile_name is only logged, and err defaults to 0 when absent. Only
				// connection_state decides what the screen shows.
				String profileName = intent.getStringExtra("profile_name");

				VpnState status = (VpnState) intent
						.getSerializableExtra("connection_state");
				if (status == null) {
					Logger.e(TAG, "onReceive",
							"received null connectivity state");
					return;
				}
				int errorCode = intent.getIntExtra("err", 0);

				Logger.d(TAG, "onReceive", "profileName: " + profileName
						+ " status: " + status.toString() + " error: "
						+ errorCode);

				// States are compared by their toString text, ignoring case, and not by enum
				// identity.
				if (status.toString().equalsIgnoreCase(
						VpnState.CONNECTED.toString())) {
					if (!ScreenConfiguration.isSmallScreen(MainActivity.this)
							|| mVpnPreferences.getCertIsInstall()) {
						findViewById(R.id.btnQuitNoPopup).setVisibility(
								View.VISIBLE);
					}
					findViewById(R.id.tvProtectionStatusTitle).setVisibility(
							View.VISIBLE);
					((TextView) findViewById(R.id.tvProtectionStatus))
							.setText(getString(R.string.default_time));
					((TextView) findViewById(R.id.tvProtectionStatusTitle))
							.setText(getString(R.string.tv_vpn_actived));
					// The first timer tick is posted 1 s after CONNECTED. Setting firstConnect
					// here lets always-on mode reconnect on later resumes.
					mHandler.postDelayed(updateActiveTime, 1000);
					mPreferences.setFirstConnect(true);
				} else if (status.toString().equalsIgnoreCase(
						VpnState.DISCONNECTING.toString())) {
					if (OcsVpnApi.IS_ICS) {
						findViewById(R.id.btnQuitNoPopup)
								.setVisibility(View.GONE);
						findViewById(R.id.tvProtectionStatusTitle)
								.setVisibility(View.GONE);
						((TextView) findViewById(R.id.tvProtectionStatus))
								.setText(getString(R.string.tv_not_active));
						mHandler.removeCallbacks(updateActiveTime);
					} else {
						findViewById(R.id.btnQuitNoPopup)
								.setVisibility(View.GONE);
						findViewById(R.id.tvProtectionStatusTitle)
								.setVisibility(View.GONE);
						((TextView) findViewById(R.id.tvProtectionStatus))
								.setText(getString(R.string.tv_not_active));
						mHandler.removeCallbacks(updateActiveTime);

						// installEncryption sets this flag when it had to disconnect first. The
						// cert-generate request waits for this DISCONNECTING broadcast, then
						// starts and clears the flag.
						if (mPreferences.getInstallCert()) {
							mPreferences.setInstallCert(false);
							Request request = BaseRequestFactory
									.getCertGenerateRequest();
							request.put("license",
									mVpnPreferences.getAccountNumber());
							mRequestManager.execute(request, MainActivity.this);
							mRequestList.add(request);
						}
					}
				}

				// This second check drives the switch. DISCONNECTING and any other state that is
				// neither connecting nor connected land in the last branch and turn it off.
				if (status.toString().equalsIgnoreCase(
						VpnState.CONNECTING.toString())) {
					mStateSwitchButton.setCheck(true, true);
					((TextView) findViewById(R.id.tvProtectionStatus))
							.setText(getString(R.string.activating));
				} else if (status.toString().equalsIgnoreCase(
						VpnState.CONNECTED.toString())) {
					mStateSwitchButton.setCheck(true, false);
				} else {
					mStateSwitchButton.setCheck(false, false);
					((TextView) findViewById(R.id.tvProtectionStatus))
							.setText(getString(R.string.tv_not_active));
				}

				if (mVpnPreferences.getCertIsInstall() || OcsVpnApi.IS_ICS) {
					Logger.d(TAG, "onReceive", "install cert or ICS");
				} else {
					Logger.d(TAG, "onReceive", "no install cert");
				}

				// Refreshes the encryption panel after each broadcast, which also runs the account
				// check and may log out.
				updateEncryptionStatus();
			} catch (NullPointerException e) {
				Log.d(TAG, "Out of screen");
			}
		}
	};
	/**
	 * Created with the activity, so its posts run on the thread that built the activity, where
	 * views can be touched.
	 */
	private Handler mHandler = new Handler();

	Runnable updateBandwidth = new Runnable() {
		public void run() {
			try {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mMobile = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// Total mobile bytes received plus sent. The increase is measured against the
				// baseline kept by BandwidthHelper.
				long currentmobile = TrafficStats.getMobileRxBytes()
						+ TrafficStats.getMobileTxBytes();
				long mobileIncrease = currentmobile
						- mBandwidthHelper.getStartMobileBW();
				// Only while mobile data is connected is the increase added to usage and the
				// baseline moved. Example: baseline 5,000,000 and current 5,300,000 add 300,000. A
				// negative increase adds nothing but still resets the baseline.
				if (mMobile != null && mMobile.isConnected()) {
					if (mobileIncrease > 0) {
						mBandwidthHelper
								.setUsageBandwidth(mBandwidthHelper
										.getUsageBandwidth()
										+ mobileIncrease);
					}
					mBandwidthHelper.setStartMobileBW(currentmobile);
				}
				BandwidthHelper.check(MainActivity.this,
						mVpnPreferences.getAccountNumber());

				// The limit comes from the cellular data limit string. Amount left is limit minus
				// usage, clamped at 0 when usage is over the limit.
				long limited = Utils.convertStringToLong(mPreferences
						.getCellularDataLimit());
				long mobileCompress = mBandwidthHelper
						.getMobileBandwidthSaved();
				
				long mobileused = mBandwidthHelper.getUsageBandwidth();
				long mobileLeft = limited - mBandwidthHelper.getUsageBandwidth();
				
				// The saved amount is shown as 0 whenever it exceeds total usage.
				if (mobileCompress > mobileused) {
					mobileCompress = 0;
				}
				if (mobileLeft < 0) {
					mobileLeft = 0;
				}
				
				String mobileCompBw = Utils.convertLongToBwDisplay(mobileCompress, mCurrentLocale);
				String mobileBandwith = Utils.convertLongToBwDisplay(mobileused, mCurrentLocale);
				String mobileBandwithLeft = Utils.convertLongToBwDisplay(mobileLeft, mCurrentLocale);
				
				((TextView) findViewById(R.id.tvCompression)).setText(mobileCompBw);
				((TextView) findViewById(R.id.tv3gData)).setText(mobileBandwith);
				((TextView) findViewById(R.id.tv3gDataLeft)).setText(mobileBandwithLeft);

				// Posts itself again only after a run that completes. After the error branch
				// below, the loop stops until the next resume.
				mHandler.postDelayed(this, 10 * 1000);
			} catch (NoClassDefFoundError e) {
				((TextView) findViewById(R.id.tvCompression)).setText("Unsupported");
				((TextView) findViewById(R.id.tv3gData)).setText("Unsupported");
				((TextView) findViewById(R.id.tv3gDataLeft)).setText("Unsupported");
			}
		}
	};

	Runnable updateActiveTime = new Runnable() {

		public void run() {
			setTime();

			// Posts itself every second, with no end condition, until removeCallbacks is called
			// from onPause, changeState, the receiver or installEncryption.
			mHandler.postDelayed(this, 1 * 1000);

		}
	};

	private void installEncryption() {
		String message;
		// Selects which install-guide text to show based on the result of
		// Util.checkVersionOver233.
		if (Util.checkVersionOver233()) {
			message = getString(R.string.install_certificate_guid);
		} else {
			message = getString(R.string.install_certificate_guid_version_under_233);
		}
		
		final DialogControl alertDialog = new DialogControl(this);

		alertDialog.hideIcon();
		alertDialog.setTitle(getString(R.string.install_notice_title));
		alertDialog.setMessageDisplay(message);

		alertDialog.setFirstButton(getString(android.R.string.ok),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();

						Logger.d(TAG, "install cert", "connect: "
								+ mVpnPreferences.isConnect() + " connecting: "
								+ mVpnPreferences.isConnecting());

						((TextView) findViewById(R.id.tvProtectionStatus))
								.setText(getString(R.string.tv_not_active));
						((TextView) findViewById(R.id.tvProtectionStatusTitle))
								.setText("");
						mVpnPreferences.setActiveTime(0);
						mHandler.removeCallbacks(updateActiveTime);

						// Shuts the connection manager down before the install. A live connection
						// is then disconnected, and the cert request waits for the receiver to see
						// DISCONNECTING.
						mVpnConnectionManager.onDestroy(getApplicationContext());

						if (mVpnPreferences.isConnect()
								|| mVpnPreferences.isConnecting()) {
							mVpnConnectionManager
									.disconnect(getApplicationContext());
							mPreferences.setInstallCert(true);
						} else {
							Request request = BaseRequestFactory
									.getCertGenerateRequest();
							request.put("license",
									mVpnPreferences.getAccountNumber());
							mRequestManager.execute(request, MainActivity.this);
							mRequestList.add(request);
						}

						// Disabled until the chain ends. It is enabled again by the SHA1 result, a
						// failed result, a connection error or backing out of the progress dialog.
						findViewById(R.id.btnInstallEncryption)
								.setEnabled(false);

						mProgressDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {

									@Override
									public boolean onKey(
											DialogInterface dialog,
											int keyCode, KeyEvent event) {
										// Backing out hides the progress dialog but doesn't cancel
										// the request. mDismiss makes its result stop the chain
										// instead.
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											mProgressDialog.dismiss();

											findViewById(
													R.id.btnInstallEncryption)
													.setEnabled(true);

											mDismiss = true;
											return true;
										}
										return false;
									}
								});
						mProgressDialog
								.setMessage(getString(R.string.cert_generate));
						mProgressDialog.show();
					}
				});

		// Touching outside or pressing back closes the notice without starting an install.
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});

		alertDialog.setScrollHeight(160);
		alertDialog.show();
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		// Only requests this activity added are handled. The country list goes to the base class;
		// every other type is removed from the list first.
		if (mRequestList.contains(request)) {
			switch (request.getRequestType()) {
			case BaseRequestFactory.REQUEST_TYPE_GET_COUNTRIES:
				super.onRequestFinished(request, resultData);
				break;
			/*****************************************************************************************************
			 ****************************************** Install Cert **********************************************
			 *****************************************************************************************************/
			default:
				mRequestList.remove(request);
				Logger.d(TAG, "onRequestFinished " + request.getRequestType());
				// The boolean under "type" marks success. A false value, or a user back-out,
				// dismisses the progress dialog and ends the chain.
				boolean result = resultData.getBoolean("type");

				// Each successful response starts the next step: a cert-generate result requests the
				// cert part, a cert-part result requests the SHA1, and a SHA1 result installs the cert
				// with that SHA1.
				if (result && !mDismiss) {
					switch (request.getRequestType()) {
					case BaseRequestFactory.REQUEST_TYPE_CERT_GENERATE:
						final Request certPartRequest = BaseRequestFactory
								.getCertPartRequest();
						certPartRequest.put("license",
								mVpnPreferences.getAccountNumber());
						mRequestManager.execute(certPartRequest, this);
						mRequestList.add(certPartRequest);
						break;
					case BaseRequestFactory.REQUEST_TYPE_CERT_PART:
						final Request certSHA1Request = BaseRequestFactory
								.getCertSHA1Request();
						certSHA1Request.put("license",
								mVpnPreferences.getAccountNumber());
						mRequestManager.execute(certSHA1Request, this);
						mRequestList.add(certSHA1Request);
						break;
					case BaseRequestFactory.REQUEST_TYPE_CERT_SHA1:
						// The SHA1 result is the last step. The dialog closes, the SHA1 is stored,
						// and both install flags are cleared before CertApi runs, so onResume only
						// acts on this install's outcome.
						mProgressDialog.dismiss();

						findViewById(R.id.btnInstallEncryption).setEnabled(
								true);

						final String certSHA1 = resultData.getString("data");
						mVpnPreferences.setCertSHA1(certSHA1);
						mReInstallCertComplete = false;
						mReInstallCertCompleteResult = false;
						CertApi certApi = new CertApi(this, mVpnPreferences);
						certApi.setInstallListener(new CertApi.InstallListener() {
							@Override
							public void installComplete(boolean successfull) {
								mReInstallCertComplete = successfull;
							}
						});
						certApi.execute(certSHA1);
						break;

				
			/*****************************************************************************************************
			 ****************************************** Data usage Create Autologin **********************************
			 *****************************************************************************************************/
					case BaseRequestFactory.REQUEST_TYPE_GET_AUTO_LOGIN_LINK:
						mProgressDialog.dismiss();
						// Opens the link from the response in whatever app handles ACTION_VIEW for
						// its URI.
						final String link = resultData.getString("data_usage_get_auto_login_link");
						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse(link));
						startActivity(intent);
					default:
					}
				} else {
					mProgressDialog.dismiss();

					findViewById(R.id.btnInstallEncryption).setEnabled(true);
				}
				
				
				// Cleared after each handled result, so a back-out only affects the one response
				// that follows it.
				mDismiss = false;
				break;
			}
		}
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		// Enables the install button again on any connection error, whatever the request type,
		// before the base class handles the error.
		findViewById(R.id.btnInstallEncryption).setEnabled(true);
		super.onRequestConnectionError(request, statusCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, "onActivityResult", "Request code : " + requestCode
				+ " Result code : " + resultCode);
		// On ICS any RESULT_OK starts OcsVpnService, whatever the request code. Elsewhere only
		// code 101 with RESULT_OK is recorded, as the cert-install result.
		if (OcsVpnApi.IS_ICS) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, OcsVpnService.class);
				startService(intent);
			}
		} else if (requestCode == 101 && resultCode == RESULT_OK) {
			mReInstallCertCompleteResult = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back never closes the screen directly. It opens the exit dialog and consumes the key.
		case KeyEvent.KEYCODE_BACK:
			createExitDialog();
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void goToSite() {
		final Request request = BaseRequestFactory
				.getGetAutoLoginLinkRequest();
		request.put("license", mVpnPreferences.getAccountNumber());
		mRequestManager.execute(request, this);
		mRequestList.add(request);
		// The progress dialog stays up until the auto-login link response, or a failed result,
		// dismisses it.
		mProgressDialog.show();
		
	}

	/**
	 * The request is never added to mRequestList, so the contains check in onRequestFinished
	 * ignores its result.
	 */
	@Override
	public void sendWarning() {
		final Request request = BaseRequestFactory
				.getSendWarningRequest();
		request.put("license", mVpnPreferences.getAccountNumber());
		mRequestManager.execute(request, this);
		
	}

}
