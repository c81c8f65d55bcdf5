/*
 * Reads and writes the app's account details, flags and settings in the default SharedPreferences,
 * one key per value. Every setter commits at once, so a value is stored before the setter returns,
 * and every getter falls back to a fixed default when the key was never written. Several yes/no
 * values, such as the trial and warning flags, are stored as the strings "true" and "false" and
 * compared as text by callers. setBillingDate is the one setter that also touches other state,
 * through BandwidthHelper.
 */
package zensato.com.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import zensato.com.R;
import zensato.com.bandwidth.BandwidthHelper;

public class Preferences {

    /**
     * The default preferences file for the context, so every Preferences instance reads and writes
     * the same values.
     */
    private final SharedPreferences fSharedPreferences;
    /**
     * Key strings under which values are stored; changing one leaves any value saved under the old
     * string unread.
     */
    private static final String FIRST_RUN = "first_run";

    private static final String LANGUAGE = "language";

    private static final String LASTNAME = "personal_lastname";

    private static final String FIRSTNAME = "personal_firstname";

    private static final String PHONENUMBER = "personal_phonenumber";

    private static final String ACCOUNT_STATUS = "account_status";

    private static final String BANDWIDTH_RESET_DATE = "bandwidth_reset_date";
    private static final String ACTIVATION_DATE = "activation_date";
    private static final String EXPIRATION_DATE = "expiration_date";

    private static final String IS_TRIAL = "is_trial";

    private static final String ANTIPHISHING_ATTACKS = "antiphishing_attacks";
    /**
     * Public, unlike the other keys, so code elsewhere can use the same key name.
     */
    public static final String PARENTAL_CONTROL = "parental_control";

    private static final String REMEMBER_LOGIN_DATA = "remebmer_login_data";

    private static final String COUNTRIES_DOWNLOAD_TIME = "download_countries_time";

    private static final String COUNTRIES_IS_DOWNLOAD = "countries_is_download";

    private static final String SETTING_BILLING_DATE = "setting_billing_date";

    private static final String SETTING_CELLULAR_DATA_LIMIT = "setting_cellular_data_limit";

    private static final String SETTING_DATA_COMPRESS = "setting_data_compress";

    private static final String SETTING_PROTECTION_MODE = "setting_protection_mode";

    private static final String SETTING_AUTO_WHEN_POWER_ON = "setting_auto_when_power_on";

    private static final String SETTING_AUTO_AFTER_SLEEP = "setting_auto_after_sleep";

    private static final String SETTING_AUTO_WHEN_ONLINE = "setting_auto_when_online";

    private static final String IS_WARN_SEND = "is_warn_send";

    private static final String FIRST_CONNECT = "first_connect";

    private static final String INSTALL_CERT = "install_cert";

    private static final String AUTO_CONNECT = "auto_connect";

    /**
     * Used for the billing date default string and for building a BandwidthHelper in
     * setBillingDate.
     */
    private final Context mContext;

