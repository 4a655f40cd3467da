package com.log.me.once.models;

/**
 * One swatch of the wallet colour picker: a colour string Color.parseColor accepts ("#RRGGBB")
 * and whether it is the chosen one.
 */
public class WalletColor {
    boolean selected;
    String color;

    public WalletColor(boolean selected, String color) {
        this.selected = selected;
        this.color = color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getColor() {
        return color;
    }
}
