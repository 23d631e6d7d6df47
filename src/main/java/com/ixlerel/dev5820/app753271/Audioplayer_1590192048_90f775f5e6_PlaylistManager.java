/*
 * Runs playlist loading, expanding and saving as an IntentService, so each request is handled in
 * turn on one worker thread while cancel requests are seen at once on the main thread through
 * onStartCommand. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, where static helpers such as readStatus let other components poll it. Outcomes
 * reach listeners as local broadcasts. A successfully loaded or expanded playlist is kept in a
 * static field, and ACTION_EXPAND and ACTION_SAVE work on that field, so a load or an explicit
 * setLoadedPlaylist must come before them.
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

public class Audioplayer_1590192048_90f775f5e6_PlaylistManager extends IntentService {

    /**
     * Namespaces the actions and broadcasts only; the extras use their own fixed strings, so
     * receivers must match these constants exactly rather than build names from getPrefix.
     */
    private static final String PREFIX = "com.ixlerel.dev5820.app753271.Audioplayer_1590192048_90f775f5e6.PlaylistManager.";
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app753271.Audioplayer_1590192048_90f775f5e6.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives a single service instance; written by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder expandBuilder;
    /**
     * Only ever set to true here, so once a cancel arrives every later request handled by this
     * same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590192048_90f775f5e6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
		// Passing 0 disables the age check in loadPlaylist, so playlists built by this helper load
		// however old the stored file is; the one-day default applies only when the extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1590192048_90f775f5e6_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audioplayer_1590192048_90f775f5e6_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Use local broadcast as we don't send broadcasts for other apps
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // Cancel must act here rather than in onHandleIntent, because the worker is busy with
            // the request being cancelled and would only reach the cancel intent afterwards.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(storage != null) {
                    storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
                if(expandBuilder != null) {
                    expandBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent == null) {
            return;
        }

        final String action = intent.getAction();

        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Default is 86,400,000 ms; for example a file saved two hours earlier has age
            // 7,200,000 and counts as fresh.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // 1 day default max

            if(fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // This local shadows the static field; the static copy is only updated if
            // broadcastPlaylistLoaded runs.
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);

            // Checked after loading because a cancel can land while storage.load is running, in
            // which case any partial result is discarded and reported as an error.
            if(cancelled || (storage != null && storage.isCancelled()) || (expandBuilder != null && expandBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if(loadedPlaylist != null) {
                broadcastPlaylistLoaded(fileName, loadedPlaylist);
            } else {
                broadcastPlaylistNotLoaded(fileName);
            }
        } else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Snapshot the static field once so a concurrent setLoadedPlaylist cannot swap it
            // between the null check and its use.
            Playlist loadedPlaylistParam = loadedPlaylist;
            if(loadedPlaylistParam == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            boolean saveAfterExpanding = false;
            Playlist expandedPlaylist = null;
            String expandedPlaylistId = loadedPlaylistParam.id;

            int newFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int newTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int newDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int newTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so the flag can be true and savePlaylist later
            // rejects the null name with ERROR_SAVING after the expansion has succeeded.
            saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistParam.id);
                return;
            } else {
                final Resources res = getResources();
                if(res != null) {
                    // Stored in the field so onStartCommand and onDestroy can cancel the build
                    // while addTracks is running.
                    expandBuilder = new Playlist.PlaylistBuilder(loadedPlaylistParam.id, loadedPlaylistParam.name);
                    final String[] definitionFiles = res.getStringArray(newFilesResId);
                    final String[] definitionTitles = res.getStringArray(newTitlesResId);
                    final String[] definitionDescriptions = res.getStringArray(newDescriptionsResId);
                    final String[] definitionTrackTypes = res.getStringArray(newTrackTypesResId);

                    // Carry over the current state of the loaded playlist
                    // Playback position, index and modes carry over, so expanding does not
                    // reset what is playing.
                    expandBuilder.currentIndex = loadedPlaylistParam.currentIndex;
                    expandBuilder.position = loadedPlaylistParam.position;
                    expandBuilder.shuffle = loadedPlaylistParam.shuffle;
                    expandBuilder.repeat = loadedPlaylistParam.repeat;

                    expandedPlaylist = expandBuilder
                            .addTracks(definitionFiles, definitionTitles, definitionDescriptions, definitionTrackTypes)
                            .build();
                }
            }

            // Cancellation wins over a built result: if the builder was cancelled mid-build, the
            // expanded playlist is neither published nor saved.
            if(expandBuilder != null && expandBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            } else if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service is told first, then the broadcast replaces the static loaded
                // playlist, and only then is the file written.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            }
        } else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is currently held in the static field; a null playlist or empty
            // filename ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if(ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write is not marked cancelled; pending or
        // running loads are.
        if(status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }

        if(expandBuilder != null && (expandBuilder.isPending() || expandBuilder.isRunning())) {
            expandBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null on cancel, failure, stale data or missing file; the reason is left in status,
     * which broadcastPlaylistNotLoaded then reports.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist result = null;

        // Replaced on every load so a cancel targets the storage of the current request.
        storage = new Playlist.PlaylistStorage();

        try {
            // Taken before loading so time spent reading the file does not count towards the age.
            long now = System.currentTimeMillis();

            storage.load(this, fileName);
            if(storage.isCancelled() || storage.isFailed()) {
                // Do nothing
            } else {
                long age = now - storage.timestamp;
                // A timestamp in the future gives a negative age, which counts as stale unless the
                // limit is zero or negative.
                if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    result = storage.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Only fresh playlists are read and passed to the audio service; stale ones
                    // are reported without reading their contents.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Rejects a null playlist and a null or empty filename before any storage is created.
        final boolean isOK = playlist != null && (fileName != null && !"".equals(fileName));

        if(!isOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Overwrites the storage field, so after a save onDestroy and cancel see this save storage
        // instead of the last load.
        storage = new Playlist.PlaylistStorage(playlist);

        try {
            storage.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcast extras; the preference lets other components read progress
        // after this instance is gone.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus on another thread right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus invalidStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", invalidStatus.name());
            // Names stored here always come from PlaylistStatus.name() in saveStatus, so valueOf
            // can map them back.
            return PlaylistStatus.valueOf(statusName);
        } else {
            return invalidStatus;
        }
    }

    /**
     * Reflects the last status persisted, not whether a request is actually still queued.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadOrApplyStatus = readStatus(context);
        return loadOrApplyStatus == PlaylistStatus.LOADING || loadOrApplyStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadOrApplyStatus = readStatus(context);
        return loadOrApplyStatus == PlaylistStatus.SAVING || loadOrApplyStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        // Silently drops the broadcast and leaves the static playlist unchanged when there is no
        // filename or playlist.
        if(fileName == null || "".equals(fileName) || playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending so receivers calling getLoadedPlaylist already see the new playlist.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the reason set by loadPlaylist, for example STALE or NOT_FOUND, so receivers can
        // tell why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Expansion replaces the shared playlist just as a load does, so a later ACTION_SAVE
        // writes the expanded version.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Status is always included; filename and playlist id only when known, since validation
        // errors may have neither.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Exposes the action and broadcast namespace.
     */
    public static String getPrefix() {
        return PREFIX;
    }
}
