/*
 * Drives the music stream's system volume and mute, and builds one row of controls for each player
 * of the current song inside R.id.volume_controls. reinit loads a position's PlayersGroupSettings
 * and rebuilds the rows. Dragging a volume bar writes into those settings, saves them under the
 * stored position and notifies the listener. A switch tap is handed to
 * ImagesActivity.changePlayerState. position stays -1 until reinit first runs.
 */
package com.ralrelio.christmassongs;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * The music stream's volume and mute, and the controls of the current song's players: a volume
 * bar each, and an on/off switch for every player but the song itself.
 */
public class VolumeControl {
    private final BaseActivity activity;
    private final AudioManager audioManager;
    private final PlayersGroupSettings settings;
    private ImagesActivity imagesActivity;
    /**
     * Receives the index of the player whose volume the user dragged; it may stay null, and then
     * nobody is told.
     */
    private OnPlayerVolumeChangeListener listener;
    /**
     * The position whose players are loaded; each save made from the controls is filed under it.
     */
    private int position = -1;

    public VolumeControl(BaseActivity activity) {
        this.activity = activity;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        settings = new PlayersGroupSettings(activity);
    }

    /**
     * Steps the music stream's volume by direction (-1, 0 or 1), showing the system's slider when
     * asked; toggleMute mutes or unmutes it instead. The mute button follows.
     */
    public void controlSysVolume(int direction, boolean showUi, boolean toggleMute) {
        // Mute toggling wins over direction: when toggleMute is true, direction is ignored and the
        // stream's current mute state picks unmute or mute. Otherwise only the sign of direction
        // counts, so 5 raises by one step just like 1, and 0 only shows the slider when showUi is
        // set.
        final int adjust = toggleMute ? (audioManager.isStreamMute(AudioManager.STREAM_MUSIC) ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE)
                : direction > 0 ? AudioManager.ADJUST_RAISE
                : direction < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_SAME;
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjust, showUi ? AudioManager.FLAG_SHOW_UI : 0);
        // Refreshed after every adjustment, so the button matches the stream's state whichever
        // branch ran.
        activity.setMuteButton();
    }

    /**
     * The volume of player id, or the default one while no song is loaded.
     */
    public int getPlayerVolume(int id) {
        // Ids past the loaded players, as when the settings hold none, get the default volume
        // instead of indexing out of range.
        return id < settings.size() ? settings.get(id).soundVol : PlayersGroupSettings.DEFAULT_VOLUME;
    }

    public int getPlayersCount() {
        return settings.size();
    }

    public boolean isPlayerPlaying(int id) {
        return settings.get(id).play;
    }

    public int getScaledPlayerVolume(int id) {
        return settings.getScaledPlayerVolume(id);
    }

    /**
     * Switches player id on or off and saves it.
     */
    public void changePlayerState(int id) {
        // Flips the flag in place, saves all players under the current position, then refreshes
        // only this player's row.
        settings.get(id).play = !settings.get(id).play;
        settings.savePlayersSettings(position);
        update(id);
    }

    /**
     * Loads the players of this position and builds their controls.
     */
    public void reinit(int position) {
        // The position is stored before loading, so that later saves from the controls go to this
        // song's settings.
        this.position = position;
        settings.loadPlayersSettings(position);
        // -1 rebuilds every row for the freshly loaded players.
        update(-1);
    }

    /**
     * Shows player id's state on its controls; -1 builds all the controls anew in the current
     * layout.
     */
    public void update(int id) {
        final ViewGroup container = activity.findViewById(R.id.volume_controls);
        // A layout without the controls container leaves nothing to update.
        if (container == null) return;
        if (id != -1) {
            // Rows are added in player order, so child number id is player id's row.
            final View row = container.getChildAt(id);
            // Row 0 holds a text label instead of a switch, so the switch is set only where one
            // exists.
            if (row.findViewById(R.id.player_switch) != null)
                ((ToggleButton) row.findViewById(R.id.player_switch)).setChecked(settings.get(id).play);
            ((SeekBar) row.findViewById(R.id.player_volume)).setProgress(settings.get(id).soundVol);
            return;
        }
        // Old rows are cleared, so a song with fewer players leaves none behind.
        container.removeAllViews();
        final String[] titles = activity.getResources().getStringArray(R.array.player_sounds_titles);
        for (int g = 0; g < settings.size(); g++) {
            // Copied for each iteration, so that each listener acts on its own player.
            final int player = g;
            final LinearLayout row = new LinearLayout(activity);
            // Player 0 is the song itself: it gets a fixed label and no switch, so it cannot be
            // switched off here.
            if (g == 0) {
                final TextView label = new TextView(activity);
                label.setText(R.string.song);
                label.setTextColor(activity.getResources().getColor(R.color.white));
                row.addView(label);
            } else {
                final ToggleButton toggle = new ToggleButton(activity);
                toggle.setId(R.id.player_switch);
                // Titles start with player 1, so player g takes titles[g - 1]; the same text shows
                // whether the switch is on or off.
                toggle.setTextOn(titles[g - 1]);
                toggle.setTextOff(titles[g - 1]);
                toggle.setBackgroundResource(R.drawable.bkg_button_state);
                toggle.setTextColor(activity.getResources().getColor(R.color.white));
                toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap does nothing until an ImagesActivity has been set.
                        if (imagesActivity != null) imagesActivity.changePlayerState(player);
                    }
                });
                row.addView(toggle);
            }
            final SeekBar volume = new SeekBar(activity);
            volume.setId(R.id.player_volume);
            // Progress is stored in soundVol unchanged, so player volumes are kept on this 0 to
            // 100 scale.
            volume.setMax(100);
            volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set from code, as update does, must not save again or notify the
                    // listener.
                    if (!fromUser) return;
                    settings.get(player).soundVol = progress;
                    settings.savePlayersSettings(position);
                    if (listener != null) listener.onPlayerVolumeChangeListener(player);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Zero width with weight 1 lets the bar take whatever width the label or switch
            // leaves.
            row.addView(volume, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            container.addView(row);
            // Sets the new row's switch and bar from the settings right after the row is attached,
            // since update finds a row by its child index.
            update(g);
        }
    }

    public void setImagesActivity(ImagesActivity imagesActivity) {
        this.imagesActivity = imagesActivity;
    }

    public void setOnPlayerVolumeChangeListener(OnPlayerVolumeChangeListener listener) {
        this.listener = listener;
    }
}
