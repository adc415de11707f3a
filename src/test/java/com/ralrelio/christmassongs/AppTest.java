package com.ralrelio.christmassongs;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.ump.ConsentInformation;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;

/**
 * Robolectric is the host: these helpers do the host's part that it skips (media durations,
 * a running and bindable service) and nothing more.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Every sound lasts this long for the host's media player. */
    static final int TRACK_MS = 60000;

    Application app;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // as on a device whose animations are off: the host would otherwise run them by moving its clock
        ValueAnimator.setDurationScale(0f);
        ConsentInformation.setPrivacyOptionsRequirementForTest(ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED);
    }

    static void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Waits for work that the app runs on other threads (ads' start, ffmpeg), idling the main
     * looper meanwhile.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Creates MusicService as the system would after startForegroundService, and lets bindService
     * reach it.
     */
    MusicService runService() {
        final MusicService service = Robolectric.buildService(MusicService.class).create().get();
        final ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MusicService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        shadowOf(app).setComponentNameAndServiceForBindService(info.service, service.onBind(null));
        return service;
    }

    /**
     * Opens the player as the main screen does, with the service running.
     */
    ActivityController<ImagesActivity> openPlayer(MusicService service, Intent intent) {
        final ActivityController<ImagesActivity> player = Robolectric.buildActivity(ImagesActivity.class, intent).create();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        player.start().postCreate(null).resume().visible();
        idle(100);
        return player;
    }

    /** The service's players, to hear what plays and how loud. */
    static GroupedAudioPlayers players(MusicService service) throws ReflectiveOperationException {
        final java.lang.reflect.Field players = MusicService.class.getDeclaredField("players");
        players.setAccessible(true);
        return (GroupedAudioPlayers) players.get(service);
    }

    /** What the system calls when a media button or the lock screen controls the session. */
    static android.media.session.MediaSession.Callback sessionCallback(MusicService service) throws ReflectiveOperationException {
        final java.lang.reflect.Field compat = MusicService.class.getDeclaredField("mediaSession");
        compat.setAccessible(true);
        final Object session = ((android.support.v4.media.session.MediaSessionCompat) compat.get(service)).getMediaSession();
        final java.lang.reflect.Field handler = android.media.session.MediaSession.class.getDeclaredField("mCallback");
        handler.setAccessible(true);
        final Object messageHandler = handler.get(session);
        final java.lang.reflect.Field callback = messageHandler.getClass().getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (android.media.session.MediaSession.Callback) callback.get(messageHandler);
    }

    Intent playerIntent(int type, int position) {
        return new Intent(app, ImagesActivity.class).putExtra("type", (byte) type).putExtra("mPosition", position);
    }
}
