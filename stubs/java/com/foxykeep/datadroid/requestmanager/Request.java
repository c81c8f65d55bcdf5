/*
 * Stand-in for DataDroid's Request (the library is served by no registry), written from this
 * app's callers: a request type with string parameters. Parcelable, because screens keep their
 * pending requests in their saved state, and equal by value (type and parameters), because
 * screens find restored and returned requests with mRequestList.contains(request).
 */
package com.foxykeep.datadroid.requestmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class Request implements Parcelable {

    private final int mRequestType;
    private final HashMap<String, String> mParams = new HashMap<String, String>();

    public Request(int requestType) {
        mRequestType = requestType;
    }

    public int getRequestType() {
        return mRequestType;
    }

    public void put(String name, String value) {
        mParams.put(name, value);
    }

    /** The parameter's value, or null when it was not put. */
    public String getString(String name) {
        return mParams.get(name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Request)) {
            return false;
        }
        Request other = (Request) o;
        return mRequestType == other.mRequestType && mParams.equals(other.mParams);
    }

    @Override
    public int hashCode() {
        return 31 * mRequestType + mParams.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestType);
        dest.writeInt(mParams.size());
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel source) {
            Request request = new Request(source.readInt());
            for (int i = source.readInt(); i > 0; i--) {
                request.put(source.readString(), source.readString());
            }
            return request;
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
