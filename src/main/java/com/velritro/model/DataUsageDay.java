/*
 * Holds one day's counts of WiFi data, 3G data used and 3G data saved, and lets them travel
 * between Android components as a Parcelable. The private Parcel constructor reads the three ints
 * in the same order that writeToParcel writes them, so the two must always change together.
 */
package com.velritro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DataUsageDay implements Parcelable {

	private int mWiFiData;
	private int m3gDataUsed;
	private int m3gDataSaved;
	
	public static final Parcelable.Creator<DataUsageDay> CREATOR = new Parcelable.Creator<DataUsageDay>() {
		public DataUsageDay createFromParcel(Parcel in) {
			return new DataUsageDay(in);
		}

		public DataUsageDay[] newArray(int size) {
			return new DataUsageDay[size];
		}
	};

	
	public DataUsageDay() {
		
	}
	
	public DataUsageDay(int wifi, int m3gUsed, int m3gSave) {
		mWiFiData = wifi;
		m3gDataUsed = m3gUsed;
		m3gDataSaved = m3gSave;
	}
	
	public int getWiFiData() {
		return mWiFiData;
	}

	public void setWiFiData(int value) {
		mWiFiData = value;
	}
	
	public int get3gDataUsed() {
		return m3gDataUsed;
	}

	public void set3gDataUsed(int value) {
		this.m3gDataUsed = value;
		// Setting 3G usage also overwrites the saved figure with a third of it, truncated: 10
		// gives 3 and 2 gives 0. Call set3gDataSaved afterwards to keep a different value.
		m3gDataSaved = (int)(value/3f);
	}
	
	public int get3gDataSaved() {
		return m3gDataSaved;
	}

	public void set3gDataSaved(int value) {
		m3gDataSaved = value;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("\nWiFi: ");
		sb.append(this.mWiFiData);
		sb.append(" 3G: ");
		sb.append(this.m3gDataUsed);
		sb.append(" 3Gsaved: ");
		sb.append(this.m3gDataSaved);
		
		return sb.toString();
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mWiFiData);
        dest.writeInt(m3gDataUsed);
        dest.writeInt(m3gDataSaved);
    }


    private DataUsageDay(Parcel in) {
        mWiFiData   = in.readInt();
        m3gDataUsed = in.readInt();
        m3gDataSaved = in.readInt();
    }
}