    public Preferences(Context context) {
        mContext = context;
        fSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    public void setFirstRun(boolean value) {
        // commit() writes synchronously on the calling thread; its success result is ignored here
        // and in every other setter.
        fSharedPreferences.edit().putBoolean(FIRST_RUN, value).commit();
    }

    public boolean getFirstRun() {
        // Returns false until setFirstRun saves a value, so a fresh install reads false.
        return fSharedPreferences.getBoolean(FIRST_RUN, false);
    }

    public void setLanguage(int language) {
        fSharedPreferences.edit().putInt(LANGUAGE, language).commit();
    }

    public int getLanguage() {
        return fSharedPreferences.getInt(LANGUAGE, 0);
    }

    /**
     * Status text is compared elsewhere against Active and Suspended, so the exact wording saved
     * here matters.
     */
    public void setAccountStatus(String accountStatus) {
        fSharedPreferences.edit().putString(ACCOUNT_STATUS, accountStatus).commit();
    }

    public void setActivationDate(String activationDate) {
        fSharedPreferences.edit().putString(ACTIVATION_DATE, activationDate).commit();
    }

    /**
     * Saved as text and later parsed with Date.parse; text it cannot parse makes the expiry check
     * treat the account as expired.
     */
    public void setExpirationDate(String expirationDate) {
        fSharedPreferences.edit().putString(EXPIRATION_DATE, expirationDate).commit();
    }

    public void setBandwidthResetDate(String bandwidthResetDate) {
        fSharedPreferences.edit().putString(BANDWIDTH_RESET_DATE, bandwidthResetDate).commit();
    }

    public void setFirstName(String firstName) {
        fSharedPreferences.edit().putString(FIRSTNAME, firstName).commit();
    }

    public void setLastName(String lastName) {
        fSharedPreferences.edit().putString(LASTNAME, lastName).commit();
    }

    public void setPhoneNumber(String phoneNumber) {
        fSharedPreferences.edit().putString(PHONENUMBER, phoneNumber).commit();
    }

    /**
     * Expects "true" or "false"; any other text, including the empty default, matches neither the
     * trial nor the paid branches of the expiry dialog logic.
     */
    public void setIsTrial(String isTrial) {
        fSharedPreferences.edit().putString(IS_TRIAL, isTrial).commit();
    }

    /**
     * Same "true"/"false" convention; the low-bandwidth warning is sent only while this reads
     * "false".
     */
    public void setWarnSend(String isWarnSend) {
        fSharedPreferences.edit().putString(IS_WARN_SEND, isWarnSend).commit();
    }

    public void setAntiphishingAttacks(String attacks) {
        fSharedPreferences.edit().putString(ANTIPHISHING_ATTACKS, attacks).commit();
    }

    public void setParentalControl(boolean value) {
        fSharedPreferences.edit().putBoolean(PARENTAL_CONTROL, value).commit();
    }

    public String getPhoneNumber() {
        return fSharedPreferences.getString(PHONENUMBER, "");
    }

    public String getFirstName() {
        return fSharedPreferences.getString(FIRSTNAME, "");
    }

    public String getLastName() {
        return fSharedPreferences.getString(LASTNAME, "");
    }

    public String getAccountStatus() {
        return fSharedPreferences.getString(ACCOUNT_STATUS, "");
    }

    public String getExpirationDate() {
        return fSharedPreferences.getString(EXPIRATION_DATE, "");
    }

    public String getBandWidthResetDate() {
        return fSharedPreferences.getString(BANDWIDTH_RESET_DATE, "");
    }

    public String getActivationDate() {
        return fSharedPreferences.getString(ACTIVATION_DATE, "");
    }

    public String getIsTrial() {
        return fSharedPreferences.getString(IS_TRIAL, "");
    }

    public String getIsWarnSend() {
        // Defaults to "false", so an account never warned before is eligible for its first
        // warning.
        return fSharedPreferences.getString(IS_WARN_SEND, "false");
    }

    public String getAntiphishingAttacks() {
        return fSharedPreferences.getString(ANTIPHISHING_ATTACKS, "0");
    }

    public boolean getParentalControl() {
        return fSharedPreferences.getBoolean(PARENTAL_CONTROL, false);
    }

    /**
     * Takes a boxed Boolean; passing null throws NullPointerException when it is unboxed for
     * putBoolean.
     */
    public void setRememberLoginData(Boolean value) {
        fSharedPreferences.edit().putBoolean(REMEMBER_LOGIN_DATA, value).commit();
    }

    public Boolean getRememberLoginData() {
        return fSharedPreferences.getBoolean(REMEMBER_LOGIN_DATA, false);
    }

    public void setDownloadCountriesTime(long time) {
        fSharedPreferences.edit().putLong(COUNTRIES_DOWNLOAD_TIME, time).commit();
    }

    public long getDownloadCountriesTime() {
        return fSharedPreferences.getLong(COUNTRIES_DOWNLOAD_TIME, 0);
    }

    public void setDownloadCountries(boolean isDone) {
        fSharedPreferences.edit().putBoolean(COUNTRIES_IS_DOWNLOAD, isDone).commit();
    }

    public boolean getDownloadCountries() {
        return fSharedPreferences.getBoolean(COUNTRIES_IS_DOWNLOAD, false);
    }

    //Setting
    public String getBillingDate() {
        // With no saved billing date, falls back to the billing_date string resource, looked up on
        // every call.
        return fSharedPreferences.getString(SETTING_BILLING_DATE, mContext.getString(R.string.billing_date));
    }

    /**
     * Saves the date first, then calls setNextBillingResetTime(-1) on a new BandwidthHelper for
     * the given account, so both writes happen on every call in this order.
     */
    public void setBillingDate(String date, String account) {
        fSharedPreferences.edit().putString(SETTING_BILLING_DATE, date).commit();
        BandwidthHelper bandwidthHelper = new BandwidthHelper(mContext, account);
        bandwidthHelper.setNextBillingResetTime(-1);
    }

    public String getCellularDataLimit() {
        // The default is the text "250Mb", not a number; callers get whatever string was saved.
        return fSharedPreferences.getString(SETTING_CELLULAR_DATA_LIMIT, "250Mb");
    }

    public void setCellularDataLimit(String data) {
        fSharedPreferences.edit().putString(SETTING_CELLULAR_DATA_LIMIT, data).commit();
    }

    public boolean getDataCompress() {
        return fSharedPreferences.getBoolean(SETTING_DATA_COMPRESS, false);
    }

    public void setDataCompress(boolean value) {
        fSharedPreferences.edit().putBoolean(SETTING_DATA_COMPRESS, value).commit();
    }

    public boolean isProtectionModeIsManual() {
        // One boolean holds the mode: true means manual, and false, the default, is returned when
        // nothing is saved.
        return fSharedPreferences.getBoolean(SETTING_PROTECTION_MODE, false);
    }

    public void setProtectionModeIsManual(boolean value) {
        fSharedPreferences.edit().putBoolean(SETTING_PROTECTION_MODE, value).commit();
    }

    public boolean isAutoWhenPowerOn() {
        return fSharedPreferences.getBoolean(SETTING_AUTO_WHEN_POWER_ON, false);
    }

    public void setAutoWhenPowerOn(boolean value) {
        fSharedPreferences.edit().putBoolean(SETTING_AUTO_WHEN_POWER_ON, value).commit();
    }

    public boolean isAutoAfterSleep() {
        return fSharedPreferences.getBoolean(SETTING_AUTO_AFTER_SLEEP, false);
    }

    public void setAutoAfterSleep(boolean value) {
        fSharedPreferences.edit().putBoolean(SETTING_AUTO_AFTER_SLEEP, value).commit();
    }

    public boolean isAutoWhenOnline() {
        return fSharedPreferences.getBoolean(SETTING_AUTO_WHEN_ONLINE, false);
    }

    public void setAutoWhenOnline(boolean value) {
        fSharedPreferences.edit().putBoolean(SETTING_AUTO_WHEN_ONLINE, value).commit();
    }

    public boolean getFirstConnect() {
        return fSharedPreferences.getBoolean(FIRST_CONNECT, false);
    }

    public void setFirstConnect(boolean value) {
        fSharedPreferences.edit().putBoolean(FIRST_CONNECT, value).commit();
    }

    public boolean getInstallCert() {
        return fSharedPreferences.getBoolean(INSTALL_CERT, false);
    }

    public void setInstallCert(boolean value) {
        fSharedPreferences.edit().putBoolean(INSTALL_CERT, value).commit();
    }
}
