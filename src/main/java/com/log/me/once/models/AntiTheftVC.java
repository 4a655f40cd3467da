/*
 * Holds one device's status, location (latitude/longitude) and descriptive fields, and makes it
 * Parcelable so it can travel inside an Intent or Bundle. writeToParcel flattens the fields and
 * CREATOR rebuilds an instance through the Parcel constructor. A Parcel is read back by position,
 * so both methods must handle every field in the same order with the same types. A new field has
 * to be added at the same place in both, or every later value shifts.
 */
package com.log.me.once.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the user's devices as GET /rest/devices lists it, passed to the map screen through a
 * Parcel.
 */
public class AntiTheftVC implements Parcelable {

    /**
     * Android finds the factory through a public static field that must be named CREATOR. Without
     * it the object cannot be taken back out of a Parcel.
     */
    public static final Creator<AntiTheftVC> CREATOR = new Creator<AntiTheftVC>() {
        public AntiTheftVC createFromParcel(Parcel in) {
            return new AntiTheftVC(in);
        }

        public AntiTheftVC[] newArray(int size) {
            return new AntiTheftVC[size];
        }
    };

    int id;
    int type;
    int flag;
    double latitude;
    double longitude;
    String address;
    String name;
    long created;
    long updated;
    String modelName;
    String serialNumber;
    String osName;
    String osVersion;

    public AntiTheftVC() {
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    public AntiTheftVC(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        flag = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // readString returns null when null was written, so the text fields can come back null as
        // well as filled.
        address = in.readString();
        name = in.readString();
        created = in.readLong();
        updated = in.readLong();
        modelName = in.readString();
        serialNumber = in.readString();
        osName = in.readString();
        osVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int, double, string and long writes must match the reads in the constructor type for
        // type. For example, writing updated as an int here would corrupt modelName and every
        // field read after it.
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(flag);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(address);
        dest.writeString(name);
        dest.writeLong(created);
        dest.writeLong(updated);
        dest.writeString(modelName);
        dest.writeString(serialNumber);
        dest.writeString(osName);
        dest.writeString(osVersion);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
