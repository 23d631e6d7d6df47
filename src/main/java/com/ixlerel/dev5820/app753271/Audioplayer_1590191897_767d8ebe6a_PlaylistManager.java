/*
 * Runs playlist jobs (LOAD, EXPAND, SAVE) one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. The working playlist lives in a static field
 * shared by every instance in the process, so EXPAND and SAVE act on whatever an earlier LOAD,
 * EXPAND or setPlaylist left there. Each status change goes both to the volatile field, which is
 * read when building broadcasts, and to SharedPreferences, which the static is* queries read from
 * other components. CANCEL is handled in onStartCommand on the main thread: it flags the running
 * storage or builder as cancelled so the worker can stop and report CANCELLED_*.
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

public class Audioplayer_1590191897_767d8ebe6a_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a destroyed service instance; it is replaced only after a successful
     * load or expand, or by setPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because the main thread (onStartCommand, onDestroy) writes or
     * reads them while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder builder;

    public Audioplayer_1590191897_767d8ebe6a_PlaylistManager()
    {
        super("Audioplayer_1590191897_767d8ebe6a_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.action.LOAD", null, context, Audioplayer_1590191897_767d8ebe6a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent never gets
        // the one-day default that onHandleIntent applies when the extra is missing.
        intent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * maxAge is the max age in ms, and 0 or less accepts any age. A null return leaves the
     * reason in status: STALE, NOT_FOUND or ERROR_LOADING. It also returns null with status
     * unchanged when storage reports cancelled or failed after open.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        this.storage = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        try
        {
            long currentTimeMillis = System.currentTimeMillis();
            this.storage.load(this, fileName);
            // On this path status stays LOADING; onHandleIntent then reports CANCELLED_LOADING if
            // storage was cancelled, and otherwise sends NOT_LOADED carrying LOADING.
            if (this.storage.isCancelled() || this.storage.isFailed())
            {
                return null;
            }
            // Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge
            // and the result is STALE; a timestamp in the future gives a negative age and is also
            // STALE.
            long age = currentTimeMillis - this.storage.timestamp;
            if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.storage.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException err)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException err)
        {
            err.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The file name must match saveStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
        {
            // valueOf needs the stored string to be an enum constant name, which is what
            // saveStatus writes.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        return "com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.";
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // With a null name the error broadcast has no FILENAME extra, because broadcastError skips
        // null values.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing storage here means that a CANCEL arriving during the save marks this saving
        // storage, not the one from an earlier load.
        this.storage = new Playlist.PlaylistStorage(playlist);
        try
        {
            this.storage.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
            return;
        }
        catch (IOException err)
        {
            err.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason from this extra, so callers must call setStatus before
        // broadcastError.
        intent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
        {
            intent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null)
        {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null)
        {
            return;
        }
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // broadcast that follows; its boolean result is ignored.
        editor.commit();
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    private void setStatus(PlaylistStatus playlistStatus)
    {
        // The field feeds broadcasts from this instance, and the saved copy feeds getStatus in
        // other components.
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
        // a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the storage is left as it is, so a destroy during a save does not
        // mark it cancelled; builders are cancelled regardless of status.
        if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isPending()) || (this.storage.isRunning())))
        {
            this.storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
        {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms (24 hours) applies only when the intent carries no
            // max-age extra.
            long maxAge = intent.getLongExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after the load returns and takes precedence over its result,
            // so even a loaded playlist is discarded and reported as CANCELLED_LOADING.
            if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast so receivers calling getPlaylist see
                // the new playlist.
                Audioplayer_1590191897_767d8ebe6a_PlaylistManager.currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        else if ("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a current playlist; with none, the job ends with ERROR_EXPANDING and an
            // error broadcast with no extras beyond the status.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null)
            {
                String playlistId = sourcePlaylist.id;
                // Each id must name a string-array resource, and the four arrays are passed to
                // addTracks together; the new playlist keeps the source id, name and metadata.
                int filesResId = intent.getIntExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME");
                boolean save = intent.getBooleanExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // An empty file name turns the save off quietly, whereas a null name with save
                // requested reaches savePlaylist and ends as ERROR_SAVING.
                if ("".equals(filename))
                {
                    save = false;
                }
                Playlist expanded = null;
                if (!this.cancelled)
                {
                    Resources resources = getResources();
                    // If resources are null, expanded stays null and the job ends as
                    // ERROR_EXPANDING.
                    if (resources != null)
                    {
                        this.builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.builder.description = sourcePlaylist.description;
                        this.builder.author = sourcePlaylist.author;
                        this.builder.genre = sourcePlaylist.genre;
                        this.builder.artwork = sourcePlaylist.artwork;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                // A CANCEL during addTracks or build is caught here, after the builder has
                // returned.
                if ((this.builder != null) && (this.builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast; a requested save runs afterwards and moves status on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1590191897_767d8ebe6a_PlaylistManager.currentPlaylist = expanded;
                    expandedIntent.putExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    if (save)
                    {
                        savePlaylist(expanded, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        else if ("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.ixlerel.dev5820.app753271.PlaylistManager.extra.FILENAME");
            // This saves whatever playlist is current, so a SAVE sent before any load or
            // setPlaylist passes null and ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            return;
        }
        else
        {
            // CANCEL still reaches the queue because onStartCommand passes it to super; its effect
            // already happened there, so nothing is left to do.
            if ("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.action.CANCEL".equals(action))
            {
                return;
            }
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread, so it can flag a job that is already in progress on the
        // worker thread; cancelled is never reset, so it stays true for this instance.
        if ((intent != null) && ("com.ixlerel.dev5820.app753271.Audioplayer_1590191897_767d8ebe6a.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.storage != null)
            {
                this.storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
            if (this.builder != null)
            {
                this.builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
