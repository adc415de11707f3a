/*
 * Checks the player's "set as" list under Robolectric: the ringtone, settings-permission, contact
 * and wallpaper choices. setAs opens the player on the first song, switches on a player, opens the
 * list and picks an entry by its 1-based type. The tests then answer permission dialogs and wait
 * for the mix with awaitMix. They then read what the app left in the content resolver, the
 * contacts provider, RingtoneManager, the wallpaper shadow and the latest toast. Contacts and
 * WallpaperHost record what the app writes so the assertions can read it back, and the mixed file
 * is opened with jaudiotagger to check its tag and length.
 */
package com.ralrelio.christmassongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Rect;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;

public class SetAsTest extends AppTest {

    /** The host's contacts provider: one contact, 7, whose lookup key is "anna". */
    public static class Contacts extends ContentProvider {
        /**
         * Hold the uri and CUSTOM_RINGTONE value of the last update, which the contact test reads;
         * both are null until an update arrives.
         */
        Uri updated;
        String ringtone;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final MatrixCursor cursor = new MatrixCursor(projection);
            // Only the first projected column decides the row: the lookup key when that column is
            // LOOKUP_KEY, otherwise the id 7. MatrixCursor.addRow rejects a row whose length
            // differs from the column count, so only single-column queries get an answer.
            cursor.addRow(new Object[]{projection[0].equals(ContactsContract.Contacts.LOOKUP_KEY) ? "anna" : (Object) 7L});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updated = uri;
            ringtone = values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
            // Reports one row changed, for the single contact.
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Holds the screen opened by the last setAs call; the tests and awaitMix read it.
     */
    ImagesActivity player;

    /** The player at Jingle Bells with the bells on, and the "set as" list open at type. */
    void setAs(int type) throws Exception {
        final MusicService service = runService();
        player = openPlayer(service, playerIntent(0, 0)).get();
        // Clicks the first player_switch found under volume_controls, so that more than one player
        // is on when the list opens.
        player.findViewById(R.id.volume_controls).findViewById(R.id.player_switch).performClick();
        // The list is 0-based, hence type - 1: setAs(1) clicks the first item and setAs(5) the
        // fifth.
        player.findViewById(R.id.ringtone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, type - 1, 0);
    }

    /** Waits for Debian's ffmpeg, to which the mobile-ffmpeg stand-in hands the mix. */
    void awaitMix() throws InterruptedException {
        // The mix ends either with a toast, as in the ringtone case, or with the contact picker
        // started for a result, as in the contact case, so the wait accepts either.
        await(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(player).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void ringtoneMixesThePlayersSoundsTagsItAndMakesItTheDefault() throws Exception {
        // the host's media store: the new entry's bytes land in a file
        final Uri entry = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "1");
        final File stored = File.createTempFile("ringtone", ".ogg");
        setAs(1);
        // From here on, writes to the media entry go into stored, so the file can be read back
        // with jaudiotagger once the mix is done.
        shadowOf(player.getContentResolver()).registerOutputStream(entry, new FileOutputStream(stored));
        awaitMix();
        assertEquals(player.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        // On success, the new entry becomes the default ringtone and is inserted flagged
        // IS_RINGTONE under the name jingle_bells.ogg.
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        final ContentValues values = shadowOf(player.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("jingle_bells.ogg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        final AudioFile mixed = AudioFileIO.read(stored);
        assertEquals("Christmas Songs: Jingle Bells", mixed.getTag().getFirst(FieldKey.TITLE));
        // jaudiotagger reports the track length in whole seconds; the mix must be non-empty and at
        // most 45 seconds long.
        assertTrue(mixed.getAudioHeader().getTrackLength() > 0 && mixed.getAudioHeader().getTrackLength() <= 45);
    }

    @Test
    public void contactRingtoneWithoutContactsPermissionAsksAndARefusalIsToldOf() throws Exception {
        // Without contacts permissions, choosing type 3 first shows a dialog whose positive button
        // asks for them.
        setAs(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        final org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(player).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_CONTACTS));
        // Answers with one grant and one denial; a single denied permission is enough for the
        // permissionNotGranted toast.
        player.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(player.getString(R.string.permissionNotGranted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheSettingsPermissionTheDialogLeadsThereAndARefusalIsToldOf() throws Exception {
        // Setting the write-settings app op to errored denies that permission before type 2 is
        // chosen.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        setAs(2);
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        final org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Cancelling the settings screen leaves the permission denied, and the screen reports it
        // with the same toast as the contacts refusal.
        shadowOf(player).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(player.getString(R.string.permissionNotGranted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactRingtoneGoesToThePickedContact() throws Exception {
        // With both contacts permissions granted, no dialog comes; after the mix, the screen
        // starts ACTION_PICK for a contact.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        setAs(3);
        awaitMix();
        final org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

        final Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // The provider must be registered under the contacts authority before the result is
        // delivered, because handling the picked contact queries and updates it. Its id 7 matches
        // the picked uri.
        final Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(player).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals(player.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"), contacts.updated);
        // The contact's custom ringtone must point at a media store uri.
        assertTrue(contacts.ringtone.startsWith("content://media/"));
    }

    /** The host's wallpaper service (Robolectric's own needs a newer Android than it runs). */
    @Implements(WallpaperManager.class)
    public static class WallpaperHost {
        /**
         * Keeps a copy of the last bitmap passed, so its pixels stay readable even if the caller
         * recycles the original. Being static, it outlives each call.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect crop, boolean allowBackup, int which) {
            wallpaper = bitmap.copy(bitmap.getConfig(), false);
            // Returns a non-zero id, which WallpaperManager.setBitmap gives when the wallpaper was
            // set; 0 means it was not.
            return 1;
        }
    }

    @Test
    @Config(shadows = WallpaperHost.class)
    public void wallpaperIsTheSongsPicture() throws Exception {
        // No wait follows the item click: the wallpaper and toast are checked right away, unlike
        // the mix cases, which use awaitMix.
        setAs(5);
        // scaled to cover the screen, then cropped to it
        assertEquals(player.metrics.widthPixels, WallpaperHost.wallpaper.getWidth());
        assertEquals(player.metrics.heightPixels, WallpaperHost.wallpaper.getHeight());
        assertEquals(player.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }
}
