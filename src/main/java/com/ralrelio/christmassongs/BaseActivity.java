/*
 * Shared setup for the app's screens. onCreate applies the saved language, reads the display
 * metrics and the ad settings passed in the starting intent, creates the volume control, and asks
 * the billing client whether remove_ads is already owned. initUI and createAds look up the
 * layout's adContainer, so they follow setContentView. Screen changes go through
 * showInterstitialAndStartActivity, which may show a loaded interstitial first. The premium flag
 * is set at start or by onPurchasesUpdated after startRemovingAds, and once it is set no new
 * banner or interstitial is shown.
 */
package com.ralrelio.christmassongs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.medio.locale.LocaleManager;

import java.util.List;

/**
 * The base of both screens: language, display metrics, the volume control, toasts, the mute
 * button, the ads and the remove-ads purchase.
 */
public class BaseActivity extends AppCompatActivity {

    /** The product that removes the ads. */
    public static final String REMOVE_ADS = "remove_ads";

    protected Context mContext;
    protected String mLang, mCountry;
    /**
     * Filled in onCreate and again in initUI; createAds takes widthPixels and density from it for
     * the adaptive banner width.
     */
    protected final DisplayMetrics metrics = new DisplayMetrics();
    protected boolean mHidePurchaseOption = false;
    protected VolumeControl mVolumeControl;
    /**
     * The loaded interstitial waiting to be shown: null until a load succeeds, and null again
     * right after it is shown.
     */
    protected InterstitialAd mInterstitial = null;
    protected Dialog mModelessDialog = null;
    /**
     * Read from the starting intent's extras in onCreate; each is false when the extra is missing.
     */
    protected boolean mShowTransitionInterstitial,
            mShowBannerAds,
            mChangeSmartBannerToBanner,
            mChangeSmartBannerToNativeBanner,
            mShowAdaptiveBanner;
    /**
     * Indexes into R.array.banner_ids and R.array.interstitial_ids, taken modulo each array's
     * length; 0 when the extra is missing.
     */
    protected long mBannerIdChoice, mInterstitialIdChoice;
    /** Milliseconds of silence between two rounds of the looped background sounds. */
    protected long mAudioInterruptingTimeMin = 0;

    /**
     * Created at most once by createAds and kept across layouts; initUI moves it into each new
     * adContainer.
     */
    private AdView mAdView = null;
    private BillingClient mBillingClient;
    private boolean mPremiumPurchased = false;

