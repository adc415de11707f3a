/*
 * Keeps the LoopedPlayers of one position together, each with its on flag, its sound position and
 * its last volume. start, pause and stop act on every player, and volume changes go through the
 * clamping setVolume. release either frees the players at once or fades them out over ten posted
 * steps on the main looper. The interrupting time is kept on the group, so players added later get
 * it too.
 */
package com.ralrelio.christmassongs;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * The players of one position, played together. Volumes are 0..100.
 */
public class GroupedAudioPlayers {
    /**
     * Ten steps of 100 ms each, so a fade lasts one second.
     */
    private static final int FADE_STEPS = 10, FADE_STEP_MS = 100;

    public static class Player {
        public final LoopedPlayer audioPlayer;
        public final int soundPos;
        public boolean play;
        /**
         * The last clamped volume, 0..100; the fade and updateVolume start from it.
         */
        float volume;

        Player(LoopedPlayer audioPlayer, int soundPos, boolean play) {
            this.audioPlayer = audioPlayer;
            this.soundPos = soundPos;
            this.play = play;
        }
    }

    private final Handler handler;
    private final ArrayList<Player> players = new ArrayList<>();
    private long interruptingTime = 0;

    public GroupedAudioPlayers(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void add(LoopedPlayer audioPlayer, int volume, int soundPos, boolean play) {
        final Player player = new Player(audioPlayer, soundPos, play);
        // Set before the player is stored, so it uses the group's current pause between rounds.
        audioPlayer.setInterruptingTime(interruptingTime);
        players.add(player);
        // The new player is the last entry, so its index is size - 1.
        setVolume(players.size() - 1, volume);
    }

    public Player get(int i) {
        return players.get(i);
    }

    public int size() {
        return players.size();
    }

    /**
     * Starts the players that are on and pauses the others.
     */
    public void start() {
        for (Player player : players) {
            if (player.play) player.audioPlayer.start();
            else player.audioPlayer.pause();
        }
    }

    public void pause() {
        for (Player player : players) player.audioPlayer.pause();
    }

    /**
     * Rewinds as well as pausing, so the next start plays each sound from its beginning.
     */
    public void stop() {
        for (Player player : players) {
            player.audioPlayer.pause();
            player.audioPlayer.seekTo(0);
        }
    }

    /**
     * The group is emptied at once; with fade the old players sink to silence over a second
     * before they are released.
     */
    public void release(boolean fade) {
        // The group is copied and emptied first, so new players can be added right away while the
        // old ones fade.
        final ArrayList<Player> old = new ArrayList<>(players);
        players.clear();
        if (!fade) {
            for (Player player : old) player.audioPlayer.release();
            return;
        }
        // With volume 80, steps 1 to 9 (at 100 to 900 ms) set 72, 64 and so on down to 8, and step
        // 10 at 1000 ms releases the player.
        for (int step = 1; step <= FADE_STEPS; step++) {
            final int left = FADE_STEPS - step;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Player player : old) {
                        if (left > 0) player.audioPlayer.setVolume(player.volume * left / FADE_STEPS);
                        else player.audioPlayer.release();
                    }
                }
            }, (long) step * FADE_STEP_MS);
        }
    }

    public void stopUnwantedPlayers() {
        for (Player player : players) {
            if (!player.play) player.audioPlayer.pause();
        }
    }

    public void setVolume(int all) {
        // The int goes to the float overload, so each player is clamped to 0..100.
        for (int i = 0; i < players.size(); i++) setVolume(i, all);
    }

    public void setVolume(int player, float volume) {
        final Player p = players.get(player);
        // Clamped, so 95 plus a step of 10 stays at 100, and a negative result stays at 0.
        p.volume = Math.max(0, Math.min(100, volume));
        p.audioPlayer.setVolume(p.volume);
    }

    /**
     * Moves every player's volume by step (negative while the sleep timer fades).
     */
    public void updateVolume(float step) {
        // With step -5, volumes 100 and 30 become 95 and 25.
        for (int i = 0; i < players.size(); i++) setVolume(i, players.get(i).volume + step);
    }

    public int getMaxPlayerVolume() {
        float max = 0;
        for (Player player : players) max = Math.max(max, player.volume);
        // Truncates: 42.7 gives 42.
        return (int) max;
    }

    /**
     * Seconds left in player i's round; 0 while the group is empty.
     */
    public int getSecondsToEnd(int i) {
        if (i >= players.size()) return 0;
        final LoopedPlayer player = players.get(i).audioPlayer;
        // Whole seconds, truncated: 125400 ms long at 3000 ms gives 122.
        return (player.getDuration() - player.getCurrentPosition()) / 1000;
    }

    /**
     * Player i's length in seconds; 0 while the group is empty.
     */
    public int getTrackDuration(int i) {
        if (i >= players.size()) return 0;
        return players.get(i).audioPlayer.getDuration() / 1000;
    }

    public void setTrackPosition(int player, int seconds) {
        // seconds is given in whole seconds and sought in milliseconds.
        players.get(player).audioPlayer.seekTo(seconds * 1000);
    }

    public void setInterruptingTime(long interruptingTime) {
        this.interruptingTime = interruptingTime;
        for (Player player : players) player.audioPlayer.setInterruptingTime(interruptingTime);
    }
}
