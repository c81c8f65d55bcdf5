/*
 * Shows the signed-in account's profile and VPN data usage. onCreate wires three buttons and sends
 * a statistic request. Its reply arrives in onRequestFinished, which stores the account fields in
 * preferences and calls updateInfo to fill the views from those preferences and the
 * BandwidthHelper counters. Each of the three buttons sends an auto-login link request, and its
 * reply opens a browser. Requests are tracked in mRequestList so the callbacks ignore requests
 * this activity did not send, and so onResume can reattach to or replay them while the progress
 * dialog stays up.
 */
package zensato.com.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velritro.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.Calendar;
import java.util.Date;

import zensato.com.R;
import zensato.com.bandwidth.BandwidthHelper;
import zensato.com.util.DialogControl;
import zensato.com.util.Logger;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = ProfileActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		
		findViewById(R.id.btnRenewNow).setOnClickListener(this);
		findViewById(R.id.btnUpgradeNow).setOnClickListener(this);
		findViewById(R.id.btnManageMyAccount).setOnClickListener(this);
		
		// Sent on every creation, including recreation, so the figures come fresh from the server
		// each time the activity is built. The manage button stays disabled until updateInfo runs.
		getStatistic();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Replays requests tracked before the pause. Ones still running get this listener back and
		// keep the progress dialog up. Finished ones get their cached result delivered while still
		// tracked, then are dropped.
		for (int i = 0; i < mRequestList.size(); i++) {
			Request request = mRequestList.get(i);
			
			if (mRequestManager.isRequestInProgress(request)) {
				mRequestManager.addRequestListener(this, request);
				findViewById(R.id.btnManageMyAccount).setEnabled(false);
				mProgressDialog.show();
			} else {
				mRequestManager.callListenerWithCachedData(this, request);

				mRequestList.remove(request);
				// Steps back after the removal so the element that shifted into slot i is not
				// skipped.
				i--;
			}
		}
	}
	
	private void updateInfo() {
		long date = 0;

		try {
			// Date.parse reads the stored expiration text. If it throws, date stays 0, which is
			// before any current time, so the check below logs the user out.
			date = Date.parse(mPreferences.getExpirationDate());
		} catch (Exception e) {
			e.printStackTrace();
		}

		BandwidthHelper bandwidthHelper = new BandwidthHelper(this, mVpnPreferences.getAccountNumber());
		long current = Calendar.getInstance().getTimeInMillis();

		// Logs out when the expiration has passed, the remain_bandwidth counter is below 950000,
		// or the status is anything other than Active (case ignored). The method then carries on
		// and still fills the views.
		if ((date < current) || (bandwidthHelper.getRemainBandwidth() < 950000) || !mPreferences.getAccountStatus().equalsIgnoreCase("Active")) {
			logOut();
		}
		
		// Re-enables the button that getStatistic and onResume disable while a request runs.
		findViewById(R.id.btnManageMyAccount).setEnabled(true);
		
		((TextView) findViewById(R.id.tvAccountNumber)).setText(mVpnPreferences.getAccountNumber());
		((TextView) findViewById(R.id.tvAccountStatus)).setText(mPreferences.getAccountStatus());
		((TextView) findViewById(R.id.tvActiveDate)).setText(mPreferences.getActivationDate());
		((TextView) findViewById(R.id.tvExpirationDate)).setText(mPreferences.getExpirationDate());
		
		((TextView) findViewById(R.id.tvOsName)).setText("Android " + Build.VERSION.RELEASE);
		((TextView) findViewById(R.id.tvDeviceName)).setText(Build.MODEL);
		
		long mobileBw = bandwidthHelper.getUsageConnectVPNBandwidth();
		long wifiBw = bandwidthHelper.getWifiConnectVPNBandwidth();
		// The consumed total is the sum of the mobile and wifi VPN counters. For example,
		// 40,000,000 mobile plus 2,000,000,000 wifi gives 2,040,000,000, shown as "  2.04 Gb".
		long bandwidth = wifiBw + mobileBw;
		
		String ocsBandwith = countBW(bandwidth);
		String mobileBwStr = countBW(mobileBw);
		String wifiBwStr = countBW(wifiBw);
		
		((TextView) findViewById(R.id.tvBwdConsumed)).setText(ocsBandwith);
		((TextView) findViewById(R.id.tv3gConsumed)).setText(mobileBwStr);
		((TextView) findViewById(R.id.tvWifiConsumed)).setText(wifiBwStr);
		
		((TextView) findViewById(R.id.tvBwdResetDate)).setText(mPreferences.getBandWidthResetDate());
		((TextView) findViewById(R.id.tvUserName)).setText(mPreferences.getFirstName() + "\n" + mPreferences.getLastName());
		((TextView) findViewById(R.id.tvUserEmail)).setText(mVpnPreferences.getEmail());
		((TextView) findViewById(R.id.tvUserMobile)).setText(mPreferences.getPhoneNumber());
		
		String antiphishing = getString(R.string.tv_statistic_antiphishing_content);
		// Drops the last character of the resource text before the attack count is appended in
		// red.
		antiphishing = antiphishing.substring(0, antiphishing.length() - 1);
		
		String antiphishingAttacks = mPreferences.getAntiphishingAttacks();
		
		((TextView) findViewById(R.id.tvAntiphishing)).setText(Html.fromHtml(
		    		  "<font color=\"white\">" + antiphishing + "</font>"
		    		+ "<font color=\"red\"> " + antiphishingAttacks + "</font>"));
	}

	@Override
	public void onClick(View v) {
		// All three buttons lead to the same auto-login link request.
		switch (v.getId()) {
			case R.id.btnRenewNow:
			case R.id.btnUpgradeNow:
			case R.id.btnManageMyAccount:
				goToSite();
				break;
		}
	}
	
	private void getStatistic() {
		Logger.d(TAG, "getStatistic");

		Request request = BaseRequestFactory.getStatisticRequest();
		request.put("license", mVpnPreferences.getAccountNumber());
		
		mRequestManager.execute(request, this);
		// Tracking the request lets onResume reattach after a pause and lets the callbacks tell
		// its replies from others.
		mRequestList.add(request);
		
		mProgressDialog.show();
		findViewById(R.id.btnManageMyAccount).setEnabled(false);
	}
	
	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		// Callbacks for requests this activity did not track, or has already handled, are ignored.
		if (mRequestList.contains(request)) {

			switch (request.getRequestType()) {
			case 1:
				// Type 1 is passed to BaseActivity unchanged; this class neither removes it from
				// the list nor dismisses the dialog.
				super.onRequestFinished(request, resultData);
				break;
			default:
				mRequestList.remove(request);
				mProgressDialog.dismiss();

				Logger.d(TAG, "onRequestFinished");
				// The boolean "type" entry is the success flag. When it is false, nothing is
				// stored or opened and no message is shown.
				boolean result = resultData
						.getBoolean("type");

				if (result) {
					switch (request.getRequestType()) {
					case 3:
						String accountNumber = resultData
								.getString("account_number");
						String accountStatus = resultData
								.getString("account_status");
						String activationDate = resultData
								.getString("activation_date");
						String expirationDate = resultData
								.getString("expiration_date");
						String bandwidthResetDate = resultData
								.getString("bandwidth_reset_date");
						String firstName = resultData
								.getString("personal_firstname");
						String lastName = resultData
								.getString("personal_lastname");
						String phoneNumber = resultData
								.getString("personal_phonenumber");
						String isTrial = resultData
								.getString("is_trial");
						String antiphishingAttacks = resultData
								.getString("antiphishing_attacks");
						boolean parentalControl = resultData
								.getBoolean("parental_control");

						
						// The account number goes to mVpnPreferences and the rest to mPreferences.
						// updateInfo reads them back from there rather than from resultData.
						mVpnPreferences.setAccountNumber(accountNumber);
						mPreferences.setAccountStatus(accountStatus);
						mPreferences.setActivationDate(activationDate);
						mPreferences.setExpirationDate(expirationDate);
						mPreferences.setBandwidthResetDate(bandwidthResetDate);
						mPreferences.setFirstName(firstName);
						mPreferences.setLastName(lastName);
						mPreferences.setPhoneNumber(phoneNumber);
						mPreferences.setIsTrial(isTrial);
						mPreferences.setAntiphishingAttacks(antiphishingAttacks);
						mPreferences.setParentalControl(parentalControl);
						
						updateInfo();
						
						break;
					case 5:
						String link = resultData.getString("data_usage_get_auto_login_link");
						// Opens the returned link with ACTION_VIEW so the system picks a handler
						// such as a browser.
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link));
						startActivity(intent);
						break;
					default:
						break;
					}
				}
				break;
			}
		}
	};
	
	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		if (mRequestList.contains(request)) {
			mRequestList.remove(request);
			mProgressDialog.dismiss();

			Logger.d(TAG, "onRequestConnectionError", "statusCode: " + statusCode);

			// Connection failures use the shared error dialog from BaseActivity, while data errors
			// below build their own dialog.
			showErrorDialog();
		}
	};

	@Override
	public void onRequestDataError(Request request) {
		if (mRequestList.contains(request)) {
			mRequestList.remove(request);
			mProgressDialog.dismiss();

			Logger.d(TAG, "onRequestDataError");

			// A single-button dialog that only closes itself; the request is not resent.
			final DialogControl errorDialog = new DialogControl(this);
			errorDialog.setFirstButton(getString(R.string.dialoghint_btn_close),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							errorDialog.dismiss();
						}
					});
			errorDialog.setTitle(getString(R.string.title_error));
			errorDialog.setMessageDisplay(getString(R.string.btn_try_again));
			errorDialog.show();
		}
	}

	/**
	 * Formats a byte count in decimal units with two places: megabytes below 1,000,000,000 and
	 * gigabytes from there up. Leading spaces pad values under 10 and under 100 so the figures
	 * roughly line up. For example, 5,000,000 gives "     5.00 Mb" and 250,000,000 gives "250.00
	 * Mb". Negative counts take the last branch and print a negative Mb value. String.format uses
	 * the default locale, so the decimal mark may be a comma.
	 */
	private String countBW(long bandwidth) {
		String displayBW = "";
		
		if(bandwidth >= 1000000000){
			// We have 1Gb
			long tmpBw = (long) ((double) bandwidth / (double) 1000000000);
			if (tmpBw < 10) {
				displayBW = String.format("  %.2f Gb", bandwidth / (double) 1000000000);
			} else if (tmpBw >= 10 && tmpBw < 100) {
				displayBW = String.format("   %.2f Gb", bandwidth / (double) 1000000000);
			} else {
				displayBW = String.format("%.2f Gb", bandwidth / (double) 1000000000);
			}
		} else if(bandwidth >= 0) {
			// We have Max 1Gb
			long tmpBw = (long) ((double) bandwidth / (double) 1000000);
			if (tmpBw < 10) {
				displayBW = String.format("     %.2f Mb", bandwidth / (double) 1000000);
			} else if (tmpBw >= 10 && tmpBw < 100) {
				displayBW = String.format("   %.2f Mb", bandwidth / (double) 1000000);
			} else {
				displayBW = String.format("%.2f Mb", bandwidth / (double) 1000000);
			}
		} else {
			long tmpBw = (long) ((double) bandwidth / (double) 1000000);
			if (tmpBw < 10) {
				displayBW = String.format("     %.2f Mb", bandwidth / (double) 1000000);
			} else if (tmpBw >= 10 && tmpBw < 100) {
				displayBW = String.format("   %.2f Mb", bandwidth / (double) 1000000);
			} else {
				displayBW = String.format("%.2f Mb", bandwidth / (double) 1000000);
			}
		}
		
		return displayBW;
	}
	
	/**
	 * Shows the progress dialog but, unlike getStatistic, leaves the manage button enabled.
	 */
	private void goToSite() {

		Logger.d(TAG, "goToSite");

		Request request = BaseRequestFactory.getGetAutoLoginLinkRequest();
		request.put("license", mVpnPreferences.getAccountNumber());

		mRequestManager.execute(request, this);
		mRequestList.add(request);
		mProgressDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// Selecting the profile entry while already on this screen is consumed with no effect.
		switch (item.getItemId()) {
		case MENU_PROFILE:
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
