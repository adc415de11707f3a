/*
 * Wraps a MediaPlayer that repeats its sound in one of two ways. A player made with interrupted
 * false uses MediaPlayer's own looping. An interrupted one posts a delayed restart on the main
 * looper each time a round completes. The started flag, set by start and cleared by pause, decides
 * whether that delayed restart still plays.
 */
package com.ralrelio.christmassongs;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * One sound that plays round and round. A song loops straight on; an interrupted sound (every
 * player but the first) waits the interrupting time after each round.
 */
public class LoopedPlayer {
    private final MediaPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read each time a round ends, so a change takes effect from the next pause on.
     */
    private long interruptingTime = 0;
    private boolean started = false;
    /**
     * Checks started, so a pause made during the wait stops the sound from coming back.
     */
    private final Runnable restart = new Runnable() {
        @Override
        public void run() {
            if (started) player.start();
        }
    };

    private LoopedPlayer(MediaPlayer player, boolean interrupted) {
        this.player = player;
        if (interrupted) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The silence between rounds is this delay; with 0 the next round starts on
                    // the next pass of the main looper.
                    handler.postDelayed(restart, interruptingTime);
                }
            });
        } else {
            player.setLooping(true);
        }
    }

    public static LoopedPlayer create(Context context, int rawId, boolean interrupted) {
        return new LoopedPlayer(MediaPlayer.create(context, rawId), interrupted);
    }

    /**
     * The sound's length in milliseconds, 0 when it cannot be opened.
     */
    public static int getTrackDuration(Context context, int rawId) {
        // A throwaway player opened just to read the length, then released.
        final MediaPlayer mp = MediaPlayer.create(context, rawId);
        if (mp == null) return 0;
        final int duration = mp.getDuration();
        mp.release();
        return duration;
    }

    public void setInterruptingTime(long interruptingTime) {
        this.interruptingTime = interruptingTime;
    }

    public void start() {
        started = true;
        // The check avoids calling start again on a sound that is already playing.
        if (!player.isPlaying()) player.start();
    }

    public void pause() {
        started = false;
        // A restart still waiting is dropped, so a paused sound stays silent.
        handler.removeCallbacks(restart);
        if (player.isPlaying()) player.pause();
    }

    public void release() {
        // pause comes first so that no waiting restart touches the player after it is released.
        pause();
        player.release();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * volume: 0..100
     */
    public void setVolume(float volume) {
        // MediaPlayer wants 0..1 per channel, so 50 becomes 0.5 on both left and right.
        player.setVolume(volume / 100f, volume / 100f);
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void seekTo(int milliseconds) {
        player.seekTo(milliseconds);
    }
}
