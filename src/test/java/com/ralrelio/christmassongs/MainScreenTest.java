/*
 * Exercises the main screen's buttons, menu and dialogs under Robolectric. Each test starts from
 * startMain, which waits for remote config and then lets four seconds of looper time pass. An
 * opened song is checked through waitForPlayer, which advances the clock five seconds and reads
 * the next started activity. Menu entries are picked by their icon through menuIndex rather than
 * by a fixed index. Preferences such as the like list or the language are written before startMain
 * whenever the screen reads them while it is created.
 */
package com.ralrelio.christmassongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.ump.ConsentInformation;
import com.medio.locale.LocaleManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class MainScreenTest extends AppTest {

    /** The main screen once consent, ads and remote config are done and the tap gap has passed. */
    ActivityController<MainActivity> startMain() throws InterruptedException {
        // setup takes the activity through create, start, post-create and resume, and makes it
        // visible.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A non-null remoteConfig is taken as the sign that the asynchronous start has finished.
        await(() -> controller.get().remoteConfig != null);
        // Only the main looper's clock moves here; no real time passes.
        idle(4000);
        return controller;
    }

    static Intent waitForPlayer(MainActivity main) {
        // Five seconds of looper time cover the delay before the player is started in every test
        // here.
        idle(5000);
        final Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    static int menuIndex(AlertDialog menu, int image) {
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Items are matched by their icon resource, so reordering the menu does not move the
            // tests' picks.
            if (((ListMenu.Item) menu.getListView().getItemAtPosition(i)).listItemImage == image) return i;
        }
        return -1;
    }

    static AlertDialog openMenu(MainActivity main) {
        main.findViewById(R.id.button_menu).performClick();
        // The menu is read as the latest dialog, so this must run right after the click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(AlertDialog menu, int image) {
        final ListView list = menu.getListView();
        // Fires the list's item click listener at the found position, as a user tap would.
        list.performItemClick(null, menuIndex(menu, image), 0);
    }

    @Test
    public void playAllShowsTheWaitThenOpensTheFirstSongInSwitcherOrder() throws Exception {
        final MainActivity main = startMain().get();
        // The first tap only shows the wait box. The second tap comes while the wait is still
        // running, and the check after waitForPlayer proves it started no second player.
        main.findViewById(R.id.button_zwierzeta).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.initializationWaitBox).getVisibility());
        main.findViewById(R.id.button_zwierzeta).performClick();

        final Intent started = waitForPlayer(main);
        // Play all opens sound 3, the first entry of the switcher order, with type 0.
        assertEquals(3, started.getIntExtra("mPosition", -1));
        assertEquals(0, started.getByteExtra("type", (byte) -1));
        assertTrue(started.getBooleanExtra("showBannerAds", false));
        assertNull("a tap inside the gap is ignored", shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, main.findViewById(R.id.initializationWaitBox).getVisibility());
    }

    @Test
    public void playLikedSongsNeedsALikedSong() throws Exception {
        final ActivityController<MainActivity> controller = startMain();
        final MainActivity main = controller.get();
        main.findViewById(R.id.button_like).performClick();
        // With no liked song, the button shows a toast and keeps the off background instead of
        // opening the player.
        assertEquals(main.getString(R.string.like_list_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.button_main_bkg_off, shadowOf(main.findViewById(R.id.button_like).getBackground()).getCreatedFromResId());

        LikeList.saveLikeListInSharedPreferences(app, new ArrayList<>(Arrays.asList(2, 4)));
        // Pausing and resuming makes the screen read the like list again, which turns the button's
        // background on.
        controller.pause().resume();
        assertEquals(R.drawable.button_main_bkg, shadowOf(main.findViewById(R.id.button_like).getBackground()).getCreatedFromResId());
        main.findViewById(R.id.button_like).performClick();
        assertEquals(99, waitForPlayer(main).getByteExtra("type", (byte) 0));
    }

    @Test
    public void likesOfTheEmptySlotOrOfSongsOffInTheLanguageLeaveTheButtonOff() throws Exception {
        // The language is set to pl before the start, and none of the saved likes 2, 3 and 9
        // counts, so the button must stay off.
        LikeList.saveLikeListInSharedPreferences(app, new ArrayList<>(Arrays.asList(2, 3, 9)));
        LocaleManager.setLanguage(app, "pl");
        final MainActivity main = startMain().get();
        assertEquals(R.drawable.button_main_bkg_off, shadowOf(main.findViewById(R.id.button_like).getBackground()).getCreatedFromResId());
    }

    @Test
    public void galleryListsTheLanguagesSongsInSwitcherOrderAndOpensThePickedOne() throws Exception {
        final MainActivity main = startMain().get();
        main.findViewById(R.id.button_gallery).performClick();
        // galleryDialog is read straight from the activity; it is cleared once a song is picked,
        // as checked below.
        final LinearLayout list = main.galleryDialog.findViewById(R.id.gallery_list);
        final String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.gallery_title)).getText().toString();
        // Four songs show in the default language, listed in switcher order.
        assertArrayEquals(new String[]{"Deck the Halls", "Jingle Bells", "We Wish You a Merry Christmas", "Silent Night"}, titles);

        ((CheckBox) list.getChildAt(1).findViewById(R.id.gallery_like)).performClick();
        // Liking the second row saves sound 0 and tapping the third row opens sound 4, so rows map
        // to sounds through the switcher order, not by their index.
        list.getChildAt(2).performClick();
        idle(10);
        assertNull(main.galleryDialog);
        assertEquals(Arrays.asList(0), LikeList.loadLikeListFromSharedPreferences(app));
        assertEquals(R.drawable.button_main_bkg, shadowOf(main.findViewById(R.id.button_like).getBackground()).getCreatedFromResId());
        assertEquals(4, waitForPlayer(main).getIntExtra("mPosition", -1));
    }

    @Test
    public void shareMessageRateAndBatteryOpenTheirScreens() throws Exception {
        final MainActivity main = startMain().get();
        main.findViewById(R.id.button_share).performClick();
        final Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text must end with the store details link built from the package name.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + main.getPackageName()));

        pick(openMenu(main), R.drawable.button_menu_message);
        final Uri mail = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("mailto", mail.getScheme());
        // The subject must carry the app name, version, country and platform as the mail entry
        // builds them.
        assertTrue(mail.toString().contains("subject=Christmas Songs 1.0 (1) US Android"));

        pick(openMenu(main), R.drawable.button_menu_like);
        // With nothing to handle the store link, rating falls back to a toast; after a fake store
        // activity is registered for exactly that intent, the second pick opens it.
        assertEquals(main.getString(R.string.otherIntentException), ShadowToast.getTextOfLatestToast());
        final Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.playAppStore) + main.getPackageName()));
        final ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new android.content.pm.ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "store.Details";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        pick(openMenu(main), R.drawable.button_menu_like);
        assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());

        pick(openMenu(main), R.drawable.button_menu_battery_opt);
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void muteTogglesTheMusicStreamAndTheButtonShowsIt() throws Exception {
        final MainActivity main = startMain().get();
        final AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Each tap flips the music stream's mute, and the button's selected state must follow it
        // both ways.
        main.findViewById(R.id.mute).performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(main.findViewById(R.id.mute).isSelected());
        main.findViewById(R.id.mute).performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(main.findViewById(R.id.mute).isSelected());
    }

    @Test
    public void menuListsNineEntriesAndShowsTheLicences() throws Exception {
        final MainActivity main = startMain().get();
        final AlertDialog menu = openMenu(main);
        assertEquals(9, menu.getListView().getCount());
        pick(menu, R.drawable.button_menu_licences);
        final Dialog licences = ShadowDialog.getLatestDialog();
        final String text = ((TextView) licences.findViewById(R.id.licence_txt1)).getText().toString();
        // The licence text begins with the first credited sound's four lines and a blank line
        // before the next sound; no blank line may trail the last entry.
        assertTrue(text.startsWith("Jingle Bells by a generated tone\nhttps://ffmpeg.org\nCC0 1.0\nhttps://creativecommons.org/publicdomain/zero/1.0/\n\nSilent Night"));
        assertFalse(text.endsWith("\n\n"));
        // The banner is hidden while the licences dialog is open, and OK brings it back.
        assertEquals(View.GONE, ((ViewGroup) main.findViewById(R.id.adContainer)).getChildAt(0).getVisibility());
        licences.findViewById(R.id.licenceOK).performClick();
        idle(10);
        assertEquals(View.VISIBLE, ((ViewGroup) main.findViewById(R.id.adContainer)).getChildAt(0).getVisibility());
    }

    @Test
    public void termsOfUseOfferThePrivacyOptionsWhenConsentRequiresThem() throws Exception {
        // Set before the start so that the consent state the screen reads includes the
        // requirement; AppTest's setup sets it to not required otherwise.
        ConsentInformation.setPrivacyOptionsRequirementForTest(ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
        final MainActivity main = startMain().get();
        pick(openMenu(main), R.drawable.button_menu_termofuse);
        final AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button is present only because privacy options are required; tapping it
        // shows the consent SDK's privacy options form.
        terms.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(10);
        // The form appears as a platform AlertDialog, hence the cast to android.app.AlertDialog
        // rather than the AndroidX one.
        assertEquals("Privacy options", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void languageSwitchesTheAppAndTheSoundsMaskFollows() throws Exception {
        final ActivityController<MainActivity> controller = startMain();
        pick(openMenu(controller.get()), R.drawable.button_menu_language);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        // Picking item 1 of the language list saves pl at once, before any recreate.
        assertEquals("pl", LocaleManager.getLanguage(app));
        // Rebuilds the activity so that it starts in the stored language.
        controller.recreate();
        final MainActivity main = controller.get();
        assertEquals("pl", main.mLang);
        main.findViewById(R.id.button_gallery).performClick();
        // In pl the sounds mask turns one song off, so the gallery shows three songs against four
        // in the default language.
        assertEquals(3, ((LinearLayout) main.galleryDialog.findViewById(R.id.gallery_list)).getChildCount());
    }

    @Test
    public void removeAdsStartsThePurchaseWhichStaysUnpaid() throws Exception {
        final MainActivity main = startMain().get();
        // Without a billing service the purchase ends unpaid: a toast appears, premium stays off
        // and the banner stays shown.
        pick(openMenu(main), R.drawable.button_menu_removeads);
        idle(100);
        assertEquals(main.getString(R.string.purchaseNotCompleted), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isPremiumPurchased());
        assertEquals(View.VISIBLE, ((ViewGroup) main.findViewById(R.id.adContainer)).getChildAt(0).getVisibility());
    }

    @Test
    public void backAsksBeforeQuittingAndOffersOtherAppsOnTheFirstRun() throws Exception {
        final MainActivity main = startMain().get();
        main.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        // On the first run the rating text is hidden and the rate button offers other apps
        // instead.
        assertEquals(View.GONE, quit.findViewById(R.id.quit_dlg_text1).getVisibility());
        assertEquals(main.getString(R.string.otherAppsTitle), ((Button) quit.findViewById(R.id.quitDlgButtonRate)).getText().toString());
        // No closes the dialog and keeps the activity; Yes, on the second attempt, finishes it.
        quit.findViewById(R.id.quitDlgButtonNo).performClick();
        assertFalse(quit.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.quitDlgButtonYes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnALaterRunAsksForARating() throws Exception {
        // A first start, thrown away, counts one run, so the start below is a later run.
        Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = startMain().get();
        main.onBackPressed();
        final Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, quit.findViewById(R.id.quit_dlg_text1).getVisibility());
        quit.findViewById(R.id.quitDlgButtonRate).performClick();
        // Rate saves the rated flag in preferences.
        assertTrue(com.ralrelio.christmassongs.util.Utilities.getAppReviewData(app).rated);
    }

    @Test
    public void rotationRebuildsTheScreenInPlaceWithItsState() throws Exception {
        // A song is liked before the start, so the like button is on and can be checked after the
        // rotation.
        LikeList.saveLikeListInSharedPreferences(app, new ArrayList<>(Arrays.asList(0)));
        final ActivityController<MainActivity> controller = startMain();
        final MainActivity main = controller.get();
        main.findViewById(R.id.mute).performClick();
        final View oldTitle = main.findViewById(R.id.title);

        // The land qualifier is added and the new configuration passed in. assertSame shows the
        // activity handles the change itself without being recreated, and assertNotSame shows its
        // views were inflated again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        assertSame(main, controller.get());
        assertNotSame(oldTitle, main.findViewById(R.id.title));
        // The mute state, the like button's background and the background image all survive the
        // rebuild.
        assertTrue(main.findViewById(R.id.mute).isSelected());
        assertEquals(R.drawable.button_main_bkg, shadowOf(main.findViewById(R.id.button_like).getBackground()).getCreatedFromResId());
        assertNotNull(((android.widget.ImageView) main.findViewById(R.id.bkg)).getDrawable());
    }
}
