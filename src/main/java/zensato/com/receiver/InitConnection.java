/*
 * Receives VPN connection-state broadcasts for the app's own profile and mirrors each state into
 * VpnPreferences, the status notification and the home-screen widgets. On connect it snapshots
 * traffic counters as a bandwidth baseline, starts BandwidthService and asks the server for
 * traffic usage. The reply arrives in onRequestFinished, which stores the totals and may report
 * the data-compression state on a background thread. On disconnect it saves the session's mobile
 * bandwidth to the database and stops the service. Error states are logged and, for codes other
 * than 101 and 103 (and 109 before ICS), shown in DialogActivity with text from getMessageError.
 */
package zensato.com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.vpn.VpnState;
import android.os.Bundle;
import android.util.Log;

import com.velritro.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.peltatro.data.requestmanager.BaseRequestManager;

import java.util.ArrayList;

import zensato.com.R;
import zensato.com.activity.DialogActivity;
import zensato.com.bandwidth.BandwidthHelper;
import zensato.com.bandwidth.BandwidthService;
import zensato.com.bandwidth.DatabaseManagement;
import zensato.com.model.Account;
import zensato.com.util.Connectivity;
import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.NotificationHelper;
import zensato.com.util.Preferences;
import zensato.com.util.SendCompressionData;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.OcsVpnApi;
import zensato.com.widget.ShortcutProvider;

/**
 * class receiver result when connect into or disconnect with VPN server
 */
public class InitConnection extends BroadcastReceiver implements RequestManager.RequestListener {
	protected BaseRequestManager mRequestManager;
	private static final String TAG = InitConnection.class.getSimpleName();
	private BandwidthHelper bandwidthHelper;
	private Context mContext;
	private Preferences mPreferences;
	private VpnPreferences mVpnPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every field is rebuilt on each broadcast, so the request callbacks below use the
		// instances from the most recent onReceive.
		mContext = context;
		mPreferences = new Preferences(context);
		mVpnPreferences = new VpnPreferences(context);
		bandwidthHelper = new BandwidthHelper(context, mVpnPreferences.getAccountNumber());
		mRequestManager = BaseRequestManager.from(mContext, 0);

		Logger.d(TAG, "onReceive");
		String profileName = intent.getStringExtra("profile_name");
		// Broadcasts with a missing profile name, or one that differs from Util.VPN_NAME, ignoring
		// case, are dropped before any state changes.
		if(profileName == null||!profileName.equalsIgnoreCase(Util.VPN_NAME))
			return;

		VpnState status = (VpnState) intent.getSerializableExtra("connection_state");
		if (status == null) {
			Logger.e(TAG, "onReceive", "received null connectivity state");
			return;
		}
		// A missing err extra reads as 0, which the IDLE branches treat as a normal idle rather
		// than an error.
		int error = intent.getIntExtra("err", 0);
		Logger.d(TAG, "onReceive", "profileName: " + profileName + " status: "
				+ status.toString() + " error: " + error);

