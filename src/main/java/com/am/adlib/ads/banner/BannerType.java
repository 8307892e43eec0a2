/*
 * Banner kinds, each with its integer code; the only one, Url, has code 1.
 */
package com.am.adlib.ads.banner;

public enum BannerType {
    Url(1);

    private final int value;

    BannerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
