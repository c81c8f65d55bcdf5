/*
 * Implements the settings screen where the user picks a VPN country, the protection mode (always
 * on, or manual with three automation checkboxes), a cellular data limit with its unit, a billing
 * day and parental control. onCreate wires the views, starts the country load and a statistic
 * request. onLoadFinished turns the country cursor into mCountriesList and the parallel
 * mCountriesNameList, then calls loadAllSettingPreferences to fill every view from stored
 * preferences. saveSettings writes the views back and either leaves for LoginActivity or first
 * sends an enable-parental-control request. Request callbacks act only on requests still listed in
 * mRequestList, and onResume re-attaches or replays them after the activity was paused.
 */
package zensato.com.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.vpn.VpnState;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velritro.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.peltatro.model.VPNServer;
import com.peltatro.provider.PoCContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zensato.com.R;
import zensato.com.util.DialogControl;
import zensato.com.util.Logger;
import zensato.com.util.NotificationHelper;
import zensato.com.util.VpnPreferences;

/**
 * Besides click and spinner callbacks, it takes the two notification actions (goToSite,
 * sendWarning) and the data-request and loader callbacks inherited from BaseActivity.
 */
public class SettingActivity extends BaseActivity implements OnClickListener,
        OnItemSelectedListener, NotificationHelper.NotificationActionListener {

    private static final String TAG = SettingActivity.class.getSimpleName();

    private Spinner mSpinnerCellularDataLimit;
    private EditText mEditTextDataLimit;
    private EditText mEditTextSetDate;
    private String mPass;
    private Spinner mSpinnerProtectionMode;
    private Spinner mSpinnerCountry;
    /**
     * Unit labels for the data-limit spinner, in the order megabytes then gigabytes;
     * loadAllSettingPreferences looks up the unit to select by its label in this list.
     */
    private List<String> mValuesCellularDataLimit;

    /**
     * Set only by a touch on the country spinner, so onItemSelected can tell a user's pick from
     * the setSelection calls made while loading; it is cleared after each handled country
     * selection.
     */
    private boolean loadDone;

    /**
     * Registered for "vpn.connectivity" in onResume; it only reacts to the connected state, by
     * refreshing the parental-control checkbox from preferences.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.d(TAG, "onReceive");
                String prof_name = intent.getStringExtra("profile_name");
                VpnState state = (VpnState) intent.getSerializableExtra("connection_state");
                // A broadcast without a state is logged and ignored; the other extras are only
                // used for logging.
                if (state == null) {
                    Logger.e(TAG, "onReceive", "received null connectivity state");
                    return;
                }
                int errorCode = intent.getIntExtra("err", 0);
                Logger.d(TAG, "onReceive", "profileName: " + prof_name + " status: "
                        + state.toString()
                        + " error: " + errorCode);

                // States are compared by their string names, case-insensitively.
                if (state.toString().equalsIgnoreCase(VpnState.CONNECTED.toString())) {
                    // The refresh runs half a second later through a Handler bound to the thread
                    // that delivered the broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateParentalControl();
                        }
                    }, 500);

                }

            } catch (NullPointerException e) {
                // A NullPointerException, for example from views that are no longer available, is
                // only logged.
                Log.d(TAG, "Out of screen");
            }
        }
    };
    /**
     * Set in loadAllSettingPreferences to whether the stored mode is manual, so the first
     * protection-mode selection after loading keeps the stored automation flags; any
     * protection-mode selection clears it.
     */
    private boolean mFirstInit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_activity);

        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        ((CheckBox) findViewById(R.id.cbParentalControl))
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            buttonView.setText(getString(R.string.pc_cb_enabled));
                            ((Spinner) findViewById(R.id.spnProtectionMode)).setSelection(0);
                            findViewById(R.id.spnProtectionMode).setEnabled(false);
                        } else {
                            buttonView.setText(getString(R.string.pc_cb_disabled));
                            ((Spinner) findViewById(R.id.spnProtectionMode)).setSelection(
                                    mPreferences.isProtectionModeIsManual() ? 1 : 0);
                            findViewById(R.id.spnProtectionMode).setEnabled(true);
                        }
                    }
                });

        mSpinnerCountry = ((Spinner) findViewById(R.id.spnCountry));
        mSpinnerProtectionMode = ((Spinner) findViewById(R.id.spnProtectionMode));
        mSpinnerCellularDataLimit = ((Spinner) findViewById(R.id.spnCellularDataLimit));

        mEditTextDataLimit = (EditText) findViewById(R.id.edtDataLimit);
        mEditTextSetDate = (EditText) findViewById(R.id.edtSetDate);
        // Strips leading zeros from the data limit: "007" parses to 7 and the text becomes "7",
        // while "00" parses to 0 and the field is cleared. The setText call re-enters this
        // watcher, but the new text no longer starts with "0", so it stops there. Only text
        // starting with "0" is parsed; if parsing fails, for example when the number is too large
        // for an int, the field is cleared.
        mEditTextDataLimit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String date = s.toString();
                if (date.length() == 0) {
                    return;
                }
                try {
                    if (date.startsWith("0")) {
                        int number = Integer.valueOf(date);
                        if (number == 0) {
                            mEditTextDataLimit.setText("");
                        } else {
                            mEditTextDataLimit.setText("" + number);
                        }
                    }
                } catch (Exception e) {
                    mEditTextDataLimit.setText("");
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Keeps the billing day within 0 to 31: "31" stays, "32" is cleared, and anything that
        // does not parse as an int is cleared. The empty string returns early, so clearing does
        // not loop.
        mEditTextSetDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String date = s.toString();
                if (date.length() == 0) {
                    return;
                }
                try {
                    int number = Integer.valueOf(date);
                    if (number > 31) {
                        mEditTextSetDate.setText("");
                    } 
                } catch (Exception e) {
                    mEditTextSetDate.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Position matters: index 0 is always on and index 1 is manual. The parental-control
        // listener, loadAllSettingPreferences and onItemSelected all select or test these
        // positions directly.
        List<String> mValuesProtectionMode = new ArrayList<String>();
        mValuesProtectionMode.add(getString(R.string.always_on));
        mValuesProtectionMode.add(getString(R.string.manual));

        mValuesCellularDataLimit = new ArrayList<String>();
        mValuesCellularDataLimit.add(getString(R.string.mb));
        mValuesCellularDataLimit.add(getString(R.string.Gb));

        initialSpinner(mValuesProtectionMode, mSpinnerProtectionMode, getString(R.string.select_protection_mode));

        initialSpinner(mValuesCellularDataLimit, mSpinnerCellularDataLimit,
                getString(R.string.select_cell_data_limit));

        // Only the country and protection-mode spinners report to onItemSelected; the data-limit
        // unit is read only on save.
        mSpinnerCountry.setOnItemSelectedListener(this);
        mSpinnerProtectionMode.setOnItemSelectedListener(this);

        // Returning false lets the spinner handle the touch as usual; the listener only records
        // that the user touched it.
        mSpinnerCountry.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                loadDone = true;
                return false;
            }
        });

        // The country spinner and the stored settings are filled later in onLoadFinished, not
        // here.
        loadCountries(false);

        // Keep the country spinner disabled until a country list newer than one hour is loaded
        long time = System.currentTimeMillis();
        // The spinner is turned back on in onLoadFinished.
        if (time - mPreferences.getDownloadCountriesTime() > TIME_ONE_HOUR) {
            mSpinnerCountry.setEnabled(false);
        }

        // Shows the progress dialog, which the request callbacks dismiss.
        getStatistic();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnSave:
            saveSettings();
            break;
        // Cancel goes back to LoginActivity without writing any setting.
        case R.id.btnCancel:
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * The request carries the account number as "license" and is kept in mRequestList, so the
     * callbacks below accept its result.
     */
    private void getStatistic() {
        Logger.d(TAG, "getStatistic");

        Request request = BaseRequestFactory.getStatisticRequest();
        request.put("license", mVpnPreferences.getAccountNumber());

        mRequestManager.execute(request, this);
        mRequestList.add(request);

        mProgressDialog.show();
    }

    /**
     * setChecked also fires the checkbox listener from onCreate, so this resets the
     * protection-mode spinner too: always on and locked when the stored flag is set, otherwise the
     * stored mode.
     */
    private void updateParentalControl() {
        ((CheckBox) findViewById(R.id.cbParentalControl)).setChecked(mPreferences.getParentalControl());
        if (mPreferences.getParentalControl()) {
            ((CheckBox) findViewById(R.id.cbParentalControl)).setText(getString(R.string.pc_cb_enabled));
        } else {
            ((CheckBox) findViewById(R.id.cbParentalControl)).setText(getString(R.string.pc_cb_disabled));
        }
    }

    /**
     * Hides the keyboard for both text fields, then asks the server to turn parental control on
     * (flag "true"); the outcome arrives in onRequestFinished or one of the error callbacks.
     */
    private void enablePC() {
        Logger.d(TAG, "enablePC");

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextDataLimit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mEditTextSetDate.getWindowToken(), 0);

        Request request = BaseRequestFactory.getSetParentalControlRequest();
        request.put("license", mVpnPreferences.getAccountNumber());
        request.put("flag", String.valueOf(true));

        mRequestManager.execute(request, this);
        mRequestList.add(request);

        // The dialog may already be showing, for instance while the statistic request is still
        // running.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * The selected country position indexes mCountriesList directly. This works because
     * onLoadFinished builds the spinner's name list from mCountriesList in the same order. Without
     * a selection, the country part is skipped with a log line, but the other settings are still
     * saved.
     */
    private void saveSettings() {
        if (null != mSpinnerCountry.getSelectedItem()) {
            mVpnPreferences.setIp(mCountriesList.get(mSpinnerCountry.getSelectedItemPosition()).getIp());
            mVpnPreferences.setIpWithCert(mCountriesList.get(mSpinnerCountry.getSelectedItemPosition()).getIpWithCert());
            mVpnPreferences.setCountry(mCountriesList.get(mSpinnerCountry.getSelectedItemPosition()).getCountry());
            // A VPN profile is created for the chosen server's address with certificate.
            mVpnConnectionManager.createVpnProfile(mCountriesList.get(
                    mSpinnerCountry.getSelectedItemPosition()).getIpWithCert());
        } else {
            Logger.d(TAG, getString(R.string.wait_get_country));
        }

        Spinner spnProtectionMode = (Spinner) findViewById(R.id.spnProtectionMode);
        // The mode is read by comparing the item text with the manual label, not by position.
        String protectionMode = spnProtectionMode.getSelectedItem().toString();
        mPreferences.setProtectionModeIsManual(protectionMode.equalsIgnoreCase(getString(R.string.manual)));
        // In manual mode the three checkbox states are stored as shown; always on stores all three
        // as true.
        if (mPreferences.isProtectionModeIsManual()) {
            mPreferences.setAutoAfterSleep(((CheckBox) findViewById(R.id.cbAutoAfterSleepMode))
                    .isChecked());
            mPreferences.setAutoWhenOnline(((CheckBox) findViewById(R.id.cbAutoWhenOnline))
                    .isChecked());
            mPreferences.setAutoWhenPowerOn(((CheckBox) findViewById(R.id.cbAutoWhenPowerOn))
                    .isChecked());
        } else {
            mPreferences.setAutoAfterSleep(true);
            mPreferences.setAutoWhenOnline(true);
            mPreferences.setAutoWhenPowerOn(true);
        }

        Spinner spnCellularDataLimit = (Spinner) findViewById(R.id.spnCellularDataLimit);
        String data = mEditTextDataLimit.getText().toString().trim();

        // Stored as the digits followed directly by the unit label, e.g. 500 with the megabyte
        // entry. An empty field stores "00" plus the unit, which loadAllSettingPreferences reads
        // back as "00" and the data-limit watcher then clears.
        if (!TextUtils.isEmpty(data)) {
            mPreferences.setCellularDataLimit(data
                    + spnCellularDataLimit.getSelectedItem().toString().trim());
        } else {
            mPreferences.setCellularDataLimit("00"
                    + spnCellularDataLimit.getSelectedItem().toString().trim());
        }

        // The billing day is stored as typed, together with the account number.
        mPreferences.setBillingDate(mEditTextSetDate.getText().toString().trim(),mVpnPreferences.getAccountNumber());

        // With parental control checked, leaving waits for the request result; otherwise the
        // screen goes back to LoginActivity at once.
        if (((CheckBox) findViewById(R.id.cbParentalControl)).isChecked()) {
            enablePC();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

    }

    /**
     * Each call replaces the spinner's adapter; the label is set as the spinner's prompt.
     */
    private void initialSpinner(List<String> values, Spinner spinner, String spnLabel) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setPrompt(spnLabel);
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
            long id) {
        switch (parentView.getId()) {
        case R.id.spnCountry:

            // A country pick by the user while the VPN is connected or connecting opens a hint.
            // Its close button moves the spinner back to the stored country without firing
            // animation. Fresh VpnPreferences are read here for the connection state.
            if (loadDone) {
                VpnPreferences vpnPreference = new VpnPreferences(this);
                if (vpnPreference.isConnect() || vpnPreference.isConnecting()) {
                    final DialogControl dialogHint = new DialogControl(this);
                    dialogHint.hideTitleAndIcon();
                    dialogHint.setMessageDisplay(getString(R.string.cant_change_country));
                    dialogHint.setFirstButton(getString(R.string.dialoghint_btn_close),
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    mSpinnerCountry.setSelection(
                                            mCountriesNameList.indexOf(mVpnPreferences.getCountry()),
                                            false);
                                    dialogHint.dismiss();
                                }
                            });
                    dialogHint.show();
                }
                loadDone = false;
            }

            break;
        case R.id.spnProtectionMode:
            // Position 0 (always on) hides the automation label and checkboxes; manual shows them.
            findViewById(R.id.tvAutomations).setVisibility((position == 0 ? View.GONE : View.VISIBLE));
            LinearLayout cbLayout = (LinearLayout) findViewById(R.id.llAutomations);
            cbLayout.setVisibility((position == 0 ? View.GONE : View.VISIBLE));
            // Switching to manual clears the three automation flags in preferences at once, before
            // any save, and unchecks the boxes. It is skipped once after loading: a stored manual
            // mode gives mFirstInit true, and the selection made by loadAllSettingPreferences
            // keeps the saved boxes.
            if (mSpinnerProtectionMode.getSelectedItem().toString().equals(getString(R.string.manual))) {
                if (!mFirstInit) {
                    mPreferences.setAutoWhenPowerOn(false);
                    mPreferences.setAutoAfterSleep(false);
                    mPreferences.setAutoWhenOnline(false);

                    ((CheckBox) cbLayout.findViewById(R.id.cbAutoAfterSleepMode)).setChecked(false);
                    ((CheckBox) cbLayout.findViewById(R.id.cbAutoWhenOnline)).setChecked(false);
                    ((CheckBox) cbLayout.findViewById(R.id.cbAutoWhenPowerOn)).setChecked(false);
                }
            }
            mFirstInit = false;
            break;
        default:
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the conditional unregister in onPause.
        registerReceiver(mConnectivityReceiver, new IntentFilter("vpn.connectivity"));

        // Requests still running get this activity re-attached as listener. Finished ones are
        // replayed from cached data while still listed, so onRequestFinished takes them, then
        // removed. The i-- keeps the index on the element that shifted into the removed slot, so
        // none is skipped.
        for (int i = 0; i < mRequestList.size(); i++) {
            Request request = mRequestList.get(i);
            if (mRequestManager.isRequestInProgress(request)) {
                mRequestManager.addRequestListener(this, request);
                if (request.getRequestType() == 1) {
                    mProgressDialog.show();
                }
            } else {
                mRequestManager.callListenerWithCachedData(this, request);
                mRequestList.remove(request);
                i--;
            }
        }
    }

    /**
     * The receiver is unregistered only when the user is logged in, and any failure there is
     * logged rather than thrown. The connection manager is then told to release with the
     * application context.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        try {
            if (mVpnPreferences.isLogin()) {
                unregisterReceiver(mConnectivityReceiver);
            }
        } catch (Exception e) {
            Logger.e(TAG, "onPause", e);
        }
        if (null != mVpnConnectionManager) {
            mVpnConnectionManager.onDestroy(getApplicationContext());
        }
    }

    /**
     * The stored limit string is split in the background, and the views are filled on the main
     * thread in onPostExecute.
     */
    private void loadAllSettingPreferences() {
        new AsyncTask<Void, Void, Void>() {
            String data = "";
            int type;

            @Override
            protected Void doInBackground(Void... params) {
                Logger.d(TAG, "loadAllSettingPreferences", "doInBackground");

                ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // The network type is read only when there is an active network; the limit is
                // parsed either way.
                if (networkInfo != null) {
                    type = networkInfo.getType();
                }
                // indexOf("M") > 0 means an M is present after at least one character; the digits
                // before it are kept, so "500Mb" gives "500" and "2Gb" is cut at its "G" to give
                // "2".
                if (mPreferences.getCellularDataLimit().indexOf("M") > 0) {
                    data = mPreferences.getCellularDataLimit().substring(0,
                            mPreferences.getCellularDataLimit().indexOf("M"));
                } else {
                    data = mPreferences.getCellularDataLimit().substring(0,
                            mPreferences.getCellularDataLimit().indexOf("G"));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Logger.d(TAG, "loadAllSettingPreferences", "onPostExecute" + " data " + data);

                // The unit is chosen by the same M test, using the label's position in
                // mValuesCellularDataLimit.
                if (mPreferences.getCellularDataLimit().indexOf("M") > 0) {
                    mSpinnerCellularDataLimit.setSelection(mValuesCellularDataLimit.indexOf("Mb"));
                } else {
                    mSpinnerCellularDataLimit.setSelection(mValuesCellularDataLimit.indexOf("Gb"));
                }

                ((CheckBox) findViewById(R.id.cbAutoAfterSleepMode)).setChecked(mPreferences
                        .isAutoAfterSleep());
                ((CheckBox) findViewById(R.id.cbAutoWhenOnline)).setChecked(mPreferences
                        .isAutoWhenOnline());
                ((CheckBox) findViewById(R.id.cbAutoWhenPowerOn)).setChecked(mPreferences
                        .isAutoWhenPowerOn());

                // Setting the text runs the data-limit watcher, so a stored "00" ends up as an
                // empty field.
                mEditTextDataLimit.setText(data);
                mEditTextSetDate.setText(mPreferences.getBillingDate());

                Logger.d(TAG, "onPostExecute", "mCountriesNameList.indexOf(mVpnPreferences.getCountry()): "
                        + mCountriesNameList.indexOf(mVpnPreferences.getCountry()));

                // Uses the name list built in onLoadFinished, which must run before this task.
                mSpinnerCountry.setSelection(
                        mCountriesNameList.indexOf(mVpnPreferences.getCountry()), false);

                // With parental control on, its section is hidden, protection is forced to always
                // on and locked, and a notice is shown instead.
                if (mPreferences.getParentalControl()) {
                    findViewById(R.id.llParentalControl).setVisibility(View.GONE);
                    ((Spinner) findViewById(R.id.spnProtectionMode)).setSelection(0);
                    findViewById(R.id.spnProtectionMode).setEnabled(false);
                    findViewById(R.id.tvPCnotice).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.llParentalControl).setVisibility(View.VISIBLE);
                    ((Spinner) findViewById(R.id.spnProtectionMode)).setSelection(
                            mPreferences.isProtectionModeIsManual() ? 1 : 0);
                    findViewById(R.id.spnProtectionMode).setEnabled(true);
                    findViewById(R.id.tvPCnotice).setVisibility(View.GONE);
                }

                // Set after the setSelection calls above; the selection callback arrives later, so
                // it still sees this value.
                mFirstInit = mPreferences.isProtectionModeIsManual();

            }
        }.execute();

    }

    /**
     * Callbacks for requests no longer in mRequestList are ignored. Type 1 goes to the base class,
     * and type 2 is just dropped. Every other type is removed, the dialog is dismissed, and the
     * boolean under "type" decides between the success and failure branches.
     */
    @Override
    public void onRequestFinished(final Request request, final Bundle resultData) {
        if (mRequestList.contains(request)) {
            Logger.d(TAG, "onRequestFinished", "type: "
                    + request.getRequestType());
            switch (request.getRequestType()) {
                case 1:
                    super.onRequestFinished(request, resultData);
                    return;
                case 2:
                    mRequestList.remove(request);
                    return;
                default:
                    break;
            }

            mRequestList.remove(request);

            mProgressDialog.dismiss();

            Logger.d(TAG, "onRequestFinished");
            boolean result = resultData.getBoolean("type");

            if (result) {

                switch (request.getRequestType()) {
                    // Copies the returned account details into preferences, including the
                    // parental-control flag that updateParentalControl below shows.
                    case 3:
                        String accountNumber = resultData.getString("account_number");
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

                        break;
                    // Success stores always-on mode with parental control enabled, then returns to
                    // LoginActivity.
                    case 12:
                        Logger.d(TAG, "onRequestFinished", "setParentalControl result = true, pr?: "
                                + !mPreferences.getParentalControl());
                        mPreferences.setProtectionModeIsManual(false);
                        mPreferences.setParentalControl(true);
                        updateParentalControl();
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();

                        break;
                    // The returned link is opened with ACTION_VIEW, usually in a browser.
                    case 5:
                        String link = resultData.getString("data_usage_get_auto_login_link");

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW)
                                .setData(Uri.parse(link));
                        startActivity(intent);
                    default:
                        break;
                }
            } else {
                switch (request.getRequestType()) {
                    // A refused set-parental-control request shows the error; the control stays
                    // off.
                    case 12:
                        showErrorDialog();
                        break;
                    default:
                        break;
                }
            }
            // Runs for every handled type-3, type-5 or type-12 result, success or failure, so the
            // checkbox matches preferences.
            updateParentalControl();
        }
    }

    /**
     * Type 2 returns before dismissing the dialog. Type 12 shows the error and resets the checkbox
     * to the stored flag, then the dialog is dismissed.
     */
    @Override
    public void onRequestConnectionError(final Request request, final int statusCode) {
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);
            Logger.d(TAG, "onRequestConnectionError", "statusCode: " + statusCode);
            switch (request.getRequestType()) {
                case 2:
                    return;
                case 12:
                    showErrorDialog();
                    updateParentalControl();
                default:
                    break;
            }
            mProgressDialog.dismiss();
        }
    }

    /**
     * Type 12 shows an error dialog with a close button and resets the checkbox to the stored
     * flag; type 2 returns without dismissing the progress dialog.
     */
    @Override
    public void onRequestDataError(final Request request) {
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);
            Logger.d(TAG, "onRequestDataError");
            switch (request.getRequestType()) {
                case 2:
                    return;
                case 12:
                    final DialogControl dialogHint = new DialogControl(this);
                    String message = getString(R.string.btn_try_again);
                    dialogHint.setFirstButton(getString(R.string.dialoghint_btn_close),
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialogHint.dismiss();
                                }
                            });
                    dialogHint.setTitle(getString(R.string.title_error));
                    dialogHint.setMessageDisplay(message);
                    dialogHint.show();
                    updateParentalControl();
                default:
                    break;
            }
            mProgressDialog.dismiss();
        }
    }

    /**
     * A null or empty cursor returns early without updating the download time, so a country
     * spinner disabled in onCreate stays disabled.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logger.d(TAG, "onLoadFinished");
        if (data == null || !data.moveToFirst()) {
            return;
        }
        mPreferences.setDownloadCountriesTime(System.currentTimeMillis());

        // Column indexes are looked up once and reused for every row.
        int country = data.getColumnIndex(PoCContent.DbPerson.Columns.COUNTRY.getName());
        int def = data.getColumnIndex(PoCContent.DbPerson.Columns.DEFAULT.getName());
        int ipWithCert = data.getColumnIndex(PoCContent.DbPerson.Columns.IP.getName());
        int ip = data.getColumnIndex(PoCContent.DbPerson.Columns.IPWITHOUTECNRYPT.getName());

        mCountriesList = new ArrayList<VPNServer>();
        do {
            VPNServer vpnServer = new VPNServer();
            vpnServer.setCountry(data.getString(country));
            // A server is the default when its column holds 1.
            vpnServer.setDefault(data.getInt(def) == 1);
            vpnServer.setIpWithCert(data.getString(ipWithCert));
            vpnServer.setIp(data.getString(ip));
            mCountriesList.add(vpnServer);
        } while (data.moveToNext());
        // Sorts by VPNServer's natural order, so spinner positions follow that order and not the
        // cursor's.
        Collections.sort(mCountriesList);

        // The name list runs parallel to mCountriesList, so index i names the same server in both.
        // A country stored as the text "null" is renamed "Unknown" in both lists.
        mCountriesNameList = new ArrayList<String>();
        for (VPNServer vpnServer : mCountriesList) {
            if (vpnServer.getCountry().equalsIgnoreCase("null")) {
                vpnServer.setCountry("Unknown");
                mCountriesNameList.add("Unknown");
                continue;
            }
            mCountriesNameList.add(vpnServer.getCountry());
        }
        mSpinnerCountry.setEnabled(true);
        initialSpinner(mCountriesNameList, mSpinnerCountry, getString(R.string.country_choice));
        // The first server whose name equals the saved country, case-sensitive and after the
        // rename above, is selected; position 0 is used if none matches.
        int selectedCountry = 0;
        for (VPNServer vpnServer : mCountriesList) {
            if (vpnServer.getCountry().equals(mVpnPreferences.getCountry())) {
                selectedCountry = mCountriesList.indexOf(vpnServer);
                break;
            }
        }

        mSpinnerCountry.setSelection(selectedCountry, false);

        // A one-time flag: the countries dialog is shown once, then the flag is cleared.
        if (mPreferences.getDownloadCountries()) {
            mPreferences.setDownloadCountries(false);
            showCountriesDialog();
        }

        // Settings are loaded only after the country lists exist, since they select the saved
        // country by name.
        loadAllSettingPreferences();

    }

    /**
     * Tracked in mRequestList with the progress dialog, so its link result is opened in
     * onRequestFinished.
     */
    @Override
    public void goToSite() {
        Request request = BaseRequestFactory.getGetAutoLoginLinkRequest();
        request.put("license", mVpnPreferences.getAccountNumber());
        mRequestManager.execute(request, this);
        mRequestList.add(request);
        mProgressDialog.show();
    }

    /**
     * Not added to mRequestList, so the callbacks above ignore its result, and no progress dialog
     * is shown.
     */
    @Override
    public void sendWarning() {
        Request request = BaseRequestFactory.getSendWarningRequest();
        request.put("license", mVpnPreferences.getAccountNumber());
        mRequestManager.execute(request, this);
    }

    /**
     * Back is consumed and replaced by the confirm dialog; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showNotSavingDialog();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    };

    /**
     * Yes shows the login screen and closes this activity without saving; No only closes the
     * dialog.
     */
    protected void showNotSavingDialog() {
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.btn_not_saving))
                .setPositiveButton(getResources().getString(R.string.btn_yes),
                        new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface,
                                    int arg1) {
                                showLoginScreen();
                                dialogInterface.dismiss();
                                SettingActivity.this.finish();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.btn_no),
                        new android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface, int arg1) {
                                dialogInterface.dismiss();
                            }
                        }).create();
        dialog.show();
    }

}
