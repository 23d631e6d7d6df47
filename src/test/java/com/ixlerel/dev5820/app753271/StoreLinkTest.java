/*
 * Checks which store link Googleplay_1590192197_70c97ed155.runIntent opens. The result depends on
 * the manufacturer set through ShadowBuild, on whether any activity can handle the link, and on
 * the sublink string. nextLink reads back the ACTION_VIEW intent that was started. withSublink
 * builds a context that swaps the sublink resource, to test a query that holds no app id.
 */
package com.ixlerel.dev5820.app753271;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    final Application app = RuntimeEnvironment.getApplication();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private String nextLink() {
        // Returns null when nothing was started, so the next line then throws instead of failing
        // the assertion.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void opensGooglePlay() {
        new Googleplay_1590192197_70c97ed155().runIntent(activity);
        assertEquals("market://details?id=com.ixlerel.dev5820.app753271", nextLink());
    }

    @Test
    public void opensTheWebPageWhereNoStoreAppHandlesTheLink() {
        // Makes startActivity throw when no activity resolves the intent. With only an http
        // browser registered, the Amazon app link fails, and the expected web page link is the one
        // opened.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        ShadowBuild.setManufacturer("Amazon");

        new Googleplay_1590192197_70c97ed155().runIntent(activity);

        assertEquals("http://www.amazon.com/gp/mas/dl/com.ixlerel.dev5820.app753271", nextLink());
    }

    @Test
    public void opensAmazonAndShowsAToastWithoutAnAppId() {
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1590192197_70c97ed155().runIntent(activity);
        assertEquals("amzn://apps/com.ixlerel.dev5820.app753271", nextLink());

        // A developer query holds no app id. On Amazon nothing is started, and the
        // unable_to_open_market_link toast is shown instead.
        new Googleplay_1590192197_70c97ed155().runIntent(withSublink("developer?name=Someone"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensTheGalaxyStoreOrNothing() {
        ShadowBuild.setManufacturer("samsung");
        new Googleplay_1590192197_70c97ed155().runIntent(activity);
        assertEquals("https://galaxystore.samsung.com/detail/com.ixlerel.dev5820.app753271", nextLink());

        // On samsung the same query also starts nothing. This test checks no toast.
        new Googleplay_1590192197_70c97ed155().runIntent(withSublink("developer?name=Someone"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A context whose store query is the given one. */
    private Context withSublink(final String sublink) {
        final Resources base = activity.getResources();
        // Only getString for the sublink id is replaced; every other id goes to the activity's own
        // resources.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1590192197_70c97ed155_sublink ? sublink : base.getString(id);
            }
        };
        final Context application = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // The swapped resources are reachable only through getApplicationContext().getResources(),
        // so the override takes effect only where runIntent reads the sublink by that path.
        return new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return application;
            }
        };
    }
}
