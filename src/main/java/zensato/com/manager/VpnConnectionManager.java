/*
 * Base class for the VPN connection managers. It gives subclasses a Handler, a preferences wrapper
 * and, when it is built from an Activity, a VPN controller with its profile folder already
 * created. Subclasses implement connect, disconnect and onDestroy, and connect is told what
 * triggered it through ConnectType.
 */
package zensato.com.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn.VpnController;
import zensato.com.vpn4.OcsVpnApi;

public abstract class VpnConnectionManager {

    /**
     * What caused a connect request; each subclass treats each value differently.
     */
    public enum ConnectType {
        FROM_USER,
        BOOT,
        SCREEN_ON,
        CHANGE_CONNECTION
    }
    protected Handler mHandler;
    protected Context mContext;
    protected Activity mActivity;
    protected VpnPreferences mVpnPreferences;

    protected VpnController mVpnController;

    public VpnConnectionManager (Context context) {
        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // every task a subclass posts runs on that thread.
        mHandler = new Handler();
        mVpnPreferences = new VpnPreferences(context);
        // With a non-Activity context mVpnController stays null, which is why createVpnProfile
        // checks it.
        if (context instanceof Activity) {
            mVpnController = new VpnController(context, (Activity) context);
            mVpnController.createVpnProfileFolder();
        }
    }

    abstract public void connect(Context context, ConnectType connectType);

    abstract public void disconnect(Context context);

    /**
     * Empty by default, so a manager that does not override it ignores widget disconnects.
     */
    public void disconnectWidget (Context context) {

    }

    abstract public void onDestroy(Context context);

    public void setActivity(Activity activity) {
        mActivity = activity;
        if (!OcsVpnApi.IS_ICS && mVpnPreferences.getCertIsInstall())
            mVpnController.setActivity(activity);
    }

    /**
     * Creates the profile under Util.VPN_NAME for both of the first two arguments, with the given
     * server address.
     */
    public void createVpnProfile(String ip) {
        if (mVpnController != null) {
            mVpnController.createVpnProfile(Util.VPN_NAME, Util.VPN_NAME, ip);
        }
    }

}
