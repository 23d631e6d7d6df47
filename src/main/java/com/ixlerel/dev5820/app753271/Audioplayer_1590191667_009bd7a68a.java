package com.ixlerel.dev5820.app753271;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * An audio player screen: a grid of its playlist's tracks. Each screen has its own playlist
 * manager; the subclasses name theirs.
 */
public class Audioplayer_1590191667_009bd7a68a extends Activity {
    private static final String EXTRA = "com.ixlerel.dev5820.app753271.PlaylistManager.extra.";

    /** The file this screen's playlist is saved in. */
    final String playlistFile = getClass().getSimpleName() + ".playlist";

    private DetachingRecyclerView grid;
    private BroadcastReceiver playlistReceiver;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        grid = (DetachingRecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));

        playlistReceiver = new PlaylistReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** No saved playlist: the bundled tracks make a new one, which is saved. */
    private void expandBundledTracks() {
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
            holder.item = playlist.tracks.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return playlist.tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        AudioItem item;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
