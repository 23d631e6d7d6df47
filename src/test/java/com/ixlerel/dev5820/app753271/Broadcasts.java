package com.ixlerel.dev5820.app753271;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Collects the local broadcasts of the given actions, and waits for work on other threads. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        forgetEarlierTests(context);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * LocalBroadcastManager keeps one instance for the process; a new test has a new application,
     * so the receivers that earlier tests registered are dropped with the old instance.
     */
    static void forgetEarlierTests(Context context) {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field appContext = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            appContext.setAccessible(true);
            Object manager = instance.get(null);
            if (manager != null && appContext.get(manager) != context.getApplicationContext()) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The first broadcast of that action, waiting up to ten seconds for it. */
    Intent await(String action) {
        for (int i = 0; i < 1000; i++) {
            Intent intent = find(action);
            if (intent != null) {
                return intent;
            }
            idle(10);
        }
        fail("no broadcast " + action + " among " + received);
        return null;
    }

    Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
