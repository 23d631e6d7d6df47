/*
 * Tests tapping and long-pressing tracks on the player screens, with track files served over HTTP
 * by HttpFiles. Before each test it serves remote.mp3 and a second URL expected to fail with 404,
 * and creates a local tagged.mp3 whose artist, album and genre come from
 * ShadowMediaMetadataRetriever. open saves a three-track playlist under the file name the screen
 * loads, then calls ScreensTest.open. The server is stopped after each test.
 */
package com.ixlerel.dev5820.app753271;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {
    final Application app = RuntimeEnvironment.getApplication();
    HttpFiles http;
    String remote;
    String missing;
    File tagged;

    @Before
    public void tracks() throws Exception {
        http = new HttpFiles();
        remote = http.serve("/songs/remote.mp3", "audio/mpeg", new byte[] {9, 8, 7});
        // Served with no type and no body; the tests below expect a fetch of this URL to report
        // 404.
        missing = http.serve("/songs/missing.mp3", null, null);
        tagged = new File(app.getFilesDir(), "tagged.mp3");
        // An empty file is enough here: its tags come from the shadow retriever, keyed by this
        // path.
        tagged.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
    }

    @After
    public void stopServer() {
        http.stop();
    }

    private <T extends Audioplayer_1590191667_009bd7a68a> T open(Class<T> screen) throws Exception {
        Playlist playlist = new Playlist("tracks", "Tracks");
        playlist.tracks.add(new AudioItem("Remote", "Fetched first", remote, "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Missing", "Not there", missing, "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Tagged", "On the device", tagged.getPath(), "audio/mpeg"));
        // The file name is the screen's simple name plus ".playlist". This must match the name the
        // screen loads, or its bundled tracks appear instead.
        new Playlist.PlaylistStorage(playlist).save(app, screen.getSimpleName() + ".playlist");
        return ScreensTest.open(screen);
    }

    private static AlertDialog infoDialog(Audioplayer_1590191667_009bd7a68a screen, int position) {
        ScreensTest.track(screen, position).performLongClick();
        // Waits up to 500 rounds of Broadcasts.idle(10), until the screen sets infoDialogRequested
        // or any toast appears. The flag is never cleared here, so callers reset it before the
        // next long press.
        for (int i = 0; i < 500 && !screen.infoDialogRequested && ShadowToast.getLatestToast() == null; i++) {
            Broadcasts.idle(10);
        }
        // Returns null when the wait ended on a toast, or when it ran out with no dialog.
        return screen.infoDialogRequested ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void aTapFetchesARemoteTrackAndPlaysIt() throws Exception {
        Audioplayer_1590191667_009bd7a68a screen = open(Audioplayer_1590191667_009bd7a68a.class);

        ScreensTest.track(screen, 0).performClick();
        // The tap fetches the remote file and then starts AudioService. run returns only services
        // that are not IntentService subclasses, so exactly one intent is left.
        List<Intent> started = StartedServices.run(app);

        assertEquals(1, started.size());
        String path = started.get(0).getStringExtra(AudioService.EXTRA_PATH);
        assertTrue(path.endsWith("remote.mp3"));
        // Registers the fetched path with ShadowMediaPlayer: a 1000 ms duration and a preparation
        // delay of 0. Without this the shadow player has no media for the path, and isPlaying
        // could not be checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(Robolectric.buildService(AudioService.class, started.get(0)).create().startCommand(0, 1).get().isPlaying());
    }

    @Test
    public void aFailedFetchShowsItsMessage() throws Exception {
        Audioplayer_1590191667_009bd7a68a screen = open(Audioplayer_1590191667_009bd7a68a.class);

        ScreensTest.track(screen, 1).performClick();

        // After a failed fetch no AudioService is started. The same error text appears as a toast
        // and is kept in lastErrorMessage.
        assertTrue(StartedServices.run(app).isEmpty());
        assertTrue(screen.lastErrorMessage.contains("404"));
        assertEquals(screen.lastErrorMessage, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressShowsTheTagsOrTheTitleAndLocationOrAToast() throws Exception {
        Audioplayer_1590191667_009bd7a68a screen = open(Audioplayer_1590191667_009bd7a68a.class);

        AlertDialog dialog = infoDialog(screen, 2);
        // For a tagged track the message is artist, album and genre, then the location, one per
        // line. The title is the track title.
        assertEquals("The Artist\nThe Album\nJazz\n" + tagged.getPath(), shadowOf(dialog).getMessage().toString());
        assertEquals("Tagged", shadowOf(dialog).getTitle().toString());

        screen.infoDialogRequested = false;
        dialog = infoDialog(screen, 0);
        // The remote URL has no tags, so the message is only its location.
        assertEquals(remote, shadowOf(dialog).getMessage().toString());
        assertEquals("Remote", shadowOf(dialog).getTitle().toString());

        screen.infoDialogRequested = false;
        // Makes the retriever throw for this path, so the screen shows unable_to_get_track_info
        // instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(tagged.getPath()), new IllegalArgumentException("bad file"));
        assertNull(infoDialog(screen, 2));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherScreensShowTheirOwnInfo() throws Exception {
        Audioplayer_1590191897_767d8ebe6a withDescription = open(Audioplayer_1590191897_767d8ebe6a.class);
        AlertDialog dialog = infoDialog(withDescription, 2);
        // This screen puts the track's description where the first screen puts its location.
        assertEquals("The Artist\nThe Album\nJazz\nOn the device", shadowOf(dialog).getMessage().toString());

        Audioplayer_1590192048_90f775f5e6 withLocation = open(Audioplayer_1590192048_90f775f5e6.class);
        dialog = infoDialog(withLocation, 0);
        assertEquals(remote, shadowOf(dialog).getMessage().toString());
        ScreensTest.track(withLocation, 1).performClick();
        // A tap on the failing track on this screen also reports the 404.
        StartedServices.run(app);
        assertTrue(withLocation.lastErrorMessage.contains("404"));
    }
}
