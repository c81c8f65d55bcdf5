/*
 * Holds one VPN server entry as parsed from the web service: a display country name, two addresses
 * and a default flag. It converts itself to ContentValues for the provider's dbPerson table.
 */
package com.peltatro.model;

import android.content.ContentValues;

import com.peltatro.provider.PoCContent;

public class VPNServer implements Comparable<VPNServer> {

    private String mCountry;
    private String mIpWithCert;
    private String mIp;
    private boolean mDefault;

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    public String getIpWithCert() {
        return mIpWithCert;
    }

    public void setIpWithCert(String ip) {
        this.mIpWithCert = ip;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    public boolean isDefault() {
        return mDefault;
    }

    public void setDefault(boolean aDefault) {
        mDefault = aDefault;
    }

    /**
     * Orders only by the first letter of the lowercased country, so "Alpha" and "Avon" compare
     * equal, and a null or empty country throws instead of comparing.
     */
    public int compareTo(VPNServer another) {
        if (another.getCountry().toLowerCase().charAt(0) > getCountry().toLowerCase().charAt(0))
            return -1;
        else if (another.getCountry().toLowerCase().charAt(0) < getCountry().toLowerCase().charAt(0))
            return 1;
        return 0;
    }

    /**
     * The certificate address goes into the "ip" column and the plain address into
     * "ipwithoutencrypt". No _id is put here, and the boolean flag is stored in the integer
     * column.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(PoCContent.DbPerson.Columns.COUNTRY.getName(), mCountry);
        cv.put(PoCContent.DbPerson.Columns.DEFAULT.getName(), mDefault);
        cv.put(PoCContent.DbPerson.Columns.IP.getName(), mIpWithCert);
        cv.put(PoCContent.DbPerson.Columns.IPWITHOUTECNRYPT.getName(), mIp);
        return cv;
    }

    @Override
    public String toString() {
        return "\nCountry: " + mCountry + "\tIpWithCert: " + mIpWithCert + "\tmIp: " + mIp + "\tdefault? " + mDefault;
    }
}
