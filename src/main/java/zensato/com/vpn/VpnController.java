/*
 * Sets up and drives a VPN connection in one of two modes, chosen by OcsVpnApi.IS_ICS. In IS_ICS
 * mode, most methods only log. connectVpn goes to connect, which starts a ThreadConnect. That
 * thread calls OcsVpnApi.connectServer and, on success, starts OcsVpnService from the activity or
 * the service. In the other mode, createVpnProfile serializes an L2TP/IPsec profile to one file
 * under PROFILES_ROOT. connectVpn and disconnect read that file back. StatusChecker asks the bound
 * VPN service for the profile's status, and changeState tracks the active profile and its actor.
 * The static PROFILES_ROOT is set by the constructors, so a controller must exist before the
 * static helpers give a real directory.
 */
package zensato.com.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.net.vpn.IVpnService;
import android.net.vpn.L2tpIpsecProfile;
import android.net.vpn.L2tpIpsecPskProfile;
import android.net.vpn.L2tpProfile;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnProfile;
import android.net.vpn.VpnState;
import android.net.vpn.VpnType;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.security.Credentials;
import android.security.KeyStore;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import zensato.com.R;
import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.OcsVpnApi;
import zensato.com.vpn4.OcsVpnService;

/**
 * Configures and manages the VPN connection.
 * <p/>
 * With IS_ICS set, the connection runs through {@link OcsVpnApi}; otherwise a serialized
 * L2TP/IPsec profile is used with {@link VpnManager}.
 */
@SuppressLint("NewApi")
public class VpnController {

    /**
     * PROFILE_OBJ_FILE is the only file name used for a serialized profile. Every profile is
     * written to and read from PROFILES_ROOT/.pobj, so a newly saved profile replaces the previous
     * one.
     */
    private static final String TAG = "VpnController",
            PROFILE_OBJ_FILE = ".pobj";

    static final String
            KEY_VPN_TYPE = "vpn_type",
            KEY_VPN_PROFILE = "vpn_profile";

    private static final int NO_ERROR = 0;

    private Context mContext;
    private Activity mActivity;
    private VpnManager mVpnManager;
    /**
     * Created by changeState on CONNECTING and by disconnect. connect calls connectWithUsername on
     * it right after changeState, so that order must be kept.
     */
    private VpnProfileActor mConnectingActor;
    private KeyStore mKeyStore = KeyStore.getInstance();
    /**
     * Read by changeState on IDLE: a nonzero value is consumed there and onIdle is skipped;
     * NO_ERROR lets onIdle run.
     */
    private int mConnectingErrorCode = NO_ERROR;
    /**
     * Set only by the service constructor. StatusChecker and ThreadConnect fall back to it when
     * mActivity is null.
     */
    private Service mService;

    /**
     * A single checker; its check method is synchronized on it, so overlapping background status
     * checks run one after another.
     */
    private StatusChecker mStatusChecker = new StatusChecker();

    /**
     * Resolved once, when the class loads.
     */
    private static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Static and assigned by each constructor from Util.APP_TYPE, so the most recently built
     * controller decides the directory for all instances. getProfileDir returns null until a
     * constructor has run.
     */
    private static String PROFILES_ROOT;
    private VpnProfile mActiveProfile;

    private Thread mThreadConnection;
    /**
     * Volatile because ThreadConnect clears it from its own thread, while connect reads it under
     * the controller's lock.
     */
    private volatile boolean mThreadExecute = false;

    public VpnController(Context c, Activity act) {
        mContext = c;
        mActivity = act;
        mVpnManager = new VpnManager(c);
        // Only the two listed app types set a path; any other value leaves PROFILES_ROOT as it
        // was.
        switch (Util.APP_TYPE) {
            case OCS:
                PROFILES_ROOT = new File(Environment.getExternalStorageDirectory(), "OCS DATAGARD/").getAbsolutePath();
                break;
            case VPN4ALL:
                PROFILES_ROOT = new File(Environment.getExternalStorageDirectory(), "VPN4ALL/").getAbsolutePath();
                break;
        }
        Logger.d(VpnController.class.getSimpleName(), "PROFILES_ROOT: " + PROFILES_ROOT);
    }

