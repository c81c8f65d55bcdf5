/*
 * Stand-in for the Android 2.x host's hidden android.net.vpn.L2tpIpsecPskProfile, which the SDK
 * no longer carries and no registry serves; written from this app's callers.
 */
package android.net.vpn;

import android.os.Parcel;

/**
 * An L2TP profile over IPsec authenticated with a preshared key.
 */
public class L2tpIpsecPskProfile extends L2tpProfile {
    private static final long serialVersionUID = 1L;

    private String mPresharedKey;

    @Override
    public VpnType getType() {
        return VpnType.L2TP_IPSEC_PSK;
    }

    public String getPresharedKey() {
        return mPresharedKey;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(mPresharedKey);
    }
}
