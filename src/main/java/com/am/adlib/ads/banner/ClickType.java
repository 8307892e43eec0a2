/*
 * Click kinds, each with its integer code; events carry Banner's 1 as click_type.
 */
package com.am.adlib.ads.banner;

public enum ClickType {
    Banner(1);

    private final int value;

    ClickType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
