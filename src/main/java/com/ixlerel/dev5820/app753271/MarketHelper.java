package com.ixlerel.dev5820.app753271;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Tells which store the device has and opens store links.
 */
final class MarketHelper {

    private MarketHelper() {
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The app id of a store query such as "details?id=com.example.app&amp;hl=en", or "" where it has
     * none.
     */
    static String extractAppId(String data) {
        int start = data.indexOf("id=");
        if (start < 0 || (start > 0 && data.charAt(start - 1) != '?' && data.charAt(start - 1) != '&')) {
            return "";
        }
        start += 3;
        int end = data.indexOf('&', start);
        return end < 0 ? data.substring(start) : data.substring(start, end);
    }

    static String resolveSamsungId(Context context, String data) {
        String appId = extractAppId(data);
        return appId.length() > 0 ? "https://galaxystore.samsung.com/detail/" + appId : "";
    }

    /**
     * Views the click link; where nothing handles it, views the open link.
     */
    static void openLink(Context context, String click, String open) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(click)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(open)));
        }
    }
}
