package com.am.adlib.ads.banner;

import android.net.Uri;

import com.am.adlib.AppInfo;
import com.am.adlib.PrefsStore;
import com.am.adlib.net.RequestSender;

/**
 * Fills a banner's text in for this app and device: {package_name}, {app_label},
 * {ip} and {country} are replaced by their values, URL-encoded where the text is a URL.
 */
public final class TextProcessor {

    public static String process(String text, PrefsStore storage, RequestSender sender,
                                 AppInfo appInfo, boolean isUrl) {
        final String[][] values = {
                {"{package_name}", appInfo.getPackageName()},
                {"{app_label}", appInfo.getAppLabel()},
                {"{ip}", storage.getString("adlib_dt", "ip")},
                {"{country}", storage.getString("adlib_dt", "cn")},
        };
        for (String[] value : values) {
            text = text.replace(value[0], isUrl ? Uri.encode(value[1]) : value[1]);
        }
        return text;
    }
}
