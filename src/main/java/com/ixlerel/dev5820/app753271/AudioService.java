/*
 * Plays one file at a time when started with ACTION_PLAY and the path extra. Separately, it keeps
 * the current playlist in a static field that playlist managers set and others read without
 * binding. Each play request replaces the previous player, and completion or failure releases that
 * player and stops the service for that start.
 */
package com.ixlerel.dev5820.app753271;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Keeps the playlist that the playlist managers hand it, and plays a track's local file.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.ixlerel.dev5820.app753271.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.ixlerel.dev5820.app753271.extra.PATH";

    /**
     * Static and volatile, so a value set on one thread is seen by all of them, whatever the
     * service instance.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            release();
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    release();
                    // stopSelf(startId) stops the service only if no later start has arrived, so a
                    // newer play request keeps it running.
                    stopSelf(startId);
                }
            });
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.prepare();
                player.start();
            } catch (IOException | RuntimeException e) {
                Log.e("AudioService", "Unable to play " + intent.getStringExtra(EXTRA_PATH), e);
                release();
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
