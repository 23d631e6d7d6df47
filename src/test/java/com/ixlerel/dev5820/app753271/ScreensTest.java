/*
 * Robolectric tests for the launcher list and the player screens. The static helpers open and
 * track are also used by TrackActionsTest. open calls Broadcasts.forgetEarlierTests, binds the
 * audio cache service, builds the screen and runs the intent services it starts through
 * StartedServices until the grid has an adapter. track then takes a row view from that grid.
 */
package com.ixlerel.dev5820.app753271;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the screen, with the audio cache service there to bind to, and runs the services it
     * starts until its grid shows a playlist.
     */
    static <T extends Audioplayer_1590191667_009bd7a68a> T open(Class<T> screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Broadcasts.forgetEarlierTests(app);
        Intent bind = new Intent(app, AudioCacheService.class);
        // Gives Robolectric the binder of a created AudioCacheService, so a bindService call for
        // that component connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class, bind).create().get().onBind(bind));
        T activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        // Runs at most five rounds, because one service run can start further services, and stops
        // early once the adapter is set. If the adapter is still null after five rounds, open
        // returns anyway.
        for (int i = 0; i < 5 && grid.getAdapter() == null; i++) {
            StartedServices.run(RuntimeEnvironment.getApplication());
        }
        Broadcasts.idle(0);
        return activity;
    }

    static TextView track(Activity activity, int position) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // so position must be a visible row. The cast means each row view must be a TextView.
        return (TextView) grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void launcherOpensEachPlayerAndTheStoreLink() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        Class<?>[] players = {Audioplayer_1590191667_009bd7a68a.class, Audioplayer_1590191897_767d8ebe6a.class,
                Audioplayer_1590192048_90f775f5e6.class};
        for (int i = 0; i < players.length; i++) {
            // Positions 0 to 2 open the three players in this order, and position 3 opens the
            // store link. getNextStartedActivity removes each intent it returns, so every round
            // checks only the activity its own click started.
            list.performItemClick(null, i, i);
            assertEquals(players[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
        list.performItemClick(null, 3, 3);
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals("market://details?id=com.ixlerel.dev5820.app753271", store.getDataString());
    }

    @Test
    public void aScreenWithoutASavedPlaylistShowsTheBundledTracksAndSavesThem() throws Exception {
        Audioplayer_1590192048_90f775f5e6 screen = open(Audioplayer_1590192048_90f775f5e6.class);

        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.grid)).getAdapter().getItemCount());
        assertEquals("Morning", track(screen, 0).getText().toString());
        // The screen wrote its bundled playlist to the file it names in playlistFile, and its
        // status reads SAVED.
        assertTrue(app.getFileStreamPath(screen.playlistFile).exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1590192048_90f775f5e6_PlaylistManager.readStatus(screen));
    }

    @Test
    public void aScreenWithASavedPlaylistShowsIt() throws Exception {
        // Saves a one-track playlist under the file name this screen loads, so the screen shows it
        // in place of its bundled tracks.
        PlaylistManagersTest.savedPlaylist("Audioplayer_1590191897_767d8ebe6a.playlist");

        Audioplayer_1590191897_767d8ebe6a screen = open(Audioplayer_1590191897_767d8ebe6a.class);

        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.grid)).getAdapter().getItemCount());
        assertEquals("Saved track", track(screen, 0).getText().toString());
    }
}
