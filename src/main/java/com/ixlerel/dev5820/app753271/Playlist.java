package com.ixlerel.dev5820.app753271;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
final class Playlist {
    final String id;
    final String name;
    String description;
    String author;
    String genre;
    String copyright;
    String artwork;
    String settings;
    int currentIndex;
    long position;
    boolean shuffle;
    boolean repeat;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from a file in the app's files folder, or writes one there. The file's
     * modification time is the playlist's timestamp.
     */
    static final class PlaylistStorage {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        long timestamp;
        private Playlist playlist;

        PlaylistStorage() {
        }

        PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String file) throws IOException {
            if (!begin()) {
                return;
            }
            File source = context.getFileStreamPath(file);
            if (!source.isFile()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(source.getPath());
            }
            try (InputStream in = new FileInputStream(source)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    data.write(buffer, 0, count);
                }
                timestamp = source.lastModified();
                Playlist loaded = fromJson(new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8)));
                if (state == LoaderState.RUNNING) {
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to read playlist " + file, e);
            }
        }

        Playlist readPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String file) throws IOException {
            if (!begin()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to write playlist " + file, e);
            }
        }

        private boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("location", item.location).put("type", item.type));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("genre", playlist.genre).put("copyright", playlist.copyright)
                    .put("artwork", playlist.artwork).put("settings", playlist.settings)
                    .put("currentIndex", playlist.currentIndex).put("position", playlist.position)
                    .put("shuffle", playlist.shuffle).put("repeat", playlist.repeat).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.genre = json.optString("genre", null);
            playlist.copyright = json.optString("copyright", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.settings = json.optString("settings", null);
            playlist.currentIndex = json.optInt("currentIndex");
            playlist.position = json.optLong("position");
            playlist.shuffle = json.optBoolean("shuffle");
            playlist.repeat = json.optBoolean("repeat");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.optString("location", null), track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Makes a playlist from metadata and the entries of string arrays.
     */
    static final class PlaylistBuilder {
        private final Playlist playlist;
        private volatile PlaylistStorage.LoaderState state = PlaylistStorage.LoaderState.PENDING;
        String description;
        String author;
        String genre;
        String copyright;
        String artwork;
        String settings;
        int currentIndex;
        long position;
        boolean shuffle;
        boolean repeat;

        PlaylistBuilder(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** Adds one track for each file, with the title, description and type at its index. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistStorage.LoaderState.PENDING) {
                state = PlaylistStorage.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && state == PlaylistStorage.LoaderState.RUNNING; i++) {
                playlist.tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            if (state == PlaylistStorage.LoaderState.CANCELLED) {
                return null;
            }
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.copyright = copyright;
            playlist.artwork = artwork;
            playlist.settings = settings;
            playlist.currentIndex = currentIndex;
            playlist.position = position;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            state = PlaylistStorage.LoaderState.DONE;
            return playlist;
        }

        void cancel() {
            state = PlaylistStorage.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistStorage.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistStorage.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistStorage.LoaderState.RUNNING;
        }
    }
}
