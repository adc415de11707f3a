/*
 * Wraps a RemoteControlClient built from a media button intent and exposes only bitmap metadata.
 * editMetadata opens an editor, putBitmap calls chain on it, and apply commits them to the client.
 */
package com.ralrelio.christmassongs;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock screen's artwork, over android.media.RemoteControlClient.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {
    /**
     * Package-visible so that RemoteControlHelper can register the wrapped client with the
     * AudioManager.
     */
    final RemoteControlClient client;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(client.editMetadata(startEmpty));
    }

    public static class MetadataEditorCompat {
        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        /**
         * Returns this editor, so several puts can chain before apply.
         */
        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
