/*
 * Groups secure wallet entries under one type, holding the type's name, an id that starts at -1,
 * and the list of entries.
 */
package com.log.me.once.models;

import java.util.ArrayList;

public class SecureWalletTypeVC {
    ArrayList<SecureWalletVC> typeItemList = new ArrayList<SecureWalletVC>();
    String typeName = "";
    int typeId = -1;

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public ArrayList<SecureWalletVC> getTypeItemList() {
        return typeItemList;
    }

    /**
     * Keeps a reference to the caller's list, not a copy.
     */
    public void setTypeItemList(ArrayList<SecureWalletVC> walletItemList) {
        this.typeItemList = walletItemList;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }


}
