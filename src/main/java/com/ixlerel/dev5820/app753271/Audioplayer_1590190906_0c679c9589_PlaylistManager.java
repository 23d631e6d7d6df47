/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action: a
 * load reads a stored playlist through PlaylistStorage, an expand rebuilds the current playlist
 * from four string-array resources through PlaylistBuilder and may then save it, and a save writes
 * the current playlist to a file. The working playlist sits in a static field shared by all
 * instances and by callers of the static accessors. Every status change is also written to private
 * SharedPreferences, so the static getStatus helpers can read progress without a service instance.
 * A cancel is handled in onStartCommand rather than in the queue, so it can flag work that is
 * already running.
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

public class Audioplayer_1590190906_0c679c9589_PlaylistManager
        extends IntentService {
    /**
     * Shared across instances and set after a successful load or expand. Expand and save read it,
     * and when it is still null they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * mark the storage or builder cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. setStatus keeps it equal to the persisted STATUS
     * preference, and error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1590190906_0c679c9589_PlaylistManager() {
        super("Audioplayer_1590190906_0c679c9589_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit
     * because it checks only positive ages.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.action.LOAD", null, context, Audioplayer_1590190906_0c679c9589_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Reads the status that storeStatus persisted, and returns UNKNOWN while nothing has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return defaultStatus;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the storage ends
     * cancelled or failed. In that last case no status is set here, so it stays as the caller left
     * it, for example LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistStorage();
        try {
            // Captured before loading, so the age is measured from when the request started.
            long now = System.currentTimeMillis();
            storage.load(this, fileName);
            if (!this.storage.isCancelled() && !this.storage.isFailed()) {
                // Example: with a limit of 86400000 ms and a timestamp 90000000 ms before now, the
                // age exceeds the limit, the status becomes STALE and null is returned.
                long age = now - this.storage.timestamp;
                // A positive maximum age rejects stored playlists that are too old or dated in the future
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = storage.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified as soon as the playlist is read, before onHandleIntent
                // checks for cancellation or broadcasts anything.
                AudioService.onPlaylistLoaded(playlist);
            }
		} catch (FileNotFoundException notFound) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		storeStatus("STATUS", newStatus);
	}

	/**
	 * Saves only a non-null playlist to a non-empty file name. A rejected argument or an
	 * IOException ends in ERROR_SAVING and an error broadcast whose file name may be null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Storing a fresh storage in the field makes it visible to onDestroy, which does not
			// cancel it while the status is SAVING.
			this.storage = new Playlist.PlaylistStorage(playlist);
			try {
				this.storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// The early return keeps the failure path below from running after a successful
				// save.
				sendPlaylistSavedBroadcast(fileName);
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	private void sendPlaylistSavedBroadcast(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory("android.intent.category.DEFAULT");
		savedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on and getStatus elsewhere can read it.
				editor.commit();
			}
		}
	}

	/**
	 * The file name and playlist id extras are each optional. STATUS always carries the current
	 * status name, so callers set the failure status before calling this.
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return "com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so it answers from any context even when no service instance
	 * exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = getStatus(wrapper);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = getStatus(wrapper);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it, and onHandleIntent runs only after
		// onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled so loadPlaylist and onHandleIntent see it.
		if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isPending()) || (this.storage.isRunning()))) {
			this.storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
		}
		if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning()))) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms (one day) applies only when the extra is absent.
			// createLoadIntent always sets 0, which turns the age check off.
			long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(fileName, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
			// Checked after loading because a CANCEL can arrive on the main thread during
			// loadPlaylist. A cancelled request is reported as an error even when a playlist was
			// read.
			if ((this.cancelled) || ((storage != null) && (storage.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(fileName, null);
				return;
			}
			Intent loadedIntent;
			if (loadedPlaylist != null) {
				loadedIntent = new Intent();
				loadedIntent.setAction("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory("android.intent.category.DEFAULT");
				// Stored before broadcasting, so receivers can fetch it with getCurrentPlaylist.
				setCurrentPlaylist(loadedPlaylist);
				loadedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME", fileName);
				loadedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
				return;
			}
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			notLoadedIntent.addCategory("android.intent.category.DEFAULT");
			// STATUS tells receivers why nothing was loaded, for example NOT_FOUND, STALE or
			// ERROR_LOADING.
			notLoadedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.STATUS", this.status.name());
			notLoadedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(notLoadedIntent);
			return;
		} else if ("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist sourcePlaylist = getCurrentPlaylist();
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			// The id is kept before expanding, so the cancel and error broadcasts below can name
			// the playlist.
			String playlistId = sourcePlaylist.id;
			// Each resource id is 0 when its extra is missing.
			int filesResId = intent.getIntExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding;
			// Saving needs the flag set and a file name that is not empty. A null file name passes
			// this test, and savePlaylist then ends in ERROR_SAVING.
			if (("".equals(fileName)) || (!intent.getBooleanExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
				saveAfterExpanding = false;
			} else {
				saveAfterExpanding =  true;
			}
			Playlist expandedPlaylist = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, sourcePlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in the field so a CANCEL handled in onStartCommand, or onDestroy, can
					// cancel it while it builds.
					builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					builder.description = sourcePlaylist.description;
					builder.artwork = sourcePlaylist.artwork;
					builder.author = sourcePlaylist.author;
					builder.settings = sourcePlaylist.settings;
					// If getResources returned null, expandedPlaylist stays null and the
					// ERROR_EXPANDING path below runs.
					expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			// Checked again after building because a cancel may arrive during addTracks or build.
			if ((this.builder != null) && (this.builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				Intent expandedIntent = new Intent();
				expandedIntent.setAction("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory("android.intent.category.DEFAULT");
				setCurrentPlaylist(expandedPlaylist);
				expandedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				broadcastManager.sendBroadcast(expandedIntent);
				// The save runs after the expanded broadcast, so receivers hear of the new
				// playlist before any save result.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, playlistId);
			return;
		} else {
			if ("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was last loaded or expanded. When there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME"));
				return;
			}
			// CANCEL is acted on in onStartCommand, so nothing is left to do when it reaches the
			// queue.
			if ("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL can flag a load or
		// expand that is already running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app753271.Audioplayer_1590190906_0c679c9589.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.storage != null) {
					this.storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed on, and IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
