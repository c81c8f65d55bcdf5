/*
 * Stand-in for the Android 2.x host's hidden android.net.vpn.L2tpProfile, which the SDK no longer
 * carries and no registry serves; written from this app's callers.
 */
package android.net.vpn;

import android.os.Parcel;

/**
 * An L2TP profile, optionally with a tunnel secret.
 */
public class L2tpProfile extends VpnProfile {
    private static final long serialVersionUID = 1L;

    private boolean mSecret;
    private String mSecretString;

    public L2tpProfile() {
    }

    @Override
    public VpnType getType() {
        return VpnType.L2TP;
    }

    public boolean isSecretEnabled() {
        return mSecret;
    }

    public String getSecretString() {
        return mSecretString;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(mSecret ? 1 : 0);
        parcel.writeString(mSecretString);
    }
}
