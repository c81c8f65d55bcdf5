/*
 * Stand-in for the Android 2.x host's hidden android.net.vpn.L2tpIpsecProfile, which the SDK no
 * longer carries and no registry serves; written from this app's callers.
 */
package android.net.vpn;

import android.os.Parcel;

/**
 * An L2TP profile over IPsec authenticated with certificates: the CA and user certificate are
 * named by their keystore entries.
 */
public class L2tpIpsecProfile extends L2tpProfile {
    private static final long serialVersionUID = 1L;

    private String mCaCertificate;
    private String mUserCertificate;

    @Override
    public VpnType getType() {
        return VpnType.L2TP_IPSEC;
    }

    public void setCaCertificate(String name) {
        mCaCertificate = name;
    }

    public void setUserCertificate(String name) {
        mUserCertificate = name;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(mCaCertificate);
        parcel.writeString(mUserCertificate);
    }
}
