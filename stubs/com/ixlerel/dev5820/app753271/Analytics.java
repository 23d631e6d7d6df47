package com.ixlerel.dev5820.app753271;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it writes each event to the log.
 */
final class Analytics {

    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
