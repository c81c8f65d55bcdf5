/*
 * Persists VPN account, server and connection state as key/value pairs in the application's
 * default SharedPreferences. Each setter writes one key and calls commit(), and each getter reads
 * that key with a fixed default for when it was never stored. Every instance works on the same
 * default file, so a value written through one instance is seen by any other, such as the fresh
 * instance the control service creates on each start.
 */
package zensato.com.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VpnPreferences {

    private static final String TAG = VpnPreferences.class.getSimpleName();

    /**
     * Key names are the literal strings stored in the preferences file; renaming one leaves values
     * saved under the old name unreachable through this class.
     */
    private static final String LOGIN = "login";
    private static final String EMAIL = "user_email";
    private static final String ACCOUNT_NUMBER = "user_account_number";

    private static final String IP_WITH_CERT = "ip_with_cert";
    private static final String IP = "ip";
    private static final String ID = "id";
    private static final String COUNTRY = "country";

    private static final String VPN_CONNECT = "vpn_connect";
    private static final String VPN_CONNECTING = "vpn_connecting";
    private static final String VPN_ACTIVE_TIME = "vpn_active_time";
    private static final String VPN_CANT_CONNECT = "vpn_can_connect";
    private static final String CERT_SHA1 = "cert_sha1";
    private static final String CERT_IS_INSTALL = "cert_is_install";

    private static final String POWER_ON = "power_on";
    private static final String BOOT_ON = "boot_on";

    private static final String ERROR_CODE_COUNT = "error_code_count";
    private static final String ERROR_CODE = "error_code";
    private static final String ACTIVITY_RUN = "activity_run";
    private static final String POST_DELAY_CONNECT = "post_delay_connect";
    private static final String FIX_L2TP_ERROR_101 = "fix_l2tp_error_101";
    private static final String EXTERNAL_IP = "external_ip";

    private static final String IS_PAUSE = "is_pause";

    /**
     * Obtained once in the constructor; every accessor reads or writes through it.
     */
    private final SharedPreferences fSharedPreferences;

    public VpnPreferences(Context context) {
        fSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setLogin(boolean isLogin) {
        // commit() writes to storage synchronously and returns only when done, so a value set here
        // is readable by a new instance immediately afterwards; all setters in this class use the
        // same pattern.
        fSharedPreferences.edit().putBoolean(LOGIN, isLogin).commit();
    }

    public boolean isLogin() {
        return fSharedPreferences.getBoolean(LOGIN, false);
    }

    public void setEmail(String email) {
        fSharedPreferences.edit().putString(EMAIL, email).commit();
    }

    public String getEmail() {
        // Returns null until an email has been stored; all string getters here default to null
        // except getCertSHA1.
        return fSharedPreferences.getString(EMAIL, null);
    }

    public void setAccountNumber(String accountNumber) {
        fSharedPreferences.edit().putString(ACCOUNT_NUMBER, accountNumber).commit();
    }

    public String getAccountNumber() {
        return fSharedPreferences.getString(ACCOUNT_NUMBER, null);
    }

    public void setIpWithCert(String ipWithCert) {
        Logger.d(TAG, "setIpWithCert " + ipWithCert);
        fSharedPreferences.edit().putString(IP_WITH_CERT, ipWithCert).commit();
    }

    public String getIpWithCert() {
        return fSharedPreferences.getString(IP_WITH_CERT, null);
    }

    public void setIp(String ip) {
        fSharedPreferences.edit().putString(IP, ip).commit();
    }

    public String getIp() {
        return fSharedPreferences.getString(IP, null);
    }

    public void setId(String id) {
        fSharedPreferences.edit().putString(ID, id).commit();
    }

    public String getId() {
        return fSharedPreferences.getString(ID, null);
    }

    public void setCountry(String country) {
        fSharedPreferences.edit().putString(COUNTRY, country).commit();
    }

    public String getCountry() {
        return fSharedPreferences.getString(COUNTRY, null);
    }

    public void setConnect(boolean connect) {
        fSharedPreferences.edit().putBoolean(VPN_CONNECT, connect).commit();
    }

    /**
     * False both when the VPN was stored as disconnected and when the key was never written, so a
     * fresh install reads as not connected.
     */
    public boolean isConnect() {
        return fSharedPreferences.getBoolean(VPN_CONNECT, false);
    }

    public void setConnecting(boolean connecting) {
        fSharedPreferences.edit().putBoolean(VPN_CONNECTING, connecting).commit();
    }

    public boolean isConnecting() {
        return fSharedPreferences.getBoolean(VPN_CONNECTING, false);
    }

    public long getActiveTime() {
        // Returns 0 when no active time has been stored.
        return fSharedPreferences.getLong(VPN_ACTIVE_TIME, 0);
    }

    public void setActiveTime(long activeTime) {
        // The long is concatenated with an empty string only to form the log text.
        Logger.d(TAG, "setActiveTime", "" + activeTime);
        fSharedPreferences.edit().putLong(VPN_ACTIVE_TIME, activeTime).commit();
    }

    public void setCantConnect(boolean cantConnect) {
        Logger.d(TAG, "setCantConnect", "" + cantConnect);
        fSharedPreferences.edit().putBoolean(VPN_CANT_CONNECT, cantConnect).commit();
    }

    public boolean getCantConnect() {
        // Reads the flag twice, once for the log line and once for the return value, both with
        // default false.
        Logger.d(TAG, "getCantConnect", "" + fSharedPreferences.getBoolean(VPN_CANT_CONNECT, false));
        return fSharedPreferences.getBoolean(VPN_CANT_CONNECT, false);
    }

    public void setCertSHA1(String certSHA1) {
        fSharedPreferences.edit().putString(CERT_SHA1, certSHA1).commit();
    }

    public String getCertSHA1() {
        // Defaults to an empty string rather than null, so callers can call string methods on the
        // result without a null check.
        return fSharedPreferences.getString(CERT_SHA1, "");
    }

    public void setCertIsInstall(Boolean isInstall) {
        // The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
        fSharedPreferences.edit().putBoolean(CERT_IS_INSTALL, isInstall).commit();
    }

    public Boolean getCertIsInstall() {
        return fSharedPreferences.getBoolean(CERT_IS_INSTALL, false);
    }

    public void setPowerOn(Boolean powerOn) {
        // Boot-on is committed as true before powerOn is stored, in two separate commits, so after
        // any call boot-on is true, even after setPowerOn(false) or a null argument that fails on
        // the second write.
        setBootOn(true);
        fSharedPreferences.edit().putBoolean(POWER_ON, powerOn).commit();
    }

    public Boolean isPowerOn() {
        return fSharedPreferences.getBoolean(POWER_ON, false);
    }

    public void setBootOn(Boolean bootOn) {
        fSharedPreferences.edit().putBoolean(BOOT_ON, bootOn).commit();
    }

    public Boolean isBootOn() {
        return fSharedPreferences.getBoolean(BOOT_ON, false);
    }

    public int getErrorCode() {
        // Returns 0 when no error code has been stored.
        return fSharedPreferences.getInt(ERROR_CODE, 0);
    }

    public boolean getActivityRun() {
        return fSharedPreferences.getBoolean(ACTIVITY_RUN, false);
    }

    public void setActivityRun(boolean activityRun) {
        Logger.d(TAG, "setActivityRun", "" + activityRun);
        fSharedPreferences.edit().putBoolean(ACTIVITY_RUN, activityRun).commit();
    }

    public boolean getPostDelayConnect() {
        return fSharedPreferences.getBoolean(POST_DELAY_CONNECT, false);
    }

    public void setPostDelayConnect(boolean postDelayConnect) {
        fSharedPreferences.edit().putBoolean(POST_DELAY_CONNECT, postDelayConnect).commit();
    }

    public boolean getFixL2TP() {
        return fSharedPreferences.getBoolean(FIX_L2TP_ERROR_101, false);
    }

    public void setFixL2TP(boolean fixL2TP) {
        fSharedPreferences.edit().putBoolean(FIX_L2TP_ERROR_101, fixL2TP).commit();
    }

    public String getExternalIp() {
        return fSharedPreferences.getString(EXTERNAL_IP, null);
    }

    public void setExternalIp(String ip) {
        fSharedPreferences.edit().putString(EXTERNAL_IP, ip).commit();
    }

}
