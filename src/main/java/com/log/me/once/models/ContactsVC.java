package com.log.me.once.models;

/**
 * A contact of the device address book that can be invited: display name, e-mail address, photo
 * URI ("" when the contact has none) and whether it is picked in the invite list.
 */
public class ContactsVC {
    String name = "";
    String email = "";
    String imgUrl = "";
    boolean isSelected = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
