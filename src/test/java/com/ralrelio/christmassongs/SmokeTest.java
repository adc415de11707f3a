package com.ralrelio.christmassongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void main() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        for (int i = 0; i < 50 && a.remoteConfig == null; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.remoteConfig);
        a.findViewById(R.id.button_zwierzeta).performClick();
    }

    @Test
    public void images() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        android.animation.ValueAnimator.setDurationScale(0f);
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("U0 "+android.os.SystemClock.uptimeMillis());MusicService service = Robolectric.buildService(MusicService.class).create().get();System.out.println("U1 "+android.os.SystemClock.uptimeMillis());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MusicService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(info.service, service.onBind(null));
        Intent i = new Intent(app, ImagesActivity.class).putExtra("mPosition", 0);
        ActivityController<ImagesActivity> c = Robolectric.buildActivity(ImagesActivity.class, i).setup();System.out.println("U2 "+android.os.SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idle();System.out.println("U3 "+android.os.SystemClock.uptimeMillis());
        service.onStartCommand(new Intent(), 0, 1);
        System.out.println("pos0 " + service.getmPosition()+" dur "+service.getTrackDuration()+" end "+service.getSecondsToEnd()+" slide "+service.isSlideshowTimerStarted());
        for (int k=0;k<12;k++){ shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        System.out.println("t "+k+" pos " + service.getmPosition()+" dur "+service.getTrackDuration()+" end "+service.getSecondsToEnd()+" tp "+service.getTrackPosition());}
        assertEquals(0, service.getmPosition());
        c.get().findViewById(R.id.buttonNext).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        System.out.println("pos " + service.getmPosition());
    }
}
