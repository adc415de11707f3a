/*
 * Drives the song player screen, ImagesActivity, together with MusicService under Robolectric.
 * Each test starts the service with runService and opens the screen on it with openPlayer. It then
 * clicks views, sends broadcasts or calls service callbacks, and checks the service's position,
 * timer and players, its foreground notification, saved preferences and toasts. The helpers above
 * the tests carry out UI steps that take more than one call: reading the shown title, dragging a
 * seek bar as a user would, and setting the sleep timer through its picker dialog. The lengths of
 * the idle calls before time-dependent checks are chosen against the maximum of 60 that the seek
 * bar shows for the first song.
 */
package com.ralrelio.christmassongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class PlayerTest extends AppTest {

    /** The title set last (the host's switcher keeps its own count of which view shows). */
    static String title(ImagesActivity player) {
        final TextSwitcher titles = player.findViewById(R.id.textSwitcher);
        final String first = ((TextView) titles.getChildAt(0)).getText().toString();
        final String second = ((TextView) titles.getChildAt(1)).getText().toString();
        // Returns whichever of the switcher's two views holds text. With "" and "Jingle Bells" it
        // gives "Jingle Bells". When both hold text it gives null, so a title assertion fails
        // while the other view still shows an older title. When both are empty it gives "".
        return first.isEmpty() ? second : second.isEmpty() ? first : null;
    }

    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone reports the change with fromUser false. Calling the registered
        // listener again with true makes the screen see a user's drag, so a listener that acts
        // only on user changes still reacts.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /** Sets the sleep timer through its picker. */
    static void setTimer(ImagesActivity player, int hours, int minutes) {
        player.findViewById(R.id.settimer).performClick();
        final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finds the first NumberPicker in the dialog's view tree and takes its parent. That
        // parent's child 0 is set as hours and child 2 as minutes; child 1 is left alone.
        final ViewGroup pickers = (ViewGroup) numberPicker(picker.getWindow().getDecorView()).getParent();
        ((NumberPicker) pickers.getChildAt(0)).setValue(hours);
        ((NumberPicker) pickers.getChildAt(2)).setValue(minutes);
        // The positive button applies the picked values. Callers read getTimer right after this
        // returns; for example, 0 hours and 1 minute gives 60.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    static NumberPicker numberPicker(View view) {
        // A NumberPicker is itself a ViewGroup, so it must be tested for first, before the search
        // descends into its own children.
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (!(view instanceof ViewGroup)) return null;
        // Searches depth-first in child order, so the first picker met wins; a tree without one
        // gives null.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            final NumberPicker found = numberPicker(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void openingTheScreenPlaysTheSongInTheForegroundService() throws Exception {
        final MusicService service = runService();
        final ImagesActivity player = openPlayer(service, playerIntent(0, 0)).get();
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(player.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jingle Bells", title(player));
        assertTrue(players(service).get(0).audioPlayer.isPlaying());
        assertFalse("the bells are off until switched on", players(service).get(1).audioPlayer.isPlaying());

        // Three seconds in, the bar must have moved at least two steps and must match
        // getTrackPosition within one.
        idle(3000);
        final SeekBar seekBar = player.findViewById(R.id.music_seekbar);
        assertEquals(60, seekBar.getMax());
        assertEquals(service.getTrackPosition(), seekBar.getProgress(), 1);
        assertTrue(seekBar.getProgress() >= 2);
        // The countdown label shows the maximum minus the progress: at progress 3 it must read
        // slideshowTimerToString(57).
        assertEquals(MusicService.slideshowTimerToString(60 - seekBar.getProgress()), ((TextView) player.findViewById(R.id.slideshowTimerView)).getText().toString());
    }

    @Test
    public void nextAndPreviousStepInSwitcherOrderSkippingWhatIsNotAvailable() throws Exception {
        final MusicService service = runService();
        final ImagesActivity player = openPlayer(service, playerIntent(0, 0)).get();
        // From song 0, Next walks 4, 1, 3 and back to 0, so position 2 is never visited.
        final int[] forward = {4, 1, 3, 0};
        for (int position : forward) {
            player.findViewById(R.id.buttonNext).performClick();
            assertEquals(position, service.getCurrentPosition());
        }
        assertEquals("Jingle Bells", title(player));
        // Previous retraces that cycle backwards: from 0 to 3, then from 3 to 1 rather than 2.
        player.findViewById(R.id.buttonPrevious).performClick();
        assertEquals(3, service.getCurrentPosition());
        player.findViewById(R.id.buttonPrevious).performClick();
        assertEquals("the empty slot is skipped", 1, service.getCurrentPosition());
    }

    @Test
    public void likedSongsPlayOnlyTheLikedOnes() throws Exception {
        // Only songs 1 and 3 are liked, and the likes are saved before the service and the screen
        // start.
        LikeList.saveLikeListInSharedPreferences(app, new ArrayList<>(Arrays.asList(1, 3)));
        final MusicService service = runService();
        // The intent opens at song 3, and Next then alternates 1, 3. In the switcher order 0, 4,
        // 1, 3, songs 0 and 4 are not liked and are passed over.
        final ImagesActivity player = openPlayer(service, playerIntent(99, 3)).get();
        assertEquals(3, service.getCurrentPosition());
        player.findViewById(R.id.buttonNext).performClick();
        assertEquals(1, service.getCurrentPosition());
        player.findViewById(R.id.buttonNext).performClick();
        assertEquals(3, service.getCurrentPosition());
    }

    @Test
    public void pauseStopsTheServiceResumeStartsItAgainAndTheBarSeeks() throws Exception {
        final MusicService service = runService();
        final ActivityController<ImagesActivity> controller = openPlayer(service, playerIntent(0, 0));
        final ImagesActivity player = controller.get();
        idle(1000);
        // drag, not setProgress alone, makes the bar seek; the service then reports position 30,
        // give or take one.
        drag((SeekBar) player.findViewById(R.id.music_seekbar), 30);
        idle(10);
        assertEquals(30, service.getTrackPosition(), 1);

        // Pausing marks the button selected and stops MusicService itself, not just the audio, as
        // getNextStoppedService shows.
        player.findViewById(R.id.playpause).performClick();
        assertTrue(player.findViewById(R.id.playpause).isSelected());
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Pausing stopped the first service, so the checks after resuming go to the new instance
        // that runService returns here, before the click.
        final MusicService again = runService();
        player.findViewById(R.id.playpause).performClick();
        idle(10);
        assertFalse(player.findViewById(R.id.playpause).isSelected());
        assertTrue(players(again).get(0).audioPlayer.isPlaying());
        assertEquals("playback resumes where the bar stands", 30, again.getTrackPosition(), 1);
    }

    @Test
    public void sleepTimerFadesTheLastMinuteThenStopsEverything() throws Exception {
        final MusicService service = runService();
        final ImagesActivity player = openPlayer(service, playerIntent(0, 0)).get();
        // With 0 hours and 1 minute, the service holds the timer as 60 and the preference holds it
        // as 1 minute.
        setTimer(player, 0, 1);
        assertEquals(60, service.getTimer());
        assertEquals(View.VISIBLE, player.findViewById(R.id.timerBar).getVisibility());
        assertEquals(1, app.getSharedPreferences(MainActivity.PREFERENCES_NAME, 0).getInt("timerMins", 0));

        // With a one-minute timer, the whole timer lies in the fading minute. Thirty seconds in,
        // the loudest player sits near half of 100, and the window from 30 to 70 leaves room
        // either side of 50. After 61 seconds in all, the timer has run out, the screen finishes
        // and the service stops itself.
        idle(30000);
        final int halfway = players(service).getMaxPlayerVolume();
        assertTrue(halfway > 30 && halfway < 70);
        idle(31000);
        assertTrue(player.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void switchingTheTimerOffRestoresTheVolumesAndTheNotificationTogglesAnHour() throws Exception {
        final MusicService service = runService();
        final ImagesActivity player = openPlayer(service, playerIntent(0, 0)).get();
        setTimer(player, 0, 1);
        // Twenty seconds into the fade, a second click on the timer button switches the timer off
        // and puts the loudest player back at 100.
        idle(20000);
        player.findViewById(R.id.settimer).performClick();
        assertEquals(ImagesActivity.TIMER_STATE_OFF, service.getTimer());
        assertEquals(100, players(service).getMaxPlayerVolume());
        assertEquals(player.getString(R.string.timerOff), ShadowToast.getTextOfLatestToast());

        // The broadcast action4, sent to this package only, toggles the timer: from off to
        // TIMER_STATE_60m, and a second one back to off.
        app.sendBroadcast(new Intent("action4").setPackage(app.getPackageName()));
        idle(10);
        assertEquals(ImagesActivity.TIMER_STATE_60m, service.getTimer());
        app.sendBroadcast(new Intent("action4").setPackage(app.getPackageName()));
        idle(10);
        assertEquals(ImagesActivity.TIMER_STATE_OFF, service.getTimer());
    }

    @Test
    public void slideshowMovesOnAtTheTracksEndOnlyWhileItIsOn() throws Exception {
        final MusicService service = runService();
        final ImagesActivity player = openPlayer(service, playerIntent(0, 0)).get();
        // Clicking the slideshow button switches it off. The getBoolean default of true proves
        // that false was actually written to startSlideshow.
        player.findViewById(R.id.slideshow).performClick();
        assertFalse(service.isSlideshowTimerStarted());
        assertFalse(app.getSharedPreferences(MainActivity.PREFERENCES_NAME, 0).getBoolean("startSlideshow", true));
        // 62 seconds is past the 60-second end of the track; with the slideshow off, song 0 is
        // still current.
        idle(62000);
        assertEquals(0, service.getCurrentPosition());

        // action5 switches the slideshow back on. After another 62 seconds the player has moved to
        // the next song in switcher order, 4, and its title shows.
        app.sendBroadcast(new Intent("action5").setPackage(app.getPackageName()));
        idle(62000);
        assertEquals(4, service.getCurrentPosition());
        assertEquals("We Wish You a Merry Christmas", title(player));
    }

    @Test
    public void lyricsShowAndHideAndHaveNoToggleWithoutLyrics() throws Exception {
        final MusicService service = runService();
        final ImagesActivity player = openPlayer(service, playerIntent(0, 0)).get();
        player.findViewById(R.id.lyrics).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.lyrics_view).getVisibility());
        assertTrue(((TextView) player.findViewById(R.id.lyrics_text)).getText().toString().startsWith("Dashing through the snow"));
        player.findViewById(R.id.close_lyrics).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.lyrics_view).getVisibility());

        // Song 3, reached with Previous from 0, has no lyrics, so the lyrics button is GONE.
        player.findViewById(R.id.buttonPrevious).performClick();
        assertEquals(3, service.getCurrentPosition());
        assertEquals(View.GONE, player.findViewById(R.id.lyrics).getVisibility());
    }

    @Test
    public void likeAndUnlikeAreSavedAndALikeMayAskForARating() throws Exception {
        // Records two runs before the screen opens; this is the state in which the test expects
        // the first like to raise the rating dialog.
        com.ralrelio.christmassongs.util.Utilities.storeAppVersionCodeAndRunCounter(app);
        com.ralrelio.christmassongs.util.Utilities.storeAppVersionCodeAndRunCounter(app);
        final MusicService service = runService();
        final ImagesActivity player = openPlayer(service, playerIntent(0, 0)).get();
        player.findViewById(R.id.like).performClick();
        assertTrue(player.findViewById(R.id.like).isSelected());
        assertEquals(Arrays.asList(0), LikeList.loadLikeListFromSharedPreferences(app));
        final Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        rating.dismiss();

        // A second click removes the like and empties the saved list. A third click likes the song
        // again but shows no new dialog, because getLatestDialog still returns the dismissed one.
        player.findViewById(R.id.like).performClick();
        assertTrue(LikeList.loadLikeListFromSharedPreferences(app).isEmpty());
        player.findViewById(R.id.like).performClick();
        assertSame("asked once a run", rating, ShadowDialog.getLatestDialog());
    }

    @Test
    public void playerSwitchesAndVolumesReachTheServiceAndTheSongScalesTheOthers() throws Exception {
        final MusicService service = runService();
        final ImagesActivity player = openPlayer(service, playerIntent(0, 0)).get();
        final ViewGroup controls = player.findViewById(R.id.volume_controls);
        // The controls hold one row per player; rows 0 to 2 and players 0 to 2 are checked below.
        assertEquals(3, controls.getChildCount());
        // Switching on the second row starts that player at volume 50.
        controls.getChildAt(1).findViewById(R.id.player_switch).performClick();
        assertTrue(players(service).get(1).audioPlayer.isPlaying());
        assertEquals(50, players(service).get(1).volume, 0.01);

        // Lowering the song's own volume to 40 scales the switched-on player by the same ratio: 50
        // × 40 / 100 = 20.
        drag((SeekBar) controls.getChildAt(0).findViewById(R.id.player_volume), 40);
        assertEquals(40, players(service).get(0).volume, 0.01);
        assertEquals(20, players(service).get(1).volume, 0.01);
        assertFalse("a player that is off keeps still", players(service).get(2).audioPlayer.isPlaying());
    }

    @Test
    public void minimizeKeepsPlayingTheNotificationReopensAndBackStops() throws Exception {
        final MusicService service = runService();
        final ActivityController<ImagesActivity> controller = openPlayer(service, playerIntent(0, 0));
        final ImagesActivity player = controller.get();
        // Next moves to song 4 first, so the reopen intent can be checked to carry the current
        // song, not the one the screen opened with.
        player.findViewById(R.id.buttonNext).performClick();
        // Minimize sends the user to the home screen. Stopping the activity after that leaves the
        // service running and the song playing.
        player.findViewById(R.id.minimize).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        controller.pause().stop();
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(players(service).get(0).audioPlayer.isPlaying());

        // The notification's content intent reopens ImagesActivity with the current song, 4, in
        // the mPosition extra.
        final Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(ImagesActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(4, reopen.getIntExtra("mPosition", -1));
        openPlayer(service, reopen);
        // After reopening, the notification lists Timer and Repeat once each, so opening the
        // screen again does not add a second set of actions.
        final Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(31071973);
        assertEquals("one set of actions", "[Timer, Repeat]", Arrays.toString(Arrays.stream(shown.actions).map(action -> action.title).toArray()));

        // Back on the resumed screen stops the service and finishes the activity. It also returns
        // the player volume, 100, under playerVolume in the result intent.
        controller.start().resume();
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTrue(player.isFinishing());
        assertEquals(100, shadowOf(player).getResultIntent().getIntExtra("playerVolume", -1));
    }

    @Test
    public void lockScreenMediaSessionAndAudioFocusControlPlayback() throws Exception {
        final MusicService service = runService();
        final ActivityController<ImagesActivity> controller = openPlayer(service, playerIntent(0, 0));
        // With the screen paused, remoteControlClient must exist, and the media session's callback
        // drives the service.
        controller.pause();
        assertNotNull(controller.get().remoteControlClient);

        final android.media.session.MediaSession.Callback session = sessionCallback(service);
        // Skip to next moves from 0 to 4, the next song in switcher order.
        session.onSkipToNext();
        idle(1000);
        assertEquals(4, service.getCurrentPosition());

        // A transient loss of audio focus pauses the song, and regaining focus resumes it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(players(service).get(0).audioPlayer.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(players(service).get(0).audioPlayer.isPlaying());

        // Pause from the media session makes the service stop itself (isStoppedBySelf). The
        // screen's pause button instead stops it through the app.
        session.onPause();
        idle(1000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