    /**
     * The saved language is applied before super, so this screen's resources use it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.updateConfig(base, LocaleManager.getLanguage(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mLang = LocaleManager.getLanguage(this);
        mCountry = LocaleManager.getSystemCountry(this);
        // The metrics are read before any layout exists, so the adaptive banner has a width even
        // when initUI has not run yet.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mVolumeControl = new VolumeControl(this);

        // The ad settings that the main screen hands on; the main screen itself reads them
        // from remote config.
        final Intent intent = getIntent();
        mShowBannerAds = intent.getBooleanExtra("showBannerAds", false);
        mChangeSmartBannerToBanner = intent.getBooleanExtra("changeSmartBannerToBanner", false);
        mChangeSmartBannerToNativeBanner = intent.getBooleanExtra("changeSmartBannerToNativeBanner", false);
        mShowAdaptiveBanner = intent.getBooleanExtra("showAdaptiveBanner", false);
        mBannerIdChoice = intent.getLongExtra("bannerIdChoice", 0);
        mInterstitialIdChoice = intent.getLongExtra("interstitialIdChoice", 0);
        mShowTransitionInterstitial = intent.getBooleanExtra("showTransInterstitial", false);

        mBillingClient = new BillingClient(this, this::onPurchasesUpdated);
        // The owned purchases are checked here, before a subclass's onCreate goes on, so the
        // premium flag is already right when createAds runs.
        mPremiumPurchased = mBillingClient.queryPurchases().contains(REMOVE_ADS);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleManager.updateConfig(this, newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog and the banner belong to this activity and are released with it.
        if (mModelessDialog != null) mModelessDialog.dismiss();
        if (mAdView != null) mAdView.destroy();
    }

    /**
     * Runs after each setContentView: refreshes the metrics and moves a banner that already
     * exists into the new layout.
     */
    protected void initUI() {
        // The display size may differ from the one read in onCreate, for example after a rotation.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A view can have only one parent, so the banner leaves the old layout before joining the
        // new adContainer; this keeps the loaded ad instead of creating another.
        if (mAdView != null) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            ((ViewGroup) findViewById(R.id.adContainer)).addView(mAdView);
        }
    }

    public boolean isPremiumPurchased() {
        return mPremiumPurchased;
    }

    /**
     * type 1: error (red), 2: success (green), 3: information (blue).
     */
    public void toastBottom(String text, byte type) {
        final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        final TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(32, 16, 32, 16);
        // Any type other than 1 or 2 falls through to blue.
        view.setBackgroundColor(ContextCompat.getColor(this, type == 1 ? R.color.red : type == 2 ? R.color.green : R.color.blue));
        toast.setView(view);
        // Centred, 64 px above the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 64);
        toast.show();
    }

    public void toastBottom(int resId, byte type) {
        toastBottom(getString(resId), type);
    }

    /**
     * The mute button is selected while the music stream is muted.
     */
    public void setMuteButton() {
        final View mute = findViewById(R.id.mute);
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Screens without a mute view are skipped.
        if (mute != null) mute.setSelected(audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    /**
     * The banner follows the ad settings; the interstitial is loaded only when asked. Nothing
     * is shown to a premium user.
     */
    protected void createAds(boolean showTransitionInterstitial) {
        if (isPremiumPurchased()) return;
        // A second call keeps the existing banner, so an activity has at most one.
        if (mShowBannerAds && mAdView == null) {
            final String[] bannerIds = getResources().getStringArray(R.array.banner_ids);
            mAdView = new AdView(this);
            // The remainder picks one of the listed ids: choice 7 with 3 ids takes index 1.
            mAdView.setAdUnitId(bannerIds[(int) (mBannerIdChoice % bannerIds.length)]);
            // The adaptive size wants the width in dp: 1080 px at density 2.625 gives 411.
            if (mShowAdaptiveBanner)
                mAdView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (metrics.widthPixels / metrics.density)));
            else
                mAdView.setAdSize(mChangeSmartBannerToBanner || mChangeSmartBannerToNativeBanner ? AdSize.BANNER : AdSize.SMART_BANNER);
            ((ViewGroup) findViewById(R.id.adContainer)).addView(mAdView);
            mAdView.loadAd(new AdRequest.Builder().build());
        }
        // While an interstitial is waiting, nothing new is loaded; a failed load leaves
        // mInterstitial null, so a later call tries again.
        if (showTransitionInterstitial && mInterstitial == null) {
            final String[] interstitialIds = getResources().getStringArray(R.array.interstitial_ids);
            InterstitialAd.load(this, interstitialIds[(int) (mInterstitialIdChoice % interstitialIds.length)], new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    // The ad is only stored here; it is shown by showInterstitialAndStartActivity.
                    mInterstitial = ad;
                }
            });
        }
    }

    /**
     * A loaded interstitial is shown first and the screen starts when it closes; without one
     * the screen starts at once.
     */
    protected void showInterstitialAndStartActivity(final Intent intent, final int requestCode) {
        // A premium user skips even an interstitial that was loaded before the purchase.
        if (mInterstitial != null && !isPremiumPurchased()) {
            // Closing the ad and failing to show it both start the screen, so navigation does not
            // wait on the ad.
            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    startActivityForResult(intent, requestCode);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError e) {
                    startActivityForResult(intent, requestCode);
                }
            });
            mInterstitial.show(this);
            // Cleared at once so this ad is not shown twice; the next one comes only from another
            // createAds call.
            mInterstitial = null;
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    public void hideAdMobBanner() {
        if (mAdView != null) mAdView.setVisibility(View.GONE);
    }

    public void restoreAdMobBanner() {
        if (mAdView != null) mAdView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the remove-ads purchase; onPurchasesUpdated gets the store's answer.
     */
    protected void startRemovingAds() {
        mBillingClient.launchBillingFlow(this, REMOVE_ADS);
    }

    /**
     * Any outcome other than OK with remove_ads in the list is reported to the user as a purchase
     * not completed.
     */
    private void onPurchasesUpdated(int responseCode, List<String> purchasedProductIds) {
        if (responseCode == BillingClient.OK && purchasedProductIds.contains(REMOVE_ADS)) {
            mPremiumPurchased = true;
            mHidePurchaseOption = true;
            // The banner is only hidden, not destroyed; with the flag set, createAds returns early
            // and the interstitial is skipped.
            hideAdMobBanner();
            toastBottom(R.string.success, (byte) 2);
        } else {
            toastBottom(R.string.purchaseNotCompleted, (byte) 1);
        }
    }
}
