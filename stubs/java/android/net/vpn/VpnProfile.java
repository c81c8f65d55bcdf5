/*
 * Stand-in for the Android 2.x host's hidden android.net.vpn.VpnProfile, which the SDK no longer
 * carries and no registry serves; written from this app's callers. Serializable, since the app
 * writes profiles to a file.
 */
package android.net.vpn;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A VPN profile: id, name, server and the state it was last seen in.
 */
public abstract class VpnProfile implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private String mId;
    private String mName;
    private String mServerName;
    private VpnState mState = VpnState.IDLE;

    public abstract VpnType getType();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setServerName(String serverName) {
        mServerName = serverName;
    }

    public VpnState getState() {
        return mState;
    }

    public void setState(VpnState state) {
        mState = state;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mId);
        parcel.writeString(mName);
        parcel.writeString(mServerName);
        parcel.writeString(mState.name());
    }
}
