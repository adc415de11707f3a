/*
 * Registers the client wrapped by RemoteControlClientCompat with the given AudioManager.
 */
package com.ralrelio.christmassongs;

import android.media.AudioManager;

@SuppressWarnings("deprecation")
public class RemoteControlHelper {
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.client);
    }
}
