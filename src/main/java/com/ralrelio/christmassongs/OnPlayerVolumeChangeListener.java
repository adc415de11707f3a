package com.ralrelio.christmassongs;

/**
 * Told when the user moves the volume of one of the current song's players.
 */
public interface OnPlayerVolumeChangeListener {
    void onPlayerVolumeChangeListener(int id);
}