		// Notify for connected
		if (status.toString().equalsIgnoreCase(VpnState.CONNECTED.toString())) {
            mVpnPreferences.setConnect(true);
            mVpnPreferences.setConnecting(false);
            // The active time stamped here is cleared to 0 in the disconnecting branch.
            mVpnPreferences.setActiveTime(System.currentTimeMillis());

            LogFile.writeLog("VPN CONNECTION'S STATUS : " + status.toString());
            LogFile.writeLog("Success connected to server");

            NotificationHelper.showNotification(context,
                    context.getString(R.string.ocs_notify),
                    context.getString(R.string.notification_connected),
                    R.drawable.icon_zensato_green);
            try {
                try {
                    // Captures since-boot counters as the session baseline: mobile tx+rx for
                    // mobile bandwidth, and total rx+tx for overall bandwidth, so 2,000 received
                    // plus 8,000 sent stores 10,000.
                    long startMobileBW = TrafficStats.getMobileTxBytes() +
                            TrafficStats.getMobileRxBytes();
                    bandwidthHelper.setStartMobileBW(startMobileBW);
                    long startTX = TrafficStats.getTotalTxBytes();
                    long startRX = TrafficStats.getTotalRxBytes();
                    bandwidthHelper.setBandwidth(startRX + startTX);
                } catch (NoClassDefFoundError e) {
                    // Without TrafficStats, both baselines become 0.
                    bandwidthHelper.setStartMobileBW(0);
                    bandwidthHelper.setBandwidth(0);
                }
                Intent serviceIntent = new Intent(context, BandwidthService.class);
                context.startService(serviceIntent);
                // The traffic usage request is keyed by account number; because this receiver is
                // the listener, the reply is handled in onRequestFinished.
                Request request = BaseRequestFactory.getTrafficUsageRequest();
                request.put("license", mVpnPreferences.getAccountNumber());
                mRequestManager.execute(request, this);
            } catch (Exception e) {
                // A failure while starting the service or sending the request is only logged; the
                // preferences and notification above are already updated.
                Log.d(TAG, e.toString());
            }
        } else if (status.toString().equalsIgnoreCase(VpnState.CONNECTING.toString())) {
            LogFile.writeLog("VPN CONNECTION'S STATUS : " + status.toString());
            mVpnPreferences.setConnect(false);
            mVpnPreferences.setConnecting(true);

            String activating = context.getString(R.string.app_name_display) + " "
                    + context.getString(R.string.activating);
            NotificationHelper.showNotification(context,
                    context.getString(R.string.ocs_notify), activating,
                    R.drawable.icon_zensato_yellow);

		} else if (status.toString().equalsIgnoreCase(VpnState.IDLE.toString()) && error != 0) {

            // Network's Status
            try {
                // getActiveNetworkInfo returns null when no network is active; the resulting
                // exception is caught and logged as UNKNOWN.
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                int netType = ni.getType();
                int netSubtype = ni.getSubtype();
                Connectivity conn = new Connectivity();
                String networkType = conn.getTypeOfNetwork(netType, netSubtype);
                LogFile.writeLog("Network status of device : " + networkType);
            } catch (Exception e) {
                LogFile.writeLog("Network status of device : UNKNOWN");
            }

            // error 109 is ignored before ICS
            if (error != 109 || OcsVpnApi.IS_ICS) {
                // On ICS, any nonzero error clears both flags. Before ICS, error 109 leaves the
                // flags untouched and shows nothing.
                mVpnPreferences.setConnecting(false);
                mVpnPreferences.setConnect(false);

                if (error != 101 && error != 103) {

                    // Errors 101 and 103 clear the flags but skip these log lines and the dialog.
                    LogFile.writeLog("VPN CONNECTION'S STATUS : ERROR CONNECTION");
                    LogFile.writeLog("Error Code : " + error);
                    LogFile.writeLog("Error Message : " + getMessageError(error, context));

                    Intent dialog = new Intent(context, DialogActivity.class);
                    dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (OcsVpnApi.IS_ICS) {
                        // The ICS branch clears the task behind the dialog. Older builds instead
                        // keep the dialog out of recents and history.
                        dialog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        dialog.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    }
                    dialog.putExtra("title", context.getString(R.string.title_error));
                    // This is the same text as the logged message; a code without a mapping gives
                    // an empty string.
                    dialog.putExtra("message", getMessageError(error, context));
                    context.startActivity(dialog);

                }
            }


        } else if (status.toString().equalsIgnoreCase(VpnState.DISCONNECTING.toString())) {
            mVpnPreferences.setConnecting(false);
            mVpnPreferences.setConnect(false);

            // Resets the active time set when connected.
            mVpnPreferences.setActiveTime(0);

            LogFile.writeLog("VPN CONNECTION'S STATUS : " + status.toString());
            LogFile.writeLog("Disconnect with vpn server");

            NotificationHelper.showNotification(context,
                    context.getString(R.string.ocs_notify),
                    context.getString(R.string.notification_not_running),
                    R.drawable.icon_zensato_red);

            // Saves the session's mobile bandwidth to the first matching account row. An empty
            // list or database failure is logged, and the database is closed in finally.
            DatabaseManagement databaseData = new DatabaseManagement(context);
            try {
                databaseData.open();
                ArrayList<Account> list = databaseData.getAll(
                        mVpnPreferences.getEmail(),
                        mVpnPreferences.getAccountNumber());

                databaseData.updateMobileBw(list.get(0).id,
                        bandwidthHelper.getMobileBandwidth());
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            } finally {
                databaseData.close();
            }

            try {
                Intent serviceIntent = new Intent(context, BandwidthService.class);
                context.stopService(serviceIntent);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        } else if (status.toString().equalsIgnoreCase(VpnState.IDLE.toString())) {
            // An idle state with error 0 only clears the flags; it shows no notification or
            // dialog.
            mVpnPreferences.setConnecting(false);
            mVpnPreferences.setConnect(false);
        }

        // Runs for every accepted state, including states that match none of the branches above.
        ShortcutProvider.updateAllWidgets(context);

        if(mVpnPreferences.getCertIsInstall() || OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "onReceive", "install cert or ICS");
        } else {
            Logger.d(TAG, "onReceive", "no install cert");
        }

