package com.ralrelio.christmassongs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;

/**
 * One position's group of players: player 0 plays the position's own song, the others the
 * sounds of R.array.player_sounds beside it. What each plays, at what volume (a percentage) and
 * whether it is on is saved per position.
 */
public class PlayersGroupSettings {
    public static final int DEFAULT_VOLUME = 100;

    public static class PlayerSettings {
        public int soundId;
        public int soundPos;
        public boolean play;
        public int soundVol;
    }

    private final Context context;
    private final ArrayList<PlayerSettings> players = new ArrayList<>();

    public PlayersGroupSettings(Context context) {
        this.context = context;
    }

    /**
     * The song is on at full volume, the other sounds off at half volume until the user changes
     * them.
     */
    public void loadPlayersSettings(int position) {
        players.clear();
        final Resources resources = context.getResources();
        final SharedPreferences preferences = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String[] playerSounds = resources.getStringArray(R.array.player_sounds);
        for (int g = 0; g <= playerSounds.length; g++) {
            final PlayerSettings player = new PlayerSettings();
            final String name = g == 0 ? resources.getStringArray(R.array.sound_files)[position] : playerSounds[g - 1];
            player.soundId = resources.getIdentifier(name, "raw", context.getPackageName());
            player.soundPos = g == 0 ? position : g - 1;
            player.play = preferences.getBoolean(key(position, g, "play"), g == 0);
            player.soundVol = preferences.getInt(key(position, g, "vol"), g == 0 ? DEFAULT_VOLUME : DEFAULT_VOLUME / 2);
            players.add(player);
        }
    }

    public void savePlayersSettings(int position) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        for (int g = 0; g < players.size(); g++) {
            editor.putBoolean(key(position, g, "play"), players.get(g).play);
            editor.putInt(key(position, g, "vol"), players.get(g).soundVol);
        }
        editor.apply();
    }

    private static String key(int position, int player, String what) {
        return "player_" + position + "_" + player + "_" + what;
    }

    public int size() {
        return players.size();
    }

    public PlayerSettings get(int g) {
        return players.get(g);
    }

    /**
     * Player 0's volume scales the others': at 50 % a player set to 80 plays at 40.
     */
    public int getScaledPlayerVolume(int g) {
        if (g == 0) return players.get(0).soundVol;
        return players.get(g).soundVol * players.get(0).soundVol / 100;
    }
}
