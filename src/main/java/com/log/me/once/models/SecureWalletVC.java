package com.log.me.once.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One wallet card, passed between the wallet screens through a Parcel. The card fields are the
 * decrypted values; typeId is the local id of its card type (wallet_type.json), -1 when unknown.
 */
public class SecureWalletVC implements Parcelable {

    public static final Creator<SecureWalletVC> CREATOR = new Creator<SecureWalletVC>() {
        public SecureWalletVC createFromParcel(Parcel in) {
            return new SecureWalletVC(in);
        }

        public SecureWalletVC[] newArray(int size) {
            return new SecureWalletVC[size];
        }
    };

    int id = -1;
    int typeId = -1;
    String color = "";
    String note = "";
    String name = "";
    String issuer = "";
    String number = "";
    String code = "";
    String month = "";
    String year = "";
    String type = "";
    String uniqId = "";
    /**
     * Base64 screenshot of the card, only written into the recent-activity data (toString); it
     * is not parcelled.
     */
    String image = "";

    public SecureWalletVC() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public SecureWalletVC(Parcel in) {
        id = in.readInt();
        typeId = in.readInt();
        color = in.readString();
        note = in.readString();
        name = in.readString();
        issuer = in.readString();
        number = in.readString();
        code = in.readString();
        month = in.readString();
        year = in.readString();
        type = in.readString();
        uniqId = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * Callers pass a map lookup; an id missing from the map unboxes to a NullPointerException,
     * which they catch.
     */
    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUniqId() {
        return uniqId;
    }

    public void setUniqId(String uniqId) {
        this.uniqId = uniqId;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(typeId);
        parcel.writeString(color);
        parcel.writeString(note);
        parcel.writeString(name);
        parcel.writeString(issuer);
        parcel.writeString(number);
        parcel.writeString(code);
        parcel.writeString(month);
        parcel.writeString(year);
        parcel.writeString(type);
        parcel.writeString(uniqId);
    }

    /**
     * JSON text of the card, stored as the data of a recent-activity row; RecentActivity reads it
     * back with the same keys to reopen the card.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("note", note);
            jsonObject.put("code", code);
            jsonObject.put("color", color);
            jsonObject.put("month", month);
            jsonObject.put("year", year);
            jsonObject.put("issuer", issuer);
            jsonObject.put("name", name);
            jsonObject.put("number", number);
            jsonObject.put("type", type);
            jsonObject.put("image", image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