        // When power is off, the notification is cancelled, including one just shown above.
        if(!mVpnPreferences.isPowerOn()) {
            NotificationHelper.cancel(context);
        }

    }

	/**
	 * Sends a set-parental-control request with flag false and the given password.
	 * onRequestFinished acts only on type 9, so its result is not processed.
	 */
	private void disableParentalControl(String password) {
		Logger.d(TAG, "disableParentalControl");
		Request request = BaseRequestFactory.getSetParentalControlRequest();
		request.put("license", mVpnPreferences.getAccountNumber());
		request.put("flag", String.valueOf(false));
		request.put("password", password);
		mRequestManager.execute(request, this);
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		int request_type = request.getRequestType();
		// 9: traffic usage request
		if (request_type == 9) {
			// Bundle.getBoolean returns false for a missing key, so the stored bandwidths are then
			// left unchanged.
			boolean status = resultData.getBoolean("type");
			if (status) {
				String totalBw = resultData.getString("total_usage");
				String remainBw = resultData.getString("remaining_bandwidth");
				// Long.parseLong throws on a null or non-numeric value, and nothing here catches
				// it.
				bandwidthHelper.setOcsBandwidth(Long.parseLong(totalBw));
				bandwidthHelper.setRemainBandwidth(Long.parseLong(remainBw));
			}
			// The compression report depends only on the preference, not on whether the usage
			// request succeeded, and runs on its own thread so the callback returns without
			// waiting.
			if (mPreferences.getDataCompress()) {
				Thread thread = new Thread() {
					public void run() {
						// The local address is fetched twice: once for sending and again for the
						// log line.
						String ipAddress = SendCompressionData
								.getLocalIpAddress();
						Log.d(TAG,
								"Local Ip Address : "
										+ SendCompressionData
												.getLocalIpAddress());
						SendCompressionData.send(
								mVpnPreferences.getAccountNumber(), ipAddress,
								"on");
					}
				};
				thread.start();
			}
		}
	}

	/**
	 * Request errors are ignored, so the bandwidth values stored earlier stay as they were.
	 */
	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
	}

	@Override
	public void onRequestDataError(Request request) {
	}

	/**
	 * Maps a VPN error code to a localized message for the dialog and log; codes without a case
	 * return an empty string.
	 */
	public static String getMessageError(int error_id, Context context) {
		String result = "";
		switch (error_id) {
		case 101:
			result = context.getString(R.string.mes_error_101);
			break;
        case 102:
            result = context.getString(R.string.mes_error_102);
            break;
        case 103:
            result = context.getString(R.string.mes_error_103);
            break;
        case 42:
            result = context.getString(R.string.mes_error_42);
            break;
        case 48:
            result = context.getString(R.string.mes_error_48);
            break;
        case 5:
            result = context.getString(R.string.mes_error_5);
            break;
        case 7:
            result = context.getString(R.string.mes_error_7);
            break;
        default:
            break;
		}
		return result;
	}
}
