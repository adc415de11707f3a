/*
 * Runs the app's entry screen. It gathers ad consent through the User Messaging Platform, starts
 * the Mobile Ads SDK on a worker thread, and then reads ad settings from Firebase Remote Config.
 * Its buttons open a gallery dialog of sound thumbnails, the liked-sounds view, sharing, a menu
 * dialog and a quit dialog. Each request to open the images screen goes through startImagesWithAd.
 * That method throttles taps and, when no interstitial is loaded yet and the network is up, shows
 * a countdown animation for up to adWaitSeconds before calling startImagesActivity. Liked
 * positions are reloaded from shared preferences on every resume and replaced when the gallery
 * closes. Background and title images are set in onStart and cleared in onStop.
 */
package com.ralrelio.christmassongs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.ralrelio.christmassongs.util.PositionSwitcher;
import com.ralrelio.christmassongs.util.ServiceUtilities;
import com.ralrelio.christmassongs.util.Utilities;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.medio.catchexception.CatchException;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.BitmapLoaderFromResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BaseActivity {

    static {
        // Runs once when the class is loaded, before any layout of this activity is inflated, so
        // AppCompat can load vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Passed both to the locale check in onCreate and to the language dialog in the menu.
     */
    public final Languages mLanguages = new Languages();
    /**
     * Serves two purposes: it is the countdown length in seconds while waiting for an
     * interstitial, and, times 1000, the tap throttle window in milliseconds when ads apply.
     */
    private static int adWaitSeconds = 4;
    /**
     * Created lazily on the first wait. hideInitializationWait treats a null handler as "the wait
     * box was never shown".
     */
    private Handler handler;
    /**
     * Created together with handler and reused for every later wait, so removeCallbacks can cancel
     * a pending tick from an earlier tap.
     */
    private Runnable countdownTick;
    /**
     * Saved by startImagesWithAd so the delayed tick starts the images screen with the values of
     * the latest accepted tap.
     */
    private int imagesType,imagesPosition;
    private int countdown;
    /**
     * Holds the elapsedRealtime of the last accepted tap. It starts at 0, so the first tap always
     * passes the throttle.
     */
    private long lastActionTime=0;
    /**
     * Counts timeouts that ended while ads had not yet been requested. Because the check
     * post-increments, only the first such timeout is swallowed.
     */
    private int waitRetries=0;
    /**
     * getAndSet lets only the first of the several callers in the consent flow start the ads
     * initialization thread.
     */
    private final AtomicBoolean adsRequested = new AtomicBoolean(false);
    /**
     * Set when the consent SDK reports that a privacy options entry point is required; the terms
     * of use dialog receives it.
     */
    private boolean privacyOptionsRequired = false;

    /**
     * Holds indices into the sounds resource arrays. It is replaced by copying, so callers may
     * clear the list they pass in.
     */
    private ArrayList<Integer> likedPositions = new ArrayList<Integer>();

    AlertDialog galleryDialog = null;
    FirebaseRemoteConfig remoteConfig = null;

    /**
     * Can be reached from onCreate, from the consent-form callback and from the consent-failure
     * callback. The atomic flag makes it a no-op after the first call.
     */
    private void startAdsInit() {
        if (adsRequested.getAndSet(true))
            return;
        // Moves SDK initialization off the UI thread.
        new Thread(this::initMobileAds).start();
    }

    private static void onAdsInitialized(InitializationStatus i) {
    }

    private void runRemoteConfigSetup() {
        fetchRemoteConfig();
    }

    /**
     * Runs on the worker thread. It calls initialize first, so the remote config fetch posted at
     * the end always begins after initialize has been called.
     */
    private void initMobileAds() {
        MobileAds.initialize(this, MainActivity::onAdsInitialized);
        MobileAds.setAppVolume(0.0001f);
        // fetchRemoteConfig registers its listeners with this activity and writes activity fields,
        // so it is posted back to the UI thread.
        runOnUiThread(this::runRemoteConfigSetup);
    }

    /**
     * Runs whether the form was shown, skipped or failed. A form error is only logged, and ads
     * initialization is started in every case.
     */
    private void onConsentFormDismissed(ConsentInformation consentInformation, FormError formError) {
        if (formError != null) {
            Log.w(MainActivity.class.getSimpleName(), String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }
        if (consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            privacyOptionsRequired = true;
        }

        consentInformation.canRequestAds();
        startAdsInit();
    }

    private void showConsentFormIfRequired(ConsentInformation consentInformation) {
        // The consent SDK loads and shows the form only when consent is required. The callback
        // receives a null error when nothing went wrong.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, (loadAndShowError) -> onConsentFormDismissed(consentInformation, loadAndShowError));
    }

    private void onConsentInfoFailed(FormError formError) {
        // A failed consent update still lets ads initialization start, so the ad settings and
        // createAds are reached either way.
        Log.w(MainActivity.class.getSimpleName(), String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));

        startAdsInit();
    }

    /**
     * Uses metrics, which initUI refreshes. Worked example: a 1080x2340 portrait screen gives
     * (int)(1080*0.9)=972. In landscape, where heightPixels is the short side (for example 1080),
     * the result is (int)(1080*0.95)=1026.
     */
    private int computeDialogWidth() {
        int width;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            width = (int) (metrics.widthPixels * 0.9);
        else
            width = (int) (metrics.heightPixels * 0.95);
        return width;
    }

    private void setSoundsEnabled(boolean enable) {
    }

    /**
     * Copies the entries instead of keeping the reference. onResume clears the loaded list right
     * after this call, and the gallery owns its own list.
     */
    private void setLikeList(ArrayList<Integer> list) {
        likedPositions.clear();
        likedPositions.addAll(list);
        updateLikeButton();
    }

    /**
     * Returns true as soon as one liked position is usable, and sets the like button background on
     * or off to match. A position is usable when it lies inside both the sounds array and the
     * mask, is not "--" in sounds, and has a non-zero mask entry. Example: liked [3] with
     * sounds[3] equal to "--" returns false, and the button gets the off background.
     */
    private boolean updateLikeButton() {
        TypedArray sounds = getResources().obtainTypedArray(R.array.sounds);
        TypedArray soundsMask = Utilities.getSoundsMask(mContext, mLang);
        boolean likeOn = false;
        int i = 0;
        while (i < likedPositions.size()) {
            // The bounds checks come before getString and getInt, so stale positions stored in
            // preferences cannot index past either array.
            if (likedPositions.get(i) < sounds.length() && likedPositions.get(i) < soundsMask.length() && !sounds.getString(likedPositions.get(i)).contentEquals("--") && soundsMask.getInt(likedPositions.get(i), 0) != 0) {
                likeOn = true;
                break;
            }
            i++;
        }
        // TypedArrays must be recycled after use; both are released before touching the view.
        sounds.recycle();
        soundsMask.recycle();

        AppCompatImageView likeButton = findViewById(R.id.button_like);
        likeButton.setBackgroundResource((likeOn ? R.drawable.button_main_bkg : R.drawable.button_main_bkg_off));

        return likeOn;
    }

    /**
     * Dispatches on each item's image drawable id rather than its index. Removing the remove-ads
     * item therefore does not shift the other cases. Every choice dismisses the dialog, and the
     * dismiss listener refreshes the mute button.
     */
    private void showMainMenu() {
        AlertDialog.Builder alert = Utilities.createThemedAlertDialog(mContext);

        final ListMenu menu = new ListMenu(mContext);
        MenuListAdapter adapter = new MenuListAdapter(mContext, R.layout.menu_list_item, menu);

        // mHidePurchaseOption is decided in onCreate from premium status and country.
        if (mHidePurchaseOption)
            menu.removeItem(R.drawable.button_menu_removeads);

        alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (menu.menuListArray.get(which).listItemImage) {
                    case R.drawable.button_menu_more_apps:
                        showOtherAppDialog();
                        break;
                    case R.drawable.button_menu_like:
                        Utilities.storeRated(mContext);
                        startMarketPage(MainActivity.this, getPackageName());
                        break;
                    case R.drawable.button_menu_battery_opt:
                        // The battery optimization request intent exists only from API 23. On
                        // older versions this choice just closes the menu.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } catch (Exception e) {
                                toastBottom(getString(R.string.otherIntentException), (byte) 1);
                            }
                        }
                        break;
                    case R.drawable.button_menu_removeads:
                        startRemovingAds();
                        break;
                    case R.drawable.button_menu_message:
                        sendErrorReport(MainActivity.this, "");
                        break;
                    case R.drawable.button_menu_share:
                        shareApp();
                        break;
                    case R.drawable.button_menu_licences:
                        showLicenceInfo();
                        break;
                    case R.drawable.button_menu_termofuse:
                        Utilities.showTermsOfUseDialog((Activity) mContext, privacyOptionsRequired);
                        break;
                    case R.drawable.button_menu_language:
                        Utilities.showLanguageDialog(mContext, mLanguages);
                        break;
                }
                dialog.dismiss();
            }
        });

        Dialog dialog = alert.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setMuteButton();
            }
        });
        dialog.setOwnerActivity((Activity) mContext);
        dialog.show();
    }

    /**
     * Builds a mailto URI. The subject comes from the sendErrorTitle format, filled with app name,
     * version name, version code, system country, OS release, manufacturer and model. The body and
     * recipient come from the argument and a string resource. If the package lookup fails, the
     * version stays "" and 0. If no mail app exists, a toast is shown.
     */
    public static void sendErrorReport(BaseActivity activity, String body) {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("mailto:?subject=" + String.format(activity.getString(R.string.sendErrorTitle), activity.getString(R.string.app_name), versionName, versionCode, LocaleManager.getSystemCountry(activity), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL) + "&body=" + body + "&to=" + activity.getString(R.string.sendErrorEmail));
        i.setData(uri);
        try {
            activity.startActivity(i);
        } catch (android.content.ActivityNotFoundException ex) {
            activity.toastBottom(R.string.emailClientNotInstalledTxt, (byte) 1);
        }
    }

    /**
     * Tries the playAppStore prefix first, then the playAppUri prefix, and uses the first intent
     * that resolves to an activity. If neither resolves, it toasts and returns; a failure inside
     * startActivity is logged and toasted.
     */
    public static void startMarketPage(BaseActivity activity, @NonNull String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.playAppStore) + packageName));
        try {
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.playAppUri) + packageName));
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    activity.toastBottom(activity.getString(R.string.otherIntentException), (byte) 1);
                    return;
                }
            }
            activity.startActivity(intent);
        }
        catch (Exception e) {
            CatchException.logException(e);
            activity.toastBottom(activity.getString(R.string.otherIntentException), (byte) 1);
        }
    }

    /**
     * Called from onCreate and again after every setContentView in onConfigurationChanged. Freshly
     * inflated views have no listeners, and metrics must match the new orientation before dialogs
     * and bitmaps are sized from it.
     */
    @Override
    protected void initUI() {

        super.initUI();

        // Refreshes the shared metrics used by computeDialogWidth and the background decoding.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        AppCompatButton muteButton = findViewById(R.id.mute);
        muteButton.setOnClickListener(clickListener);

        AppCompatImageView imageButton = findViewById(R.id.button_zwierzeta);
        imageButton.setOnClickListener(clickListener);
        imageButton = findViewById(R.id.button_menu);
        imageButton.setOnClickListener(clickListener);
        imageButton = findViewById(R.id.button_like);
        imageButton.setOnClickListener(clickListener);
        imageButton = findViewById(R.id.button_gallery);
        imageButton.setOnClickListener(clickListener);
        imageButton = findViewById(R.id.button_share);
        imageButton.setOnClickListener(clickListener);
    }

    /**
     * A single listener serves all main-screen buttons and dispatches on view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int selectedPosition;

            switch (view.getId()) {

                case R.id.button_zwierzeta:
                    // Starts from the resource index that PositionSwitcher maps display position 0
                    // to, in STOP mode.
                    selectedPosition = (new PositionSwitcher(mContext)).getSwitchedPosition(0);
                    startImagesWithAd(MainActivity.STOP, selectedPosition);
                    break;

                case R.id.button_menu:
                    showMainMenu();
                    break;

                case R.id.button_like:
                    // Opens the images screen in START mode only when at least one liked entry is
                    // usable; otherwise it shows a toast.
                    if (updateLikeButton()) {
                        selectedPosition = (new PositionSwitcher(mContext)).getSwitchedPosition(0);
                        startImagesWithAd(MainActivity.START, selectedPosition);
                    }
                    else
                        toastBottom(R.string.like_list_empty, (byte) 3);
                    break;

                case R.id.button_gallery:
                    showGalleryDialog();
                    break;

                case R.id.button_share:
                    shareApp();
                    break;

                case R.id.mute:
                    mVolumeControl.controlSysVolume(0, false, true);
                    break;
            }
        }
    };

    /**
     * Walks display positions 0 to ps.size()-1 and maps each one to a resource index. A gallery
     * entry is added only for indices whose mask value is non-zero and that fall inside sounds.
     * Each entry gets the drawable named "thumb_" plus that index's file name, the title, the
     * index and the dialog width.
     */
    public void loadGallery(Gallery gallery, int width) {
        ArrayList<String> sound_files = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));
        ArrayList<String> sounds = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds)));
        ArrayList<String> sound_titles = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds_titles)));
        // Mask values are copied into a list so the TypedArray can be recycled right away.
        TypedArray temp = Utilities.getSoundsMask(mContext, mLang);
        ArrayList<Integer> soundsMask = new ArrayList<>();
        if (temp != null) {
            soundsMask.clear();
            for (int i=0; i<temp.length(); i++) {
                soundsMask.add(temp.getInt(i, 0));
            }
            temp.recycle();
        }
        int switched_position;
        PositionSwitcher ps = new PositionSwitcher(mContext);

        for (int position = 0; position < ps.size(); position++) {
            switched_position = ps.getSwitchedPosition(position);
            if (soundsMask.get(switched_position) != 0 && switched_position < sounds.size()) {
                gallery.add(getResources().getIdentifier("thumb_"+sound_files.get(switched_position), "drawable", getPackageName()), sound_titles.get(switched_position), switched_position, width);
            }
        }
        sound_files.clear();
        soundsMask.clear();
        sounds.clear();
        sound_titles.clear();
    }

    protected void loadImages() {
        RecyclingImageView title = findViewById(R.id.title);
        title.setImageDrawable(getResources().getDrawable(R.drawable.title));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any pending countdown first, so a tick cannot open the images screen behind the quit
     * dialog.
     */
    @Override
    public void onBackPressed() {
        hideInitializationWait();
        showQuitDialog();
    }

    /**
     * The activity is not recreated for this change, so it rebuilds its own UI. It stops the
     * countdown and releases the old bitmaps before inflating the new layout. It then reattaches
     * listeners and metrics via initUI, restores like and mute state, and decodes the background
     * at the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideInitializationWait();
        setSoundsEnabled(false);
        releaseImages();
        setContentView(R.layout.activity_main);
        initUI();

        updateLikeButton();
        setMuteButton();
        int bottomResID = getResources().getIdentifier("nature_sounds", "drawable", getPackageName());
        CustomImageView bottom = findViewById(R.id.bkg);
        // Decoded at the size of metrics, which initUI has just updated for the new orientation.
        Bitmap myBitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(this, getResources(), bottomResID, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        bottom.setImageDrawable(new RecyclingBitmapDrawable(getResources(), myBitmap));
        loadImages();
        setSoundsEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isTaskRoot()) { // Android launched another instance of the root activity into an existing task
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            // Only a launcher MAIN intent finishes the duplicate. Other intents that reach a
            // non-root instance continue normally.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Window features must be requested before setContentView, which comes a few lines later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        com.medio.myutilities.Utilities.setStatusbarTransparent(this);

        com.medio.myutilities.Utilities.LocaleHolder lh=com.medio.myutilities.Utilities.checkAndPrepareLanguage(mContext, mLanguages, mLang, mCountry);
        // The checked language and country replace the inherited fields before the layout is
        // inflated.
        mLang=lh.lang;
        mCountry=lh.country;

        setContentView(R.layout.activity_main);

        String country=LocaleManager.getSystemCountry(mContext);
        final String purchaseOptionCountries = "AX FO GF PF GI GL GP VA IS LI MQ YT MC NC NO RE BL SM MF PM SJ GB WF AL GH GE KZ KE MA TR ZW NZ AU BH BD BY CM KH CA CL AT BE BG HR CY CZ DK EE FI FR GR ES NL IE LT LU LV MT DE PL PT RO SK SI SE HU IT IN ID MY MX MD NG NO OM RU SA RS SG ZA KR TW TH UA AE GB US GU MP PW PR AS VI MH UZ VN BR EG";
        // Hides the purchase option when premium is already bought, when the system country is
        // empty, or when the country code is not a substring of the space-separated list above.
        if (isPremiumPurchased() || country.isEmpty() || !purchaseOptionCountries.contains(country))
            mHidePurchaseOption = true;

        Utilities.storeAppVersionCodeAndRunCounter(mContext);

        // The consent and ads flow is skipped entirely for premium users. In that case createAds
        // is never reached from here.
        if (!isPremiumPurchased()) {
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);

            // The update runs asynchronously; its success path goes through
            // showConsentFormIfRequired and its failure path through onConsentInfoFailed.
            consentInformation.requestConsentInfoUpdate(this, params, () -> showConsentFormIfRequired(consentInformation), (requestConsentError) -> onConsentInfoFailed(requestConsentError));
            // Checked right away using consent stored from an earlier session, so ads may start
            // before the update finishes. adsRequested stops the later callbacks from starting
            // them again.
            if (consentInformation.canRequestAds()) {
                startAdsInit();
            }
        }

        initUI();
    }

    /**
     * The menu key opens the custom menu dialog. Returning false keeps the system options menu
     * from appearing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        showMainMenu();
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        likedPositions.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown so a tick cannot start the images screen while the activity is
        // paused.
        hideInitializationWait();
        setSoundsEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSoundsEnabled(true);

        // The music service is stopped whenever this screen comes back to the foreground.
        if (ServiceUtilities.MusicServiceRunning(this))
            stopService(new Intent(this, MusicService.class));

        // Reloaded on each resume so likes changed on another screen show up in the like button.
        ArrayList<Integer> list = LikeList.loadLikeListFromSharedPreferences(mContext);
        setLikeList(list);
        list.clear();
        setMuteButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The background is decoded here and released in onStop, so the bitmaps exist only while
        // the activity is visible.
        int bottomResID = getResources().getIdentifier("nature_sounds", "drawable", getPackageName());
        CustomImageView bottom = findViewById(R.id.bkg);
        Bitmap myBitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext, getResources(), bottomResID, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        bottom.setImageDrawable(new RecyclingBitmapDrawable(getResources(), myBitmap));
        loadImages();
        // Makes the hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseImages();
    }

    /**
     * Clears both images. onStop and onConfigurationChanged call it before views are dropped or
     * the layout is rebuilt.
     */
    protected void releaseImages() {
        CustomImageView bottom = findViewById(R.id.bkg);
        bottom.setImageDrawable(null);
        RecyclingImageView title=findViewById(R.id.title);
        title.setImageDrawable(null);
    }

    /**
     * Shares plain text made of the app name and the playAppUri store link for this package,
     * through a chooser.
     */
    public void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+"\n\n"+getString(R.string.playAppUri)+getPackageName());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.shareUsing)));
    }

    /**
     * The Gallery receives likedPositions. When the dialog closes, its like list is copied back
     * with setLikeList, the mute button is refreshed, and the gallery is destroyed. galleryDialog
     * is stored so startImagesAndHideGallery can close it.
     */
    public void showGalleryDialog() {

        AlertDialog.Builder alertDialogBuilder = Utilities.createThemedAlertDialog(mContext);

        final View dialogView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.gallery_dlg, null);
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setTitle(R.string.app_name);
        galleryDialog = alertDialogBuilder.create();

        int dialogWidth = computeDialogWidth();

        final Gallery gallery = new Gallery(mContext, dialogView, likedPositions);
        loadGallery(gallery, dialogWidth);

        galleryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setLikeList(gallery.getLikeList());
                setMuteButton();
                gallery.destroy();
            }
        });
        galleryDialog.setOwnerActivity((Activity) mContext);
        galleryDialog.show();

        // The window size is set after show; the dialog width comes from computeDialogWidth and
        // the height wraps the content.
        galleryDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Joins five parallel arrays indexed by sounds, adding a blank line between entries but not
     * after the last. The other four arrays need at least as many entries as sounds, or get
     * throws. While open, the dialog is held in mModelessDialog and the banner is hidden; both are
     * undone on dismiss.
     */
    public void showLicenceInfo() {
        final Dialog dialog = new Dialog(mContext, R.style.quitDialogTheme);
        dialog.setContentView(((Activity) mContext).getLayoutInflater().inflate(R.layout.licence_info_dlg, null));

        ArrayList<String> sounds = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds)));
        ArrayList<String> authors = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sound_wykonawca)));
        ArrayList<String> links = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sound_strona)));
        ArrayList<String> licencje = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sound_licencja)));
        ArrayList<String> licence_links = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sound_licencja_link)));
        String text1 = "";
        for (int i = 0; i < sounds.size(); i++) {
            // Example for one entry: "title by author", then the link, the licence and the licence
            // link, each on its own line.
            text1 += sounds.get(i) + " by " + authors.get(i) + "\n";
            text1 += links.get(i) + "\n";
            text1 += licencje.get(i) + "\n";
            text1 += licence_links.get(i)+"\n";
            if(i<sounds.size()-1)
                text1+="\n";
        }
        sounds.clear();
        authors.clear();
        links.clear();
        licencje.clear();
        licence_links.clear();
        ((TextView)dialog.findViewById(R.id.licence_txt1)).setText(String.format(Locale.ENGLISH,"%s",text1));

        dialog.findViewById(R.id.licenceOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Cleared again in the dismiss listener, so the field holds the dialog only while it is
        // showing.
        mModelessDialog = dialog;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mModelessDialog=null;
                setMuteButton();
                restoreAdMobBanner();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOwnerActivity((Activity) mContext);
        hideAdMobBanner();
        dialog.show();
    }

    /**
     * Uses the same two-step resolution as startMarketPage, trying otherAppStore first and then
     * otherAppUri.
     */
    public void showOtherAppDialog() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppStore)));
        try {
            if (intent.resolveActivity(getPackageManager()) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppUri)));
                if (intent.resolveActivity(getPackageManager()) == null) {
                    toastBottom(getString(R.string.otherIntentException), (byte) 1);
                    return;
                }
            }
            startActivity(intent);
        }
        catch (Exception e) {
            CatchException.logException(e);
            toastBottom(getString(R.string.otherIntentException), (byte) 1);
        }
    }

    /**
     * Reads the stored review data. If the app was already rated, or the run counter is below 2,
     * the rating text and image are hidden and the rate button becomes an other-apps button.
     * Otherwise the rate button and the image both record the rating and open the store page.
     * Example: a first run (count 1) shows only the other-apps variant.
     */
    public void showQuitDialog() {
        final Dialog dialog = new Dialog(mContext, R.style.quitDialogTheme);
        dialog.setContentView(((Activity) mContext).getLayoutInflater().inflate(R.layout.quit_dlg, null));

        Utilities.ReviewHolder rh = Utilities.getAppReviewData(mContext);

        if(rh.rated || rh.runCnt<2) {
            dialog.findViewById(R.id.quit_dlg_text1).setVisibility(View.GONE);
            dialog.findViewById(R.id.quit_dlg_image).setVisibility(View.GONE);
            TextView text=dialog.findViewById(R.id.quit_dlg_text2);
            text.setPadding(20,20,20,20);
        }

        dialog.findViewById(R.id.quitDlgButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before finish so its window is not left attached to a
                // finishing activity.
                finish();
            }
        });

        dialog.findViewById(R.id.quitDlgButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel also runs the dismiss listener, which refreshes the mute button.
                dialog.cancel();
            }
        });

        Button otherAppsButton = dialog.findViewById(R.id.quitDlgButtonRate);
        if(rh.rated || rh.runCnt<2) {
            otherAppsButton.setText(R.string.otherAppsTitle);
            otherAppsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOtherAppDialog();
                }
            });
        }
        else {
            otherAppsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.storeRated(mContext);
                    startMarketPage(MainActivity.this, getPackageName());
                }
            });

            ImageView rateImage = dialog.findViewById(R.id.quit_dlg_image);
            rateImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.storeRated(mContext);
                    startMarketPage(MainActivity.this, getPackageName());
                }
            });
        }

        dialog.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtherAppDialog();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setMuteButton();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOwnerActivity((Activity) mContext);

        // Any failure from show is only printed, so the back key does not crash the app.
        try {
            dialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the extras for ImagesActivity. The mode is passed as a byte (99 for START, 0 for
     * STOP), the transition interstitial is always off, and the remaining flags come from the
     * current remote config fields. The intent is handed to the inherited
     * showInterstitialAndStartActivity with IMAGES_ACTIVITY as the request code.
     */
    public void startImagesActivity(int type, int position) {
        Intent myIntent = new Intent(getApplicationContext(), ImagesActivity.class);
        myIntent.putExtra("type", (byte)type);
        myIntent.putExtra("mPosition", position);
        myIntent.putExtra("playerVolume", mVolumeControl.getPlayerVolume(0));
        myIntent.putExtra("showTransInterstitial", false);
        myIntent.putExtra("showBannerAds", mShowBannerAds);
        myIntent.putExtra("changeSmartBannerToBanner",mChangeSmartBannerToBanner);
        myIntent.putExtra("changeSmartBannerToNativeBanner", mChangeSmartBannerToNativeBanner);
        myIntent.putExtra("showAdaptiveBanner", mShowAdaptiveBanner);
        myIntent.putExtra("bannerIdChoice", mBannerIdChoice);
        myIntent.putExtra("interstitialIdChoice", mInterstitialIdChoice);

        showInterstitialAndStartActivity(myIntent, IMAGES_ACTIVITY);
    }

    /**
     * Starts the images screen in STOP mode for the given position, then closes the gallery.
     * Dismissing runs the gallery dismiss listener, which saves its likes. The field is then
     * cleared so it is not dismissed twice.
     */
    public void startImagesAndHideGallery(int position) {
        startImagesWithAd(MainActivity.STOP, position);
        if(galleryDialog!=null)
        {
            galleryDialog.dismiss();
            galleryDialog=null;
        }
    }

    /**
     * A null handler means no wait was ever started and the wait views were never shown, so there
     * is nothing to undo.
     */
    private void hideInitializationWait() {
        if (handler != null) {
            handler.removeCallbacks(countdownTick);
            LottieAnimationView initializationWait = findViewById(R.id.initializationWait);
            RelativeLayout box=findViewById(R.id.initializationWaitBox);
            box.setVisibility(View.GONE);
            initializationWait.pauseAnimation();
        }
    }

    public static final String PREFERENCES_NAME = "CSpreferences";
    /**
     * START and STOP select the mode in startImagesWithAd: START maps to type 99 and STOP to 0.
     */
    public static final boolean START = true;
    public static final boolean STOP = false;
    public static final int IMAGES_ACTIVITY = 1;
    public static final int RATE_TRIGGER = 2;

    /**
     * Ignores taps inside the throttle window: 2000 ms when premium or offline, otherwise
     * adWaitSeconds*1000 (4000 ms). Example: online, non-premium, a tap at 10000 ms then one at
     * 12500 ms, and the second is dropped because 2500 < 4000. With no interstitial loaded and a
     * network up, it shows the wait box and ticks once per second. Otherwise it starts the images
     * screen at once.
     */
    private void startImagesWithAd(boolean start, int position) {
        if (SystemClock.elapsedRealtime() - lastActionTime < ((isPremiumPurchased() || !com.medio.myutilities.Utilities.checkNetworkConnection(mContext)) ? 2000 : adWaitSeconds * 1000))
            return;
        lastActionTime = SystemClock.elapsedRealtime();
        imagesType = (start == START ? 99 : 0);
        imagesPosition = position;

        LottieAnimationView initializationWait = findViewById(R.id.initializationWait);
        RelativeLayout box = findViewById(R.id.initializationWaitBox);

        if (!isPremiumPurchased()) {
            if (mInterstitial == null && com.medio.myutilities.Utilities.checkNetworkConnection(mContext)) {
                if (handler == null) {
                    handler = new Handler();
                    countdownTick = new Runnable() {
                        @Override
                        public void run() {
                            // With countdown at 4, ticks at roughly 1, 2, 3 and 4 seconds take it
                            // to 3, 2, 1 and 0. The screen starts on the fourth tick unless an
                            // interstitial arrives earlier.
                            countdown--;
                            if (mInterstitial != null || countdown <= 0) {
                                // The first timeout that happens before ads were even requested
                                // only hides the wait box, leaving the user to tap again. Any
                                // later timeout opens the screen regardless.
                                if (!adsRequested.get() && waitRetries++ < 1) {
                                    hideInitializationWait();
                                    return;
                                }
                                hideInitializationWait();
                                startImagesActivity(imagesType, imagesPosition);
                            } else {
                                // postDelayed returns false when the looper is quitting; the
                                // screen is then opened immediately instead of leaving the user
                                // stuck on the wait box.
                                if (!handler.postDelayed(this, 1000)) {
                                    hideInitializationWait();
                                    startImagesActivity(imagesType, imagesPosition);
                                }
                            }
                        }
                    };
                } else {
                    // Drops the tick pending from an earlier tap, so only one countdown chain runs
                    // at a time.
                    handler.removeCallbacks(countdownTick);
                }

                countdown = adWaitSeconds;
                initializationWait.clearAnimation();
                initializationWait.playAnimation();
                box.setVisibility(View.VISIBLE);
                // Returns only when the first tick was queued; otherwise control falls through to
                // an immediate start.
                if (handler.postDelayed(countdownTick, 1000))
                    return;
            }
        }

        hideInitializationWait();
        startImagesActivity(imagesType, imagesPosition);
    }

    /**
     * Sets the fetch interval and defaults, then reads the ad fields at once from the currently
     * active values, so they are filled before any network answer. A successful fetchAndActivate
     * rereads them and calls createAds. On failure, the complete listener does nothing and the
     * failure listener calls createAds with the values already read. An exception also ends in
     * createAds.
     */
    void fetchRemoteConfig() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // A zero interval on debuggable builds lets every launch fetch fresh values.
            long cacheExpiration = com.medio.myutilities.Utilities.isDebugable(mContext) ? 0 : 10800; // 3 godziny
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(cacheExpiration)
                    .build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            mShowTransitionInterstitial = remoteConfig.getBoolean("transition_interstitial_enable");
            mShowBannerAds = remoteConfig.getBoolean("lower_banner_enable");
            mChangeSmartBannerToBanner = remoteConfig.getBoolean("change_smart_banner_to_banner");
            mChangeSmartBannerToNativeBanner = remoteConfig.getBoolean("change_smart_banner_to_native_banner");
            mShowAdaptiveBanner = remoteConfig.getBoolean("show_adaptive_banner");
            mBannerIdChoice = remoteConfig.getLong("lower_banner_id_choice");
            mInterstitialIdChoice = remoteConfig.getLong("interstitial_id_choice");

            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                boolean updated = task.getResult();
                                mShowTransitionInterstitial = remoteConfig.getBoolean("transition_interstitial_enable");
                                mShowBannerAds = remoteConfig.getBoolean("lower_banner_enable");
                                mChangeSmartBannerToBanner = remoteConfig.getBoolean("change_smart_banner_to_banner");
                                mChangeSmartBannerToNativeBanner = remoteConfig.getBoolean("change_smart_banner_to_native_banner");
                                mShowAdaptiveBanner = remoteConfig.getBoolean("show_adaptive_banner");
                                mBannerIdChoice = remoteConfig.getLong("lower_banner_id_choice");
                                mInterstitialIdChoice = remoteConfig.getLong("interstitial_id_choice");
                                createAds(mShowTransitionInterstitial);
                            }
                        }
                    }).addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            createAds(mShowTransitionInterstitial);
                        }
                    });
        } catch (Exception e) {
            CatchException.logException(e);
            createAds(mShowTransitionInterstitial);
        }
    }

}
