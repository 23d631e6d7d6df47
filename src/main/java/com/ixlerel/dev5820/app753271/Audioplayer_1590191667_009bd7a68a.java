/*
 * A screen that loads its playlist through a playlist manager service and shows the tracks in a
 * RecyclerView grid. A click plays a track and a long click shows its tags. The manager, playlist
 * access, download listener and info callbacks come from overridable factory methods, so a
 * subclass routes all of them to its own classes while keeping this flow. Callbacks write the
 * package-private info fields, then call the static helpers here to build and show dialog 2;
 * dialog 3 is the progress dialog shown while tags are read.
 */
package com.ixlerel.dev5820.app753271;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio player screen: a grid of its playlist's tracks. Each screen has its own playlist
 * manager; the subclasses name theirs.
 */
public class Audioplayer_1590191667_009bd7a68a extends Activity {
    private static final String EXTRA = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.";

    /** The file this screen's playlist is saved in. */
    final String playlistFile = getClass().getSimpleName() + ".playlist";

    /** The audio cache file of this screen's downloads. */
    final String cacheFile = getClass().getSimpleName() + ".cache";

    /**
     * Set by the download listener's onStatus, and read by handleItemResult when a load fails.
     */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    String infoDescription;
    boolean infoDialogRequested;
    private String infoText;
    /**
     * The thread whose result is still wanted; replacing or clearing it causes a running read's
     * result to be dropped.
     */
    private Thread infoRequest;

    private DetachingRecyclerView grid;
    private BroadcastReceiver playlistReceiver;
    private AudioItemDownloader downloader;

    /**
     * Subclasses override these hooks to reach their own playlist manager, download listener and
     * info callbacks.
     */
    String getManagerPrefix() {
        return Audioplayer_1590191667_009bd7a68a_PlaylistManager.getActionPrefix();
    }

    Intent createLoadIntent(String file) {
        return Audioplayer_1590191667_009bd7a68a_PlaylistManager.createLoadIntent(this, file);
    }

    Playlist getPlaylist() {
        return Audioplayer_1590191667_009bd7a68a_PlaylistManager.getCurrentPlaylist();
    }

    void setPlaylist(Playlist playlist) {
        Audioplayer_1590191667_009bd7a68a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    AudioItemDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new AudioItemDownloadListener(this, item);
    }

    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new TrackInfoDialogRunnable(this, item);
    }

    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /** Plays the loaded item's file, or shows why it could not be loaded. */
    static void handleItemResult(Audioplayer_1590191667_009bd7a68a screen, AudioItem item, AudioItemResult result) {
        // A non-null file starts AudioService with ACTION_PLAY. On failure, the toast shows the
        // last recorded error message, and nothing is shown if none was ever recorded.
        if (result.file != null) {
            screen.startService(new Intent(AudioService.ACTION_PLAY, null, screen, AudioService.class)
                    .putExtra(AudioService.EXTRA_PATH, result.file));
        } else if (screen.lastErrorMessage != null) {
            Toast.makeText(screen, screen.lastErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Drops the pending read of a track's info. */
    static void releaseInfoRequest(Audioplayer_1590191667_009bd7a68a screen) {
        // Clearing the field makes the infoRequest check in requestTrackInfo fail for any thread
        // still running.
        screen.infoRequest = null;
    }

    /** Makes the info dialog's text from the info fields. */
    static void updateInfoDialog(Audioplayer_1590191667_009bd7a68a screen) {
        StringBuilder text = new StringBuilder();
        // The title is left out because it becomes the dialog title. Null or empty fields are
        // skipped and the rest are joined by newlines, so artist A, an empty album and genre G
        // give A and G on two lines.
        for (String line : new String[] {screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment,
                screen.infoLocation, screen.infoDescription}) {
            if (line != null && line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        screen.infoText = text.toString();
    }

    /** Drops the earlier info dialog, so that the next one is made from the current fields. */
    static void prepareInfoDialog(Audioplayer_1590191667_009bd7a68a screen) {
        // Once created, a dialog is reused by showDialog, so removing it makes onCreateDialog
        // build a new one with the current title and text.
        screen.removeDialog(2);
    }

    /** Shows the progress dialog and reads the tags of the track's file off the main thread. */
    private void requestTrackInfo(final AudioItem item) {
        // The progress dialog stays up until result handling removes it, as onTrackInfo does with
        // removeDialog(3). A track with no local file goes to the no-info runnable, which is
        // posted to the grid's queue.
        showDialog(3);
        final String file = downloader.getLocalFile(item);
        if (file == null) {
            grid.post(createNoTrackInfoRunnable(item));
            return;
        }
        infoRequest = new Thread() {
            @Override
            public void run() {
                // Compared with infoRequest on the main thread, so the result is applied only if
                // this thread is still the current request.
                final Thread request = this;
                Runnable result;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file);
                    final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    result = new Runnable() {
                        @Override
                        public void run() {
                            if (infoRequest == request) {
                                createTrackInfoCallback(item).onTrackInfo(info);
                            }
                        }
                    };
                } catch (RuntimeException e) {
                    // Failures in setDataSource or extraction, such as a file the retriever cannot
                    // open, lead to the error runnable.
                    result = createTrackInfoErrorRunnable();
                } finally {
                    try {
                        // Released in finally, so the retriever is freed on both the success and
                        // the failure path.
                        retriever.release();
                    } catch (IOException | RuntimeException e) {
                        // nothing left to release
                    }
                }
                runOnUiThread(result);
            }
        };
        infoRequest.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the info alert built from infoTitle and infoText, and id 3 is the indeterminate
        // progress dialog.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        grid = (DetachingRecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));

        // The receiver is registered before the load is started, so the manager's answer always
        // has a listener.
        playlistReceiver = new PlaylistReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // playlistFile and cacheFile are named from the runtime class, so each subclass loads and
        // caches into its own files.
        startService(createLoadIntent(playlistFile));
        // The downloader binds the cache service by itself, and until the service connects, loads
        // fail with the unable-to-start message.
        downloader = new AudioItemDownloader(this, cacheFile);
    }

    @Override
    protected void onDestroy() {
        // Releasing the downloader unregisters its receiver and unbinds the cache service before
        // the activity goes away.
        downloader.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** No saved playlist: the bundled tracks make a new one, which is saved. */
    private void expandBundledTracks() {
        // An empty playlist under playlistFile is set before the EXPAND request. That request
        // passes the bundled resource arrays by id and asks for a save afterwards.
        setPlaylist(new Playlist(playlistFile, getString(R.string.playlist_name)));
        Intent expand = createLoadIntent(playlistFile).setAction(getManagerPrefix() + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        if (playlist != null) {
            grid.setAdapter(new TrackAdapter(playlist));
        }
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed load falls back to the bundled tracks, while LOADED and EXPANDED both show
            // whatever playlist the manager now holds.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBundledTracks();
            } else {
                showPlaylist(getPlaylist());
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final Playlist playlist;

        TrackAdapter(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Holders are recycled, so the item is reassigned on every bind and the click handlers
            // act on the track shown.
            holder.item = playlist.tracks.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return playlist.tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        AudioItem item;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            downloader.load(item, createDownloadListener(item));
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long click, so it does not also count as a click.
            requestTrackInfo(item);
            return true;
        }
    }
}
