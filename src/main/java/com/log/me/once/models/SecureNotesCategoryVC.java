/*
 * Groups secure notes under one category, pairing a category name and id with the list of notes
 * that belong to it.
 */
package com.log.me.once.models;

import java.util.ArrayList;

public class SecureNotesCategoryVC {
    ArrayList<SecureNoteVC> categoryItemList = new ArrayList<SecureNoteVC>();
    String categoryName = "";
    int categoryId = -1;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public ArrayList<SecureNoteVC> getCategoryItemList() {
        return categoryItemList;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes by the caller show up
     * here.
     */
    public void setCategoryItemList(ArrayList<SecureNoteVC> categoryItemList) {
        this.categoryItemList = categoryItemList;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
}
