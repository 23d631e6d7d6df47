/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome as a local broadcast and records a status name in private shared
 * preferences, which other components poll through readStatus and its helpers. A load reads a
 * stored playlist, rejects it when it is older than a maximum age, and makes it the shared current
 * playlist. An expand rebuilds the current playlist from four string-array resources and can save
 * it afterwards, while a save writes the current playlist to a file. A cancel intent is handled at
 * once on the main thread, where it flags the worker and cancels any loader or builder before
 * stopping the service.
 */
package com.ixlerel.dev5820.app753271;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1590191667_009bd7a68a_PlaylistManager extends IntentService {
    // Prefixes
    private static final String PACKAGE_NAME = "com.ixlerel.dev5820.app753271.";
    /**
     * Every action and broadcast name starts with this prefix, so receivers can match them all
     * against the value of getActionPrefix.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + "Audioplayer_1590191667_009bd7a68a.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Used only in the extra keys, which are therefore scoped differently from the action names.
     */
    private static final String PREFIX = "PlaylistManager.";

    // Shared preferences
    private static final String SHARED_PREFERENCES_NAME = PACKAGE_NAME + "Audioplayer_1590191667_009bd7a68a.PlaylistManager";
    /**
     * The single preference key for the status; each setStatus call overwrites it, so only the
     * latest status is kept.
     */
    private static final String STATUS = "STATUS";

    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extra keys
    private static final String EXTRA_STATUS = PACKAGE_NAME + PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + PREFIX + "extra.FILENAME";
    /**
     * Age limit in milliseconds for a load. A value of 0 turns the age check in loadPlaylist off,
     * and createLoadIntent always sends 0.
     */
    private static final String EXTRA_MAX_LOAD_AGE_MS = PACKAGE_NAME + PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + PREFIX + "extra.PLAYLIST_ID";

    /**
     * Expand-only flag; the expanded playlist is saved only when this is true and the filename
     * extra is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is shared with the static
     * accessors below. The broadcast helpers and setCurrentPlaylist write it, and expand and save
     * read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread, so each side sees the other's latest value.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a cancel intent and never reset, so any later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1590191667_009bd7a68a_PlaylistManager() {
        super("Audioplayer_1590191667_009bd7a68a_PlaylistManager");

        // Only the in-memory status starts as UNKNOWN; nothing is written to preferences until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The age of 0 means a load started from this intent accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590191667_009bd7a68a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_LOAD_AGE_MS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every broadcast helper dereferences
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here because onStartCommand runs immediately on the main thread,
            // whereas onHandleIntent would queue it behind the job it must stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation checks for anything
                // still pending or running.
                stopSelf();
            }
        }
        // Every intent, including cancel, is still passed on and queued; onHandleIntent then
        // ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress is not cut
        // off by destruction.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                handleSave(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void handleLoad(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
        final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_LOAD_AGE_MS, 1000L * 60 * 60 * 24);
        // A null or empty filename ends the load with ERROR_LOADING, and the error broadcast
        // carries the filename only if it is non-null.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else {
            Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
            // Cancellation can come from the flag, the loader or a builder left from an earlier
            // expand. Any of them turns the result into CANCELLED_LOADING, even when a playlist
            // was read.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // A null playlist means the data was stale, not found, cancelled or failed.
                // loadPlaylist has already set the status, and the not-loaded broadcast passes it
                // on.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        }
    }

    private void handleExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);

        String playlistId = null;
        Playlist playlist = null;
        // Copying the static reference keeps the whole expansion working on one playlist, even if
        // setCurrentPlaylist replaces it meanwhile.
        Playlist original = currentPlaylist;
        if (original != null) {
            playlistId = original.id;
            Resources resources = null;
            final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string is excluded here. A null filename with the flag set still
            // reaches savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else {
                resources = getResources();
                if (resources != null) {
                    // The builder is kept in a field so that onStartCommand and onDestroy can
                    // cancel it while tracks are being added.
                    playlistExpander = new Playlist.PlaylistBuilder(original.id, original.name);
                    final String[] files = resources.getStringArray(fileResId);
                    final String[] titles = resources.getStringArray(titleResId);
                    final String[] descriptions = resources.getStringArray(descResId);
                    final String[] trackTypes = resources.getStringArray(trackTypeResId);

                    // The new playlist keeps the original id, name and metadata; only the tracks
                    // come from the resource arrays.
                    playlistExpander.description = original.description;
                    playlistExpander.artwork = original.artwork;
                    playlistExpander.author = original.author;
                    playlistExpander.copyright = original.copyright;
                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }

            // The builder is checked again after build because a cancel may arrive from the main
            // thread during addTracks.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; broadcastPlaylistExpanded then makes the result
                    // the current playlist before receivers are notified.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        // The save moves the status on from EXPANDED to SAVED or ERROR_SAVING, so
                        // readStatus then reports the save result.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else {
            // Expansion needs a current playlist, set by a previous load, an earlier expand or
            // setCurrentPlaylist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    private void handleSave(Intent intent) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; a null playlist gives ERROR_SAVING and an error
        // broadcast.
        savePlaylist(currentPlaylist, filename);
    }

    /**
     * The field and the preference are updated together. commit writes synchronously, so other
     * components calling readStatus see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlistIn = null;
        playlistLoader = new Playlist.PlaylistStorage();
        try {
            // The time is taken before the load so that the load's own duration is not counted in
            // the age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                final long age = now - playlistLoader.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp two days old, age is
                // 172,800,000, which exceeds maxAge, so the result is STALE and null is returned.
                // A negative age, meaning a timestamp in the future, is also stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlistIn = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlistIn);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, since it is a subclass and
            // would otherwise be swallowed as a general error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlistIn;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving storage, and onDestroy leaves it alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistStorage(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum constant's name, which readStatus turns back into the enum
                // with valueOf.
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before sending, so receivers calling getCurrentPlaylist
        // get the new one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND, CANCELLED_LOADING and
        // ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always attached; the filename and playlist id are added only when they are
        // known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

// Public methods for use by other classes:

    /**
     * Gets the prefix for all Intent actions.
     *
     * @return the prefix for Intent actions
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Statuses:

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // When no status has ever been written, the result is UNKNOWN rather than whatever the
        // stored default would give.
        if (preferences != null && preferences.contains(STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // Current playlist:

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1590191667_009bd7a68a_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // These checks read the persisted status, so callers need only a context and no instance
        // of the service.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

}