    public VpnController(Context c, Service service) {
        // The cast to Activity selects the other constructor overload. mActivity stays null, which
        // sends later unbind and start calls through mService.
        this(c, (Activity) null);
        mService = service;
    }

    /**
     * The profile argument is ignored: every profile maps to the same PROFILES_ROOT directory.
     */
    static String getProfileDir(VpnProfile p) {
        Logger.d(TAG, "getProfileDir", PROFILES_ROOT);
        return PROFILES_ROOT;
    }

    /**
     * In IS_ICS mode nothing is written. Otherwise the directory is created if needed and .pobj is
     * overwritten. The finally block closes the stream even when writeObject throws, and the
     * exception still reaches the caller.
     */
    static void saveProfileToStorage(VpnProfile p) throws IOException {
        if (OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "saveProfileToStorage");
        } else {
            File f = new File(getProfileDir(p));

            if (!f.exists())
                f.mkdirs();

            ObjectOutputStream oos = new ObjectOutputStream(
                    new FileOutputStream(new File(f, PROFILE_OBJ_FILE)));
            try {
                oos.writeObject(p);
            } finally {
                oos.close();
            }
        }
    }

    public void setActivity(Activity _act) {
        mActivity = _act;
    }

    public void createVpnProfileFolder() {
        if (OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "createVpnProfileFolder");
        } else {
            // Builds the path from SDCARD and Util.VPN_NAME rather than PROFILES_ROOT. mkdir
            // creates only the last level, so it fails silently if the parent is missing.
            String dir = SDCARD + "/" + Util.VPN_NAME + "/";

            File f = new File(dir);
            if (!f.exists())
                f.mkdir();
        }
    }

    /**
     * For example, a PSK profile with a nonempty key returns true. One with an empty key falls
     * through to the L2TP secret check. Types with no case here, such as L2TP_IPSEC, return false.
     */
    private boolean needKeyStoreToSave(VpnProfile p) {
        boolean isNeedKeySave = false;
        if (OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "needKeyStoreToSave");
        } else {
            switch (p.getType()) {
                case L2TP_IPSEC_PSK: {
                    L2tpIpsecPskProfile pskProfile = (L2tpIpsecPskProfile) p;
                    String presharedKey = pskProfile.getPresharedKey();
                    if (!TextUtils.isEmpty(presharedKey))
                        return true;
                }
                // without a preshared key, fall through to the L2TP secret check
                case L2TP: {
                    L2tpProfile l2tpProfile = (L2tpProfile) p;
                    isNeedKeySave = l2tpProfile.isSecretEnabled() &&
                            !TextUtils.isEmpty(l2tpProfile.getSecretString());
                }
            }
        }

        return isNeedKeySave;
    }

    public void createVpnProfile(String id, String vpnName, String serverAddress) {
        if (OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "createVpnProfile");
        } else {
            Logger.d(TAG, "createVpnProfile", "id: " + id + " vpnName: " + vpnName + " serverAddress: " + serverAddress);

            final String typeStr = "L2TP_IPSEC";
            // The cast assumes that the manager returns an L2tpIpsecProfile for the L2TP_IPSEC
            // type.
            L2tpIpsecProfile profile = (L2tpIpsecProfile) mVpnManager.createVpnProfile(VpnType.valueOf(typeStr));
            profile.setId(id);
            profile.setName(vpnName);
            profile.setServerName(serverAddress);
            VpnPreferences vpnPreferences = new VpnPreferences(mContext);
            // The CA and the user certificate are both set to the same stored SHA-1 value.
            profile.setCaCertificate(vpnPreferences.getCertSHA1());
            profile.setUserCertificate(vpnPreferences.getCertSHA1());

            Parcel parcel = Parcel.obtain();
            profile.writeToParcel(parcel, 0);

            Log.d(TAG, "start unlock keystore");
            // The profile here has type L2TP_IPSEC, which needKeyStoreToSave has no case for, so
            // this check is false and the keystore step is skipped.
            if (needKeyStoreToSave(profile)) {
                Log.d(VpnController.class.getSimpleName(), "need keystore to save!");

                Runnable action = new Runnable() {
                    public void run() {
                    }
                };

                // If the keystore was locked, the method returns before anything is written.
                if (!unlockKeyStore(profile, action))
                    return;
            }

            Logger.d(TAG, "createVpnProfile", "unlock keystore success!");

            File profileDir = new File(getProfileDir(profile));
            if (!profileDir.exists())
                profileDir.mkdirs();
            Logger.d(TAG, "createVpnProfile", "profileDir: " + profileDir.getAbsolutePath());
            File objFile = new File(profileDir, PROFILE_OBJ_FILE);
            Logger.d(TAG, "createVpnProfile", "objFile: " + objFile.getAbsolutePath());
            ObjectOutputStream oos = null;
            try {
                if (objFile.getParentFile().getParentFile().exists()) {
                    objFile.getParentFile().getParentFile().createNewFile();
                }
                if (objFile.getParentFile().exists()) {
                    objFile.getParentFile().createNewFile();
                }
                if (objFile.exists()) {
                    objFile.createNewFile();
                }
                // FileOutputStream creates or truncates .pobj, so any earlier profile is replaced.
                oos = new ObjectOutputStream(
                        new FileOutputStream(objFile));
                oos.writeObject(profile);
            } catch (Exception e) {
                // Failures are only logged; the method returns normally whether or not the profile
                // was saved.
                Log.d(TAG, "createVpnProfile", e);
            } finally {
                if (oos != null)
                    try {
                        oos.close();
                    } catch (IOException ignore) {
                    }
            }
        }
    }

    /**
     * The id is only logged. In IS_ICS mode no profile is needed and the server goes to connect.
     * Otherwise the saved profile supplies the connection details.
     */
    public void connectVpn(String server, String id, String userName, String password) {

        Logger.d(TAG, "connectVpn server: " + server + " id: " + id + " username: " + userName);
        if (OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "connectVpn");
            connect(server, null, userName, password);
        } else {
            VpnPreferences vpnPreferences = new VpnPreferences(mContext);
            File f = new File(PROFILES_ROOT, PROFILE_OBJ_FILE);

            LogFile.writeLog("-------------------------------------------------");
            LogFile.writeLog("TURN ON VPN CONNECTION (Android 2.x with Certificate):");
            LogFile.writeLog("Client ID : " + vpnPreferences.getAccountNumber());
            LogFile.writeLog("PROFILE_OBJ_FILE: " + f.getAbsolutePath());

            Logger.d(TAG, "connectVpn f: " + f.getAbsolutePath());
            try {
                // A missing .pobj or a stored profile of another class throws here. The catch
                // below logs the stack trace, and no connection is attempted.
                L2tpIpsecProfile profile = (L2tpIpsecProfile) deserialize(f);
                ArrayList<VpnProfile> listVpn = new ArrayList<>();

                // Add the profile to the list
                listVpn.add(profile);
                // The status check runs on its own thread alongside connect below. If binding the
                // VPN service fails, it can reset this profile to IDLE.
                checkVpnConnectionStatusInBackground(listVpn);
                LogFile.writeLog("Server's IP : " + profile.getServerName());
                LogFile.writeLog("VPN Type : " + profile.getType());
                LogFile.writeLog("Certificate : " + vpnPreferences.getCertSHA1());
                connect(server, profile, userName, password);
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                LogFile.writeLog("ERROR: " + sw.toString());
                Logger.e(VpnController.class.getSimpleName(), "connectVpn", e);
            }
        }
    }

    /**
     * Synchronized so that the IS_ICS thread-start check and the profile state change are not
     * interleaved between callers. The preshared key depends on Util.APP_TYPE, and for the second
     * case the caller's password is replaced by a fixed value.
     */
    private synchronized void connect(final String server, final VpnProfile p, final String userName, final String password) {
        String pass = password;
        String psk = "";
        switch (Util.APP_TYPE) {
            case OCS:
                psk = "<OCS_PRESHARED_KEY>";
                break;
            case VPN4ALL:
                psk = "<VPN4ALL_PRESHARED_KEY>";
                pass = "<VPN4ALL_PASSWORD>";
                break;
        }

        if (OcsVpnApi.IS_ICS) {
            Logger.d(VpnController.class.getSimpleName(), "connect",
                    "ICS: " + OcsVpnApi.IS_ICS
                            + "\n server: " + server
                            + "\n username: " + userName);

            Logger.d(TAG, "connect");
            // A call is ignored when a connect thread is still running or OcsVpnApi.isTunRoute()
            // reports true.
            if (!mThreadExecute && !OcsVpnApi.isTunRoute()) {
                if (mThreadConnection != null) {
                    // Interrupts the thread object from an earlier call before the reference is
                    // replaced.
                    mThreadConnection.interrupt();
                }
                mThreadConnection = new ThreadConnect(server, userName, pass, psk);
                // Set here, under this method's lock, so a second connect can't start another thread.
                mThreadExecute = true;
                mThreadConnection.start();
            }
        } else {
            Logger.d(VpnController.class.getSimpleName(), "connect",
                    "ICS: " + OcsVpnApi.IS_ICS
                            + "\n server: " + server
                            + "\n profileId: " + p.getId()
                            + "\n username: " + userName);

            // Always true for the two IPsec types. When the keystore was locked, the method
            // returns without changing state or connecting.
            if (needKeyStoreToConnect(p)) {
                Runnable action = new Runnable() {
                    public void run() {
                        connect(server, p, userName, password);
                    }
                };
                if (!unlockKeyStore(p, action))
                    return;
            }

            // The transition to CONNECTING creates mConnectingActor, which the next line needs. If
            // p is already CONNECTING, changeState does nothing and the actor from the earlier
            // transition is used.
            changeState(p, VpnState.CONNECTING);
            mConnectingActor.connectWithUsername(userName, pass);
        }
    }

    /**
     * The id is only logged. In IS_ICS mode a long toast (one text per app type) is shown, then
     * packet exchange is stopped.
     */
    public void disconnect(String id) {
        Logger.d(VpnController.class.getSimpleName(), "disconnect", "id: " + id + " ICS: " + OcsVpnApi.IS_ICS);
        if (OcsVpnApi.IS_ICS) {
            Logger.d(VpnController.class.getSimpleName(), "disconnect", "native OcsVpnApi.stopPacketExchange()");
            LogFile.writeLog("-------------------------------------------------");
            LogFile.writeLog("TURN OFF VPN CONNECTION (Android 4.x):");
            String toast = mContext.getString(R.string.ocs_deactivating);
            if (Util.APP_TYPE == Util.AppType.VPN4ALL)
                toast = mContext.getString(R.string.vpn4all_deactivating);

            Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
            OcsVpnApi.stopPacketExchange();
        } else {
            File f = new File(PROFILES_ROOT, PROFILE_OBJ_FILE);

            LogFile.writeLog("-------------------------------------------------");
            LogFile.writeLog("TURN OFF VPN CONNECTION (Android 2.x with Certificate):");
            LogFile.writeLog("PROFILE_OBJ_FILE: " + f.getAbsolutePath());
            try {
                L2tpIpsecProfile profile = (L2tpIpsecProfile) deserialize(f);

                // Builds a fresh actor from the stored profile instead of reusing
                // mConnectingActor. That field may already be null after CONNECTED or onIdle.
                mConnectingActor = getActor(profile);
                Logger.d(VpnController.class.getSimpleName(), "disconnect", "Turn off vpn connection with server : " + profile.getServerName());
                mConnectingActor.disconnect();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                LogFile.writeLog("ERROR: " + sw.toString());
                Logger.e(VpnController.class.getSimpleName(), "disconnect", e);
            }
        }
    }

    /**
     * Returns null in IS_ICS mode; the shown callers use it only in the other mode. The stream is
     * closed even when readObject throws.
     */
    private VpnProfile deserialize(File profileObjectFile)
            throws Exception {
        VpnProfile profile = null;
        if (OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "deserialize");
        } else {
            ObjectInputStream ois = new ObjectInputStream(
                    new FileInputStream(profileObjectFile));

            try {
                profile = (VpnProfile) ois.readObject();
            } finally {
                ois.close();
            }
        }
        return profile;
    }

    /**
     * L2TP needs the keystore only when its secret is enabled, and both IPsec types always need
     * it. Any other type returns false.
     */
    private boolean needKeyStoreToConnect(VpnProfile p) {
        boolean result = false;
        if (OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "needKeyStoreToConnect");
        } else {
            switch (p.getType()) {
                case L2TP:
                    result = ((L2tpProfile) p).isSecretEnabled();
                    break;
                case L2TP_IPSEC_PSK:
                case L2TP_IPSEC:
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * Does nothing when the state is unchanged. CONNECTING deliberately falls into DISCONNECTING,
     * so it both creates the actor and records the active profile. IDLE falls through to the empty
     * default.
     */
    private synchronized void changeState(VpnProfile p, VpnState state) {
        if (OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "changeState");
        } else {
            VpnState oldState = p.getState();
            if (oldState != state) {
                p.setState(state);

                switch (state) {
                    case CONNECTING:
                        mConnectingActor = getActor(p);
                    case DISCONNECTING:
                        mActiveProfile = p;
                        break;
                    case CONNECTED:
                        mConnectingActor = null;
                        mActiveProfile = p;
                        break;
                    case CANCELLED:
                        // Cancellation is routed through IDLE so the same cleanup runs. The
                        // recursive call re-enters the monitor this thread already holds.
                        changeState(p, VpnState.IDLE);
                        break;
                    case IDLE:
                        assert (mActiveProfile == p);
                        if (mConnectingErrorCode == NO_ERROR) {
                            onIdle();
                        } else {
                            mConnectingErrorCode = NO_ERROR;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the check on a new thread because StatusChecker.check blocks for up to one second while
     * waiting on the service binding.
     */
    private void checkVpnConnectionStatusInBackground(final List<VpnProfile> mVpnProfileList) {
        if (OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "checkVpnConnectionStatusInBackground");
        } else {
            new Thread(new Runnable() {
                public void run() {
                    mStatusChecker.check(mVpnProfileList);
                }
            }).start();
        }
    }

    /**
     * CONNECTING, DISCONNECTING and CONNECTED each get their own text. Every other state, such as
     * IDLE or CANCELLED, shows the connect hint.
     */
    private String getProfileSummaryString(VpnProfile p) {
        String summaryString;
        VpnState state = p.getState();
        switch (state) {
            case CONNECTING:
                summaryString = mContext.getString(R.string.vpn_connecting);
                break;
            case DISCONNECTING:
                summaryString = mContext
                        .getString(R.string.vpn_disconnecting);
                break;
            case CONNECTED:
                summaryString = mContext.getString(R.string.vpn_connected);
                break;
            default:
                summaryString = mContext.getString(R.string.vpn_connect_hint);
        }
        return summaryString;
    }

    /**
     * If the keystore is locked, an unlock is requested and a "keystore_unlock" preference is
     * committed. The return value is the state checked before that request, so a locked keystore
     * yields false. A failed unlock request also yields false.
     */
    private boolean unlockKeyStore(VpnProfile p, Runnable action) {
        boolean isKeyStoreUnlocked = isKeyStoreUnlocked();
        if (!isKeyStoreUnlocked) {
            try {
                Credentials.getInstance().unlock(mContext);
                
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                
                prefs.edit().putBoolean("keystore_unlock", true).commit();
            } catch (AndroidRuntimeException e) {
                isKeyStoreUnlocked = false;
            }
        }

        return (isKeyStoreUnlocked);

    }

    private boolean isKeyStoreUnlocked() {
        boolean isKeyStoreUnlocked = false;
        // Build.VERSION.SDK is parsed from its string form. For example, "10" uses test(), while
        // "11" and above use state(), so no level is left unchecked.
        if (Integer.valueOf(Build.VERSION.SDK) <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            isKeyStoreUnlocked = mKeyStore.test() == KeyStore.NO_ERROR;

        } else if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            KeyStore.State state = mKeyStore.state();

            // Only UNLOCKED gives true; any state not listed keeps false.
            switch (state) {
                case UNLOCKED:
                    isKeyStoreUnlocked = true;
                    break;
                case LOCKED:
                    isKeyStoreUnlocked = false;
                    break;
                case UNINITIALIZED:
                    isKeyStoreUnlocked = false;
                    break;
            }
        }

        return isKeyStoreUnlocked;

    }

    private VpnProfileActor getActor(VpnProfile p) {
        // Builds a new AuthenticationActor on every call, with no caching.
        return new AuthenticationActor(mContext, p);
    }

    /**
     * Clears the active profile and actor once a connection returns to idle without a recorded
     * error.
     */
    private void onIdle() {
        if (OcsVpnApi.IS_ICS) {
            Logger.d(TAG, "onIdle");
        } else {
            Log.d(TAG, "   onIdle()");
            mActiveProfile = null;
            mConnectingActor = null;
        }
    }


    /**
     * Binds the VPN service, asks it for the status of each profile, then unbinds. Profiles are
     * reset to IDLE whenever the service cannot be reached.
     */
    private class StatusChecker {
        synchronized void check(final List<VpnProfile> list) {
            final ConditionVariable cv = new ConditionVariable();
            // Closed so that block below waits until one of the connection callbacks opens it.
            cv.close();
            // The service is started before binding, so the bind has a running service to connect
            // to.
            mVpnManager.startVpnService();

            ServiceConnection c = new ServiceConnection() {
                public synchronized void onServiceConnected(
                        ComponentName className, IBinder binder) {
                    // Opened first, so check stops waiting as soon as the service connects, while
                    // the status calls below still run in this callback.
                    cv.open();

                    IVpnService s = IVpnService.Stub.asInterface(binder);
                    for (VpnProfile p : list) {
                        try {
                            // A failure for one profile resets only that profile to IDLE, and the
                            // loop moves on to the next.
                            s.checkStatus(p);
                        } catch (Throwable e) {
                            Log.e(TAG, " --- checkStatus(): " + p.getName(), e);
                            changeState(p, VpnState.IDLE);
                        }
                    }
                    try {
                        if (mActivity != null) {
                            // Unbinds through the activity when one is set, and otherwise through
                            // the service. An IllegalArgumentException from unbinding is only
                            // logged.
                            mActivity.unbindService(this);
                        } else {
                            mService.unbindService(this);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, " --- unbindService(): ", e);
                    }
                }

                public void onServiceDisconnected(ComponentName className) {
                    cv.open();

                    // A lost service connection resets every profile in the list to IDLE.
                    setDefaultState(list);

                    try {
                        if (mActivity != null) {
                            mActivity.unbindService(this);
                        } else {
                            mService.unbindService(this);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, " --- unbindService(): ", e);
                    }
                }
            };

            // wait up to one second for the service to connect, otherwise reset the profiles to idle
            if (mVpnManager.bindVpnService(c)) {
                // For example, with no callback within 1000 ms, every profile is set to IDLE. A
                // callback arriving later can still run checkStatus and change states again.
                if (!cv.block(1000)) {
                    Log.d(TAG, "checkStatus() bindService failed");
                    setDefaultState(list);
                }
            } else {
                // If the bind request itself is refused, the profiles are reset at once without
                // waiting.
                setDefaultState(list);
            }
        }

        private void setDefaultState(List<VpnProfile> list) {
            for (VpnProfile p : list)
                changeState(p, VpnState.IDLE);
        }
    }

    /**
     * A preference row showing a profile's name as title and its state text as summary; setProfile
     * recomputes both.
     */
    private class VpnPreference extends Preference {

        VpnProfile mProfile;

        VpnPreference(Context c, VpnProfile p) {
            super(c);
            setProfile(p);
        }

        void setProfile(VpnProfile p) {
            mProfile = p;
            setTitle(p.getName());
            setSummary(getProfileSummaryString(p));
        }
    }

    /**
     * Runs the blocking OcsVpnApi connection off the calling thread. On success it starts
     * OcsVpnService; on failure it broadcasts a failed state.
     */
    private class ThreadConnect extends Thread implements Runnable {

        private String mServer;
        private String mUser;
        private String mPassword;
        private String mPsk;

        public ThreadConnect(String _server, String _user, String _password, String _psk) {
            mServer = _server;
            mUser = _user;
            mPassword = _password;
            mPsk = _psk;
        }

        @Override
        public void run() {
            // Thread.run does nothing here, because this thread was created without a Runnable
            // target.
            super.run();

            // Already set by connect; set again so the flag holds for the whole run.
            mThreadExecute = true;

            // A static guard shared through OcsVpnApi. When another connection is already in
            // progress, this thread only clears mThreadExecute and ends.
            if (!OcsVpnApi.isConnecting) {
                OcsVpnApi.isConnecting = true;
                // The activity is handed to OcsVpnApi only for the duration of connectServer and
                // cleared afterwards.
                OcsVpnApi.setContext(mActivity);

                // Listeners see CONNECTING before the blocking connect call begins.
                mVpnManager.broadcastConnectivity(
                        Util.VPN_NAME,
                        VpnState.CONNECTING,
                        NO_ERROR);

                OcsVpnApi mApi = new OcsVpnApi();
                LogFile.writeLog("-------------------------------------------------");
                LogFile.writeLog("TURN ON VPN CONNECTION (Android 4.x):");
                LogFile.writeLog("Client ID : " + mUser);
                LogFile.writeLog("Server's IP : " + mServer);
                // Blocks until the server answers; 0 (NO_ERROR) means success.
                int mErrorCode = mApi.connectServer(mServer, mUser, mPassword, mPsk);

                LogFile.writeLog("Error code: " + mErrorCode);
                OcsVpnApi.setContext(null);
                Logger.e(TAG, "ThreadConnect", "connect mErrorCode: " + mErrorCode);

                VpnPreferences vpnPreferences = new VpnPreferences(mActivity);
                if (mErrorCode == NO_ERROR) {
                    if (mActivity != null) {
                        Logger.d(TAG, "connect activity != null");
                        // VpnService.prepare returns an intent when the user still has to approve
                        // the VPN. That intent is launched with request code 0; with no intent,
                        // OcsVpnService is started directly.
                        Intent intent = VpnService.prepare(mActivity);
                        if (intent != null) {
                            Logger.d(TAG, "connect intent != null");
                            Logger.d(TAG, "startActivityForResult");
                            mActivity.startActivityForResult(intent, 0);
                        } else {
                            Logger.d(TAG, "connect intent == null");
                            Intent intent_service = new Intent(mActivity, OcsVpnService.class);
                            mActivity.startService(intent_service);
                            // When the caller is RebootActivity, it is closed once the service has
                            // been started.
                            if (mActivity.getLocalClassName().equals("RebootActivity")) {
                                mActivity.finish();
                            }
                        }
                    } else if (mService != null) {
                        Logger.d(TAG, "connect mService != null");
                        VpnService.prepare(mService);
                        Intent intent_service = new Intent(mService, OcsVpnService.class);
                        mService.startService(intent_service);
                    } else {
                        Logger.d(TAG, "connect activity == mService == null");
                    }
                } else {
                    // On any nonzero code, DISCONNECTING is broadcast with
                    // VPN_ERROR_CONNECTION_FAILED.
                    mVpnManager.broadcastConnectivity(
                            Util.VPN_NAME,
                            VpnState.DISCONNECTING,
                            VpnManager.VPN_ERROR_CONNECTION_FAILED);
                }
                // Reset only inside the guarded branch, so a thread that skipped the connection
                // leaves the other thread's flag alone.
                OcsVpnApi.isConnecting = false;
            }
            // Cleared on every path, so the next connect call can start a new thread.
            mThreadExecute = false;
        }
    }
}
