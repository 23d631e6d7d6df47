/*
 * Takes each intent queued by startService; it runs IntentService subclasses to completion under
 * Robolectric and hands every other intent back to the caller.
 */
package com.ixlerel.dev5820.app753271;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the intent services that the app started, as Android would, and waits until each is done. */
final class StartedServices {

    private StartedServices() {
    }

    /** Runs each started intent service in turn, and returns the other intents started. */
    @SuppressWarnings("unchecked")
    static List<Intent> run(Application app) throws Exception {
        List<Intent> others = new ArrayList<>();
        // The loop keeps going until the queue is empty. A service started by one that is running
        // gets queued, and this same loop runs it too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Every started intent must name an explicit component, because getComponent is read
            // without a null check.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(type)) {
                others.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller =
                    Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
            // Polls until the service calls stopSelf, with Broadcasts.idle(10) between polls. The
            // test fails after 1000 polls.
            for (int i = 0; !shadowOf(controller.get()).isStoppedBySelf(); i++) {
                if (i == 1000) {
                    fail(type.getSimpleName() + " did not finish");
                }
                Broadcasts.idle(10);
            }
            Broadcasts.idle(0);
        }
        return others;
    }
}
