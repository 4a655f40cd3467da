/*
 * Parcelable value object for one secure note: category, note and site ids, a title, color and
 * body, a flag, an attribute JSON string and a unique id, with plain getters and setters. Fields
 * go into and out of a Parcel in one fixed order. toString renders most of them as a JSON-like
 * string.
 */
package com.log.me.once.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SecureNoteVC implements Parcelable {

    /**
     * Framework entry point for rebuilding notes from a Parcel, for example when one is passed in
     * an Intent or Bundle.
     */
    public static final Creator<com.log.me.once.models.SecureNoteVC> CREATOR
            = new Creator<com.log.me.once.models.SecureNoteVC>() {
        public com.log.me.once.models.SecureNoteVC createFromParcel(Parcel in) {
            return new com.log.me.once.models.SecureNoteVC(in);
        }

        public com.log.me.once.models.SecureNoteVC[] newArray(int size) {
            return new com.log.me.once.models.SecureNoteVC[size];
        }
    };
    /**
     * Numeric ids start at -1 and strings start empty until set; attributeJSON starts null.
     */
    int categoryId = -1;
    int noteId = -1;
    int siteId = -1;
    String title = "";
    String color = "";
    String body = "";
    int flag = 0;
    String attributeJSON;
    String uniqId = "";

    public SecureNoteVC() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other shifts every later value.
     */
    public SecureNoteVC(Parcel in) {
        categoryId = in.readInt();
        noteId = in.readInt();
        siteId = in.readInt();
        title = in.readString();
        color = in.readString();
        body = in.readString();
        flag = in.readInt();
        attributeJSON = in.readString();
        uniqId = in.readString();
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getAttributeJSON() {
        return attributeJSON;
    }

    public void setAttributeJSON(String attributeJSON) {
        this.attributeJSON = attributeJSON;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public String getUniqId() {
        return uniqId;
    }

    public void setUniqId(String uniqId) {
        this.uniqId = uniqId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(categoryId);
        parcel.writeInt(noteId);
        parcel.writeInt(siteId);
        parcel.writeString(title);
        parcel.writeString(color);
        parcel.writeString(body);
        parcel.writeInt(flag);
        parcel.writeString(attributeJSON);
        parcel.writeString(uniqId);
    }

    /**
     * Builds the text by plain concatenation: string values are wrapped in quotes as they are,
     * newlines are removed from body only, and uniqId is not included.
     */
    @Override
    public String toString() {
        return "{" +
                "\"categoryId\":" + categoryId +
                ", \"flag\":" + flag +
                ", \"noteId\":" + noteId +
                ", \"siteId\":" + siteId +
                ", \"title\":\"" + title + "\"" +
                ", \"color\":\"" + color + "\"" +
                ", \"attributeJSON\":\"" + attributeJSON + "\"" +
                ", \"body\":\"" + body.replace("\n","") + "\"" +
                '}';
    }
}
