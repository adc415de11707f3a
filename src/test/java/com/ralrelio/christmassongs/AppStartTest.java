/*
 * Starts MainActivity under Robolectric and waits until the ad container holds a view. It then
 * checks consent, ads and the remote config defaults, checks that the main images and buttons are
 * on screen, and draws the whole window into a PNG. AppTest.await gives up after roughly fifteen
 * seconds, so a start that never places a banner fails on the assertions that follow rather than
 * hanging.
 */
package com.ralrelio.christmassongs;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the main screen as a user first sees it, drawn to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStartTest extends AppTest {

    @Test
    public void startShowsTheMainScreenAfterConsentAdsAndRemoteConfig() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewGroup adContainer = main.findViewById(R.id.adContainer);
        // The container gets its first child only once the asynchronous start has placed a banner.
        await(() -> adContainer.getChildCount() > 0);

        assertTrue(UserMessagingPlatform.getConsentInformation(app).canRequestAds());
        assertTrue(MobileAds.isInitialized());
        // remote config gives res/xml/remote_config_defaults.xml: a banner, the second banner id
        assertTrue(main.mShowBannerAds);
        assertTrue(main.mShowTransitionInterstitial);
        // Index 1 into R.array.banner_ids, which is checked against the banner's ad unit id on the
        // next line.
        assertEquals(1, main.mBannerIdChoice);
        assertEquals(main.getResources().getStringArray(R.array.banner_ids)[1], ((AdView) adContainer.getChildAt(0)).getAdUnitId());
        assertNull("no ad server: no interstitial", main.mInterstitial);

        assertNotNull(((ImageView) main.findViewById(R.id.bkg)).getDrawable());
        assertNotNull(((ImageView) main.findViewById(R.id.title)).getDrawable());
        for (int id : new int[]{R.id.button_zwierzeta, R.id.button_like, R.id.button_gallery, R.id.button_menu, R.id.button_share, R.id.mute})
            assertTrue(main.findViewById(id).isShown());

        final View screen = main.getWindow().getDecorView();
        // At xxhdpi, 3 pixels per dp, a decor view filling the 411 by 891 dp screen gives a 1233
        // by 2673 pixel picture.
        final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // mkdirs leaves an existing directory alone, so each run overwrites the same file.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
