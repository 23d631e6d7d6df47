package com.ixlerel.dev5820.app753271;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    static final String EXTRA = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.";
    static final String M0906 = "Audioplayer_1590190906_0c679c9589";
    static final String M1667 = "Audioplayer_1590191667_009bd7a68a";
    static final String M1897 = "Audioplayer_1590191897_767d8ebe6a";
    static final String M2048 = "Audioplayer_1590192048_90f775f5e6";

    final Application app = RuntimeEnvironment.getApplication();

    static String prefix(String screen) {
        return "com.ixlerel.dev5820.app753271." + screen + ".PlaylistManager.";
    }

    private Broadcasts listen(String screen) {
        String broadcast = prefix(screen) + "broadcast.";
        return new Broadcasts(app, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    private static Intent intent(String screen, String action) throws Exception {
        Class<?> manager = Class.forName("com.ixlerel.dev5820.app753271." + screen + "_PlaylistManager");
        return new Intent(prefix(screen) + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
    }

    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> run(Intent intent) throws Exception {
        Class<? extends Service> manager = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    static Playlist savedPlaylist(String file) throws Exception {
        Playlist playlist = new Playlist("saved-id", "Saved");
        playlist.tracks.add(new AudioItem("Saved track", "Kept on disk", "http://tracks.invalid/saved.mp3", "audio/mpeg"));
        new Playlist.PlaylistStorage(playlist).save(RuntimeEnvironment.getApplication(), file);
        return playlist;
    }

    private Playlist readBack(String file) throws Exception {
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, file);
        return storage.readPlaylist(app);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        savedPlaylist("fresh.json");
        Broadcasts broadcasts = listen(M1667);

        run(Audioplayer_1590191667_009bd7a68a_PlaylistManager.createLoadIntent(app, "fresh.json"));

        Intent loaded = broadcasts.await(prefix(M1667) + "broadcast.PLAYLIST_LOADED");
        assertEquals("saved-id", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1590191667_009bd7a68a_PlaylistManager.getCurrentPlaylist();
        assertEquals("Saved track", current.tracks.get(0).title);
        assertSame(current, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1590191667_009bd7a68a_PlaylistManager.readStatus(app));
    }

    /** Stale (too old, or dated in the future), missing and unreadable playlists, on each manager. */
    @Test
    public void reportsAPlaylistThatIsNotLoadedWithItsStatus() throws Exception {
        for (String screen : new String[] {M0906, M1667, M1897, M2048}) {
            savedPlaylist("old.json");
            app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            savedPlaylist("future.json");
            app.getFileStreamPath("future.json").setLastModified(System.currentTimeMillis() + 3600000L);
            try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
                out.write("{ not a playlist".getBytes());
            }
            String[][] cases = {{"old.json", "STALE"}, {"future.json", "STALE"}, {"none.json", "NOT_FOUND"},
                    {"broken.json", "ERROR_LOADING"}};
            for (String[] loadCase : cases) {
                Broadcasts broadcasts = listen(screen);
                run(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", loadCase[0]));
                Intent notLoaded = broadcasts.await(prefix(screen) + "broadcast.PLAYLIST_NOT_LOADED");
                assertEquals(screen + " " + loadCase[0], loadCase[1], notLoaded.getStringExtra(EXTRA + "STATUS"));
                assertEquals(loadCase[0], notLoaded.getStringExtra(EXTRA + "FILENAME"));
            }
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1590192048_90f775f5e6_PlaylistManager.readStatus(app));
    }

    private Playlist expandAndSave(String screen, String file) throws Exception {
        Broadcasts broadcasts = listen(screen);
        run(intent(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("base", broadcasts.await(prefix(screen) + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(file, broadcasts.await(prefix(screen) + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(3, AudioService.getPlaylist().tracks.size());
        Playlist saved = readBack(file);
        assertEquals("base", saved.id);
        assertEquals("Base", saved.name);
        assertEquals(3, saved.tracks.size());
        AudioItem first = saved.tracks.get(0);
        assertEquals("Morning", first.title);
        assertEquals("The first track", first.description);
        assertEquals("http://tracks.invalid/morning.mp3", first.location);
        assertEquals("audio/mpeg", first.type);
        return saved;
    }

    private static Playlist base() {
        Playlist playlist = new Playlist("base", "Base");
        playlist.description = "description";
        playlist.author = "author";
        playlist.genre = "genre";
        playlist.copyright = "copyright";
        playlist.artwork = "artwork";
        playlist.settings = "settings";
        playlist.currentIndex = 2;
        playlist.position = 1500;
        playlist.shuffle = true;
        playlist.repeat = true;
        return playlist;
    }

    @Test
    public void expandsTheCurrentPlaylistWithTheArraysAndSavesIt() throws Exception {
        Audioplayer_1590191667_009bd7a68a_PlaylistManager.setCurrentPlaylist(base());
        Playlist saved = expandAndSave(M1667, "1667.json");
        assertEquals("description artwork author copyright", saved.description + " " + saved.artwork + " "
                + saved.author + " " + saved.copyright);
        assertEquals(null, saved.genre);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1590191667_009bd7a68a_PlaylistManager.readStatus(app));
        assertEquals(3, Audioplayer_1590191667_009bd7a68a_PlaylistManager.getCurrentPlaylist().tracks.size());

        Audioplayer_1590190906_0c679c9589_PlaylistManager.setCurrentPlaylist(base());
        saved = expandAndSave(M0906, "0906.json");
        assertEquals("description artwork author settings", saved.description + " " + saved.artwork + " "
                + saved.author + " " + saved.settings);
        assertEquals(null, saved.copyright);

        Audioplayer_1590191897_767d8ebe6a_PlaylistManager.setPlaylist(base());
        saved = expandAndSave(M1897, "1897.json");
        assertEquals("description author genre artwork", saved.description + " " + saved.author + " "
                + saved.genre + " " + saved.artwork);
        assertEquals(null, saved.settings);

        Audioplayer_1590192048_90f775f5e6_PlaylistManager.setLoadedPlaylist(base());
        saved = expandAndSave(M2048, "2048.json");
        assertEquals(2, saved.currentIndex);
        assertEquals(1500, saved.position);
        assertTrue(saved.shuffle && saved.repeat);
        assertEquals(null, saved.description);
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutOneFail() throws Exception {
        Audioplayer_1590191667_009bd7a68a_PlaylistManager.setCurrentPlaylist(null);
        Broadcasts broadcasts = listen(M1667);
        run(intent(M1667, "EXPAND").putExtra(EXTRA + "FILENAME", "x.json"));
        assertEquals("ERROR_EXPANDING", broadcasts.await(prefix(M1667) + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        run(intent(M1667, "SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        Intent error = broadcasts.await(prefix(M1667) + "broadcast.ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("x.json", error.getStringExtra(EXTRA + "FILENAME"));
        assertFalse(app.getFileStreamPath("x.json").exists());
    }

    @Test
    public void cancelDuringALoadDropsTheResult() throws Exception {
        savedPlaylist("cancelled.json");
        Audioplayer_1590191667_009bd7a68a_PlaylistManager.setCurrentPlaylist(null);
        Broadcasts broadcasts = listen(M1667);
        ServiceController<Audioplayer_1590191667_009bd7a68a_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1590191667_009bd7a68a_PlaylistManager.class).create();
        controller.withIntent(new Intent(prefix(M1667) + "action.CANCEL")).startCommand(0, 1);

        controller.get().onHandleIntent(Audioplayer_1590191667_009bd7a68a_PlaylistManager.createLoadIntent(app, "cancelled.json"));

        assertEquals("CANCELLED_LOADING", broadcasts.await(prefix(M1667) + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(null, Audioplayer_1590191667_009bd7a68a_PlaylistManager.getCurrentPlaylist());
        assertEquals(null, broadcasts.find(prefix(M1667) + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void audioServicePlaysATrackFileAndStopsAtItsEnd() throws Exception {
        File track = new File(app.getFilesDir(), "track.mp3");
        track.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, track.getAbsolutePath());

        AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();

        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
