/*
 * Runs the login screen. It checks the typed email and account number, then runs a chain of three
 * requests: login, statistics and traffic usage. Each request starts only after the previous one
 * reports success. Results go into preferences, a BandwidthHelper and a local account database,
 * and checkAccountStatus then decides whether to open MainActivity. mRequestList holds the
 * requests this screen owns: the callbacks act only on listed requests, and onResume re-attaches
 * to them or replays them. While the chain runs, the login button is disabled and the progress
 * dialog is shown, and the failure paths that show a dialog re-enable the button and dismiss the
 * progress dialog.
 */
package zensato.com.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velritro.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.Calendar;
import java.util.Date;

import zensato.com.R;
import zensato.com.bandwidth.BandwidthHelper;
import zensato.com.bandwidth.DatabaseManagement;
import zensato.com.model.Account;
import zensato.com.util.DialogControl;
import zensato.com.util.Logger;
import zensato.com.util.Utils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * mDialogControl holds the most recently built message dialog. Its button handlers dismiss
     * through this field, so a click closes whichever dialog the field refers to at that moment,
     * not necessarily the one that owns the button.
     */
    private EditText mEditTextEmailAddress, mEditTextOCSAccountNumber;
    private DialogControl mDialogControl;
    /**
     * Set only in checkAccountStatus, for the account number stored at that time.
     */
    private BandwidthHelper mBandwidthHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.btnClear).setOnClickListener(this);

        mEditTextEmailAddress = (EditText) findViewById(R.id.etEmailAddress);
        mEditTextOCSAccountNumber = (EditText) findViewById(R.id.etOCSAccountNumber);

        // Any dismissal of the progress dialog re-enables the login button, so the button cannot
        // stay disabled once the spinner is gone.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                findViewById(R.id.btnLogin).setEnabled(true);
            }
        });
        loadCountries(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus goes to the Clear button, so neither text field holds focus when the screen comes
        // back.
        findViewById(R.id.btnClear).setFocusableInTouchMode(true);
        findViewById(R.id.btnClear).requestFocus();
        CheckBox cbRemember = (CheckBox) findViewById(R.id.cbRemember);
        // With the remember flag set, both fields are refilled from the stored VPN preferences;
        // otherwise both are emptied, though the stored values stay.
        if (mPreferences.getRememberLoginData()) {
            cbRemember.setChecked(true);
            mEditTextEmailAddress.setText(mVpnPreferences.getEmail());
            mEditTextOCSAccountNumber.setText(mVpnPreferences.getAccountNumber());
        } else {
            cbRemember.setChecked(false);
            mEditTextEmailAddress.setText("");
            mEditTextOCSAccountNumber.setText("");
        }
        // When neither value has ever been stored (both null), the box starts checked, overriding
        // the unchecked state set just above.
        if (mVpnPreferences.getEmail() == null
                && mVpnPreferences.getAccountNumber() == null) {
            cbRemember.setChecked(true);
        }
        // A login flag set by checkAccountStatus means the user already passed every check, so
        // this screen hands over to MainActivity straight away.
        if (mVpnPreferences.isLogin()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        // Enabled here; the loop below disables it again if a request of the login chain is still
        // running.
        findViewById(R.id.btnLogin).setEnabled(true);
        // Re-attach to login requests still running; deliver cached results for the rest
        for (int i = 0; i < mRequestList.size(); i++) {
            Request request = mRequestList.get(i);
            // Types 0, 3 and 9 are the three chain steps, as the log labels in onRequestFinished
            // show. Any other listed type takes the else branch even while in progress.
            if (mRequestManager.isRequestInProgress(request)
                    && (
                    request.getRequestType() == 0
                            || request.getRequestType() == 3
                            || request.getRequestType() == 9
            )
               ) {
                mRequestManager.addRequestListener(this, request);
                findViewById(R.id.btnLogin).setEnabled(false);
                mProgressDialog.show();
            } else {
                // The cached result is replayed while the request is still listed, since
                // onRequestFinished acts only on listed requests.
                mRequestManager.callListenerWithCachedData(this, request);
                mRequestList.remove(request);
                // Removing shifts later entries down by one, so the index steps back to revisit
                // the same slot. With [A, B], removing A at i = 0 moves B to index 0, and i--
                // followed by i++ checks index 0 again.
                i--;
            }
        }
    }

    /**
     * Runs three checks in order, and the first that fails shows its dialog and stops: expiry
     * date, then remaining bandwidth, then account status. Only when all pass is the user logged
     * in.
     */
    private void checkAccountStatus() {
        mBandwidthHelper = new BandwidthHelper(LoginActivity.this, mVpnPreferences.getAccountNumber());
        long expirationDate = 0;
        try {
            // Date.parse gives milliseconds since the epoch. If it throws, expirationDate stays 0,
            // which is earlier than any current time, so the expired dialog is shown.
            expirationDate = Date.parse(mPreferences.getExpirationDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Expired account: the dialog offers renewal through buyNow, or cancel.
        if (expirationDate < currentTime) {
            findViewById(R.id.btnLogin).setEnabled(true);
            mProgressDialog.dismiss();
            final DialogControl dialogControl = new DialogControl(LoginActivity.this);
            dialogControl.setFirstButton(getString(R.string.btn_statistic_renew_now), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyNow();
                    dialogControl.dismiss();
                }
            });
            dialogControl.setSecondButton(getString(R.string.btn_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogControl.dismiss();
                }
            });
            dialogControl.setTitle(getString(R.string.notify_login_fail_title));
            dialogControl.setMessageDisplay(getString(R.string.notif_paid_not_active));
            dialogControl.show();
        } else if (mBandwidthHelper.getRemainBandwidth() < 950000.0) {
            findViewById(R.id.btnLogin).setEnabled(true);
            mProgressDialog.dismiss();
            final DialogControl dialogControl = new DialogControl(LoginActivity.this);
            dialogControl.setFirstButton(getString(R.string.btn_statistic_upgrade_now), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyNow();
                    dialogControl.dismiss();
                }
            });
            dialogControl.setSecondButton(getString(R.string.btn_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogControl.dismiss();
                }
            });
            dialogControl.setTitle(getString(R.string.notify_login_fail_title));
            dialogControl.setMessageDisplay(getString(R.string.notif_paid_active_bw_reach));
            dialogControl.show();
        } else if (!mPreferences.getAccountStatus().equalsIgnoreCase("Active")) {
            findViewById(R.id.btnLogin).setEnabled(true);
            mProgressDialog.dismiss();
            final DialogControl dialogControl = new DialogControl(LoginActivity.this);
            dialogControl.setSecondButton(getString(R.string.btn_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogControl.dismiss();
                }
            });
            dialogControl.setTitle(getString(R.string.notify_login_fail_title));
            dialogControl.setMessageDisplay(getString(R.string.notif_paid_account_not_active));
            dialogControl.show();
        } else {
            // The login flag set here is what onResume checks to skip this screen next time.
            mVpnPreferences.setLogin(true);
            startActivity(new Intent(this, MainActivity.class));

            finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                // Hides the soft keyboard for both fields, since either one may hold it, before
                // validation dialogs or the progress dialog appear.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditTextEmailAddress.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mEditTextOCSAccountNumber.getWindowToken(), 0);
                login();
                break;
            case R.id.btnClear:
                // Clears only the text fields; the values stored in preferences stay as they are.
                mEditTextEmailAddress.setText("");
                mEditTextOCSAccountNumber.setText("");
                break;

            default:
                break;
        }

    }

    /**
     * Validates in a fixed order: empty email, then empty account number, then email format. Each
     * failure shows a dialog and sends nothing. The account number is checked only for being
     * non-empty.
     */
    private void login() {
        Logger.d(TAG, "login");
        String email = mEditTextEmailAddress.getText().toString();
        String accountNumber = mEditTextOCSAccountNumber.getText().toString();
        Logger.d(TAG, "login", "email: " + email);
        // Only the length of the account number is logged, not its value.
        Logger.d(TAG, "login", "accountNumber length: " + accountNumber.length());
        Logger.d(TAG, "login", "validate: " + Utils.isValidEmailAddress(email));
        if (email.length() == 0) {
            mDialogControl = new DialogControl(this);
            mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
            mDialogControl.setFirstButton(getString(R.string.btn_back), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialogControl.dismiss();
                }
            });
            mDialogControl.setMessageDisplay(Utils.getMessage(Utils.STR_EMAIL_IS_REQUIRED_PARAMETER, LoginActivity.this));
            try {
                mDialogControl.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (accountNumber.length() == 0) {
            mDialogControl = new DialogControl(this);
            mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
            mDialogControl.setFirstButton(getString(R.string.btn_back), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialogControl.dismiss();
                }
            });
            mDialogControl.setMessageDisplay(Utils.getMessage(Utils.STR_LICENSE_IS_REQUIRED_PARAMETER, LoginActivity.this));
            try {
                mDialogControl.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Utils.isValidEmailAddress(email)) {
                // Both values are stored before the request is built, and the request reads them
                // back from preferences. The later chain steps and onResume also read from
                // preferences, so this storing must come first.
                mVpnPreferences.setEmail(email);
                mVpnPreferences.setAccountNumber(accountNumber);
                Request requestLogin = BaseRequestFactory.getLoginRequest();
                requestLogin.put("email", mVpnPreferences.getEmail());
                requestLogin.put("license", mVpnPreferences.getAccountNumber());
                mRequestManager.execute(requestLogin, this);
                // Listing the request is what makes onRequestFinished and the error callbacks act
                // on it; unlisted results are ignored.
                mRequestList.add(requestLogin);
                // Disabled to block a second login while the chain runs. The progress dialog's
                // dismiss listener enables it again.
                findViewById(R.id.btnLogin).setEnabled(false);
                mProgressDialog.show();
                CheckBox cbRemember = (CheckBox) findViewById(R.id.cbRemember);
                // The remember flag follows the box.
                mPreferences.setRememberLoginData(cbRemember.isChecked());
            } else {

                mDialogControl = new DialogControl(this);
                mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
                mDialogControl.setFirstButton(getString(R.string.btn_back), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialogControl.dismiss();
                    }
                });
                mDialogControl.setMessageDisplay(getString(R.string.msg_type_verify_email));
                try {
                    mDialogControl.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ignores any request not in mRequestList. The boolean "type" in the result is read as the
     * success flag for every case.
     */
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        if (mRequestList.contains(request)) {
            boolean result = resultData.getBoolean("type");
            switch (request.getRequestType()) {
                case 0:
                    Logger.d(TAG, "onRequestFinished", "REQUEST_TYPE_LOGIN");
                    // The login request leaves the list before the statistics request is added.
                    mRequestList.remove(request);
                    if (result) {
                        // On success, the next step fetches statistics for the same stored account
                        // number.
                        Request getStatisticRequest = BaseRequestFactory.getStatisticRequest();
                        getStatisticRequest.put("license", mVpnPreferences.getAccountNumber());
                        mRequestManager.execute(getStatisticRequest, this);
                        mRequestList.add(getStatisticRequest);
                    } else {
                        findViewById(R.id.btnLogin).setEnabled(true);
                        mProgressDialog.dismiss();
                        mDialogControl = new DialogControl(this);
                        mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
                        mDialogControl.setFirstButton(getString(R.string.btn_back), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialogControl.dismiss();
                            }
                        });
                        // The server message goes through Utils.getMessage to produce the
                        // displayed text.
                        String message = resultData.getString("message");
                        mDialogControl.setMessageDisplay(Utils.getMessage(message, this));

                        try {
                            mDialogControl.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;

                // The statistics result is copied field by field into preferences;
                // checkAccountStatus later reads the expiration date and account status from
                // there.
                case 3:
                    Logger.d(TAG, "onRequestFinished", "REQUEST_TYPE_GET_STATISTIC");
                    if (resultData.getBoolean("type")) {
                        String accountStatus = resultData.getString("account_status");
                        String activationDate = resultData.getString("activation_date");
                        String expirationDate = resultData.getString("expiration_date");
                        String bandwidthResetDate = resultData.getString("bandwidth_reset_date");
                        String firstName = resultData.getString("personal_firstname");
                        String lastName = resultData.getString("personal_lastname");
                        String phoneNumber = resultData.getString("personal_phonenumber");
                        String isTrial = resultData.getString("is_trial");
                        String antiphishingAttacks = resultData.getString("antiphishing_attacks");
                        boolean parentalControl = resultData.getBoolean("parental_control");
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
                        // Parental control turned on forces the protection mode to non-manual.
                        // When it is off, the stored mode is left as it was.
                        if (parentalControl) {
                            mPreferences.setProtectionModeIsManual(false);
                        }
                        // Third step: traffic usage for the same account number.
                        Request trafficUsageRequest = BaseRequestFactory.getTrafficUsageRequest();
                        trafficUsageRequest.put("license", mVpnPreferences.getAccountNumber());
                        mRequestManager.execute(trafficUsageRequest, this);
                        mRequestList.add(trafficUsageRequest);
                    } else {
                        findViewById(R.id.btnLogin).setEnabled(true);
                        mProgressDialog.dismiss();
                        mDialogControl = new DialogControl(this);
                        mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
                        mDialogControl.setFirstButton(getString(R.string.btn_back), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialogControl.dismiss();
                            }
                        });
                        String message = resultData.getString("message");
                        mDialogControl.setMessageDisplay(Utils.getMessage(message, this));
                        try {
                            mDialogControl.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case 9:
                    Logger.d(TAG, "onRequestFinished", "REQUEST_TYPE_TRAFFIC_USAGE");
                    result = resultData.getBoolean("type");
                    Logger.d(TAG, "onRequestFinished", "result?: " + result);
                    if (result) {
                        // Both values arrive as strings and are parsed as long below.
                        String totalUsage = resultData.getString("total_usage");
                        String remainBandwidth = resultData.getString("remaining_bandwidth");
                        BandwidthHelper bandwidthHelper = new BandwidthHelper(this, mVpnPreferences.getAccountNumber());
                        bandwidthHelper.setOcsBandwidth(Long.parseLong(totalUsage));
                        bandwidthHelper.setRemainBandwidth(Long.parseLong(remainBandwidth));
                        // Both the before-login and the start counters take the current mobile
                        // total: transmitted plus received bytes counted by TrafficStats.
                        bandwidthHelper.setBeforeLoginMobileBW((TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes()));
                        bandwidthHelper.setStartMobileBW(TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes());
                        // The local database decides whether this email and account pair has been
                        // seen before on this device.
                        DatabaseManagement databaseManagement = new DatabaseManagement(getBaseContext());
                        databaseManagement.open();
                        // First login for this account: create its record and reset counters
                        if (databaseManagement.getAll(mVpnPreferences.getEmail(), mVpnPreferences.getAccountNumber()).size() == 0) {
                            Account account = new Account();
                            account.email = mVpnPreferences.getEmail();
                            account.ocsNumber = mVpnPreferences.getAccountNumber();
                            Calendar calendar = Calendar.getInstance();
                            // The billing date is the day of the month of the first login. Logging
                            // in first on the 17th stores 17, both in the record and in
                            // preferences keyed by account number.
                            account.billingDate = calendar.get(Calendar.DAY_OF_MONTH);
                            account.timeSetBillingDate = calendar.getTimeInMillis();
                            mPreferences.setBillingDate("" + account.billingDate, mVpnPreferences.getAccountNumber());
                            // These counters are zeroed only for a new account; an account already
                            // in the database keeps its counters.
                            bandwidthHelper.setMobileBandwidth(0);
                            bandwidthHelper.setMobileBandwidthSaved(0);
                            bandwidthHelper.setTotalMobileBandwidth(0);
                            bandwidthHelper.setUsageBandwidth(0);
                            bandwidthHelper.setUsageConnectVPNBandwidth(0);
                            databaseManagement.insert(account);
                        }
                        // Closed before checkAccountStatus, which does not use the database.
                        databaseManagement.close();
                        // Last step of the chain: the checks decide between a failure dialog and
                        // MainActivity.
                        checkAccountStatus();
                    } else {
                        findViewById(R.id.btnLogin).setEnabled(true);
                        mProgressDialog.dismiss();
                        mDialogControl = new DialogControl(this);
                        mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
                        mDialogControl.setFirstButton(getString(R.string.btn_back), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialogControl.dismiss();
                            }
                        });
                        String message = resultData.getString("message");
                        mDialogControl.setMessageDisplay(Utils.getMessage(message, this));

                        try {
                            mDialogControl.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case 5:
                    // The progress dialog is dismissed whatever the outcome. On success, the link
                    // from the result is opened through an ACTION_VIEW intent.
                    mProgressDialog.dismiss();
                    if (resultData.getBoolean("type")) {
                        String link = resultData.getString("data_usage_get_auto_login_link");
                        Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
                        startActivity(intent);
                    }
                    break;
                default:
                    // Other listed request types are left to the base class.
                    super.onRequestFinished(request, resultData);
                    break;
            }
        }
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // Enabled even for requests this screen does not own.
        findViewById(R.id.btnLogin).setEnabled(true);
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);
            findViewById(R.id.btnLogin).setEnabled(true);
            mProgressDialog.dismiss();
            Logger.d(TAG, "onRequestConnectionError", "statusCode: " + statusCode);
            mDialogControl = new DialogControl(this);
            mDialogControl.setTitle(getString(R.string.title_error));
            mDialogControl.setFirstButton(getString(R.string.btn_try_again), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Try again calls login(), which reads the current field contents and restarts
                    // from the first request, whichever step failed.
                    login();
                    mDialogControl.dismiss();
                }
            });
            mDialogControl.setSecondButton(getString(R.string.btn_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialogControl.dismiss();
                }
            });
            mDialogControl.setMessageDisplay(getString(R.string.connect_problem));
            try {
                mDialogControl.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestDataError(Request request) {
        findViewById(R.id.btnLogin).setEnabled(true);
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);
            findViewById(R.id.btnLogin).setEnabled(true);
            mProgressDialog.dismiss();
            Logger.d(TAG, "onRequestDataError");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

}
