/*
 * Drives a full-screen player for one song at a time, showing the song's picture, title and
 * optional lyrics. Playback itself runs in MusicService, a foreground service that the activity
 * starts, binds to while it runs, and hears from through a non-exported broadcast receiver. The
 * current sound position is the shared state: navigation, the service's next/previous broadcasts
 * and restored instance state all change it, and navigation reloads the image, like button,
 * volumes and lyrics. The countdown and slideshow timers live in the service and are mirrored in
 * the UI from the connection callback and the broadcasts. A "set as" menu can make the picture the
 * wallpaper. It can also use FFmpeg to mix the enabled player sounds into an ogg clip, publish it
 * through the MediaStore and, once the needed permissions are granted step by step, make it the
 * default ringtone, notification or alarm sound, or a contact's ringtone.
 */
package com.ralrelio.christmassongs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.ralrelio.christmassongs.util.PositionSwitcher;
import com.ralrelio.christmassongs.util.ServiceUtilities;
import com.ralrelio.christmassongs.util.Utilities;
import com.medio.catchexception.CatchException;
import com.medio.myutilities.BitmapLoaderFromResource;
import com.medio.wallpaper.LibraryWallpaperBitmaps;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;

/**
 * The activity plays nothing itself; it mirrors and commands MusicService. NewApi lint warnings
 * are suppressed for the whole class, so each call to a newer platform API must be guarded by
 * hand, as the Build.VERSION checks around write-settings, contacts and MediaStore code do.
 */
@SuppressLint("NewApi")
public class ImagesActivity extends BaseActivity {
    /**
     * When true, lifecycle toasts and a connection log line are shown; it is static and mutable,
     * so setting it affects every instance.
     */
    public static boolean debug= false;
    /**
     * REQUEST_PERMISSION_CODE tags runtime permission requests handled in
     * onRequestPermissionsResult; the other codes tag startActivityForResult calls and pick the
     * branch in onActivityResult, so each value must stay distinct.
     */
    public static final int REQUEST_PERMISSION_CODE = 23,
            WRITE_SETTINGS_PERMISSION_CODE = 24,
            CONTACT_CHOOSER_ACTIVITY_CODE = 0x12001,
            WRITE_CONTACT_STORAGE_PERMISSION_CODE=29,
            WRITE_STORAGE_PERMISSION_CODE=30;

    static {
        // Lets AppCompat load vector drawables from resources on platform versions without native
        // vector support; it runs once when the class loads, before any instance inflates its
        // layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * MediaStore URI of the clip last published by setRingtone. It is kept in instance state
     * because the contact branch reads it only after the contact picker returns, possibly in a
     * recreated activity; null there is reported as error 8.
     */
    private Uri newRingtoneUri = null;
    private TextSwitcher titleSwitcher;
    private TextView timerView,
            slideshowTimerView;
    private ImageView timerTopView;
    private SeekBar musicSeekBar;
    private LinearLayout timerBar;
    /**
     * Lock-screen artwork decoded in onPause by refreshArtwork and recycled in onResume.
     */
    private Bitmap photoBitmap =null;
    /**
     * Sound position: an index into the parallel sound lists and into enabledSounds, not the place
     * in PositionSwitcher's order.
     */
    private int currentPosition = 0;
    /**
     * Gives the order in which next and back walk the sounds; the code uses indexOf to turn a
     * sound position into its place in that order and getSwitchedPosition to turn a place back
     * into a position.
     */
    private PositionSwitcher positionSwitcher=null;
    /**
     * Both are in seconds: trackDuration is the seek bar maximum and timeToTrackEnd the time left,
     * so the bar's progress is trackDuration - timeToTrackEnd, e.g. 180 and 60 give 120.
     */
    private int trackDuration=0,
            timeToTrackEnd =0;
    /**
     * These views may be absent from the current layout, so updateTimerUi checks each one for null
     * before use.
     */
    private ToggleButton timerToggle,
            slideshowToggle;
    /**
     * True while the slideshow timer runs; the slideshow toggle shows the inverse, checked meaning
     * stopped.
     */
    private boolean slideshowTimerStarted=false;
    /**
     * Chosen "set as" target: 1 ringtone, 2 notification, 3 contact ringtone, 4 alarm, 5
     * wallpaper; setRingtone marks the clip as all three sound kinds for any other value. It is
     * saved in instance state so permission and picker round trips keep it.
     */
    private int setAsType=0;
    /**
     * True only between onServiceConnected and an unbind or disconnect; musicService calls are
     * guarded by it because musicService is null when unbound.
     */
    private boolean serviceBound = false;
    /**
     * Countdown length in seconds chosen in the picker, or TIMER_STATE_OFF (0); while bound it is
     * replaced by the value the service reports.
     */
    private int timerState = TIMER_STATE_OFF;
    /**
     * One mask value per sound position; 0 marks a disabled sound that navigation skips. The list
     * is passed to the service when playback starts.
     */
    private final ArrayList<Integer> enabledSounds=new ArrayList<>();
    /**
     * Sound positions the user liked, loaded from and saved back to shared preferences through
     * LikeList.
     */
    private ArrayList<Integer> likedPositions=null;
    /**
     * Parallel lists from string-array resources, all indexed by sound position; a soundFiles
     * entry is the resource name shared by a song's drawable and raw sound, and a soundLyrics
     * entry of "-" means the song has no lyrics.
     */
    private ArrayList<String> soundNames,
            soundTitles,
            soundFiles,
            soundLyrics;
    private MyImageSwitcher imageSwitcher =null;
    /**
     * paused is true after the user stops playback or when no running service was found on resume;
     * pendingPermission keeps the ad banner hidden while a system permission prompt follows a
     * closing dialog.
     */
    private boolean paused=false,
            lyricsVisible=false,
            pendingPermission=false;
    private Intent musicServiceIntent;
    private MusicService musicService;
    /**
     * Id of the running FFmpeg merge, 0 when none; finishWithResult cancels FFmpeg only when it is
     * non-zero.
     */
    private long ffmpegExecutionId=0;
    /**
     * The remote control client is created lazily in refreshArtwork; the audio manager is fetched
     * in initUI.
     */
    RemoteControlClientCompat remoteControlClient;
    AudioManager audioManager;

    /**
     * Timer values are seconds with 0 meaning off, so 3600 is one hour.
     */
    public static int TIMER_STATE_OFF=0,
            TIMER_STATE_60m=3600;

    /**
     * Registered on the application context in bindMusicService and removed in unbindMusicService;
     * each MusicService broadcast is handed to handleServiceBroadcast.
     */
    private BroadcastReceiver trackReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            handleServiceBroadcast(intent);
        }
    };

    /**
     * Connects the activity to the service: it adopts the service's position, starts playback
     * there and reads back both timer states.
     */
    private ServiceConnection musicConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
            // The guard keeps a repeated connection callback from running the setup again and
            // restarting playback while already bound.
            if(!serviceBound){
                musicService = binder.getService();
                serviceBound = true;

                // A service position of -1 means the service has none yet, so the activity keeps
                // its own position and sends it to the service below.
                final int servicePosition=musicService.getCurrentPosition();
                final int prevPosition=currentPosition;
                if(servicePosition!=-1){currentPosition=servicePosition;}

                //update UI
                if(prevPosition!=currentPosition ||
                        !imageSwitcher.isZoomingAnimationInProgress()) {
                    // The title, image and volumes are reloaded when the service moved to another
                    // sound, or when the switcher is not in the middle of a zoom animation, so a
                    // running animation is not restarted for the same picture.
                    titleSwitcher.setText(soundTitles.get(currentPosition));

                    setActualImage('\0');
                    reinitVolume(true);

                    // Lyrics are closed only when the sound really changed, so reconnecting to the
                    // same sound keeps them open.
                    if(prevPosition!=currentPosition) {
                        lyricsVisible=false;
                        updateLyricsView();
                    }
                }

                // Starts the service on the current position with the enabled mask,
                // mAudioInterruptingTimeMin from the base class and the seek bar progress in
                // seconds, so playback resumes where the bar stands, or at 0 when there is no bar.
                musicService.start(currentPosition, enabledSounds, mAudioInterruptingTimeMin, musicSeekBar!=null?musicSeekBar.getProgress():0);

                // paused can still be true here, for instance when the timer picker started the
                // service while paused; it is then cleared, the play button redrawn and a chosen
                // timer handed to the now bound service.
                if(paused) {
                    paused = !paused;
                    findViewById(R.id.playpause).setSelected(paused);
                    if(timerState!=TIMER_STATE_OFF) {
                        musicService.setTimer(timerState);
                        toastBottom(getString(R.string.timerOn), (byte)3);
                    }
                }

                // After start the service owns both timers, so their states and the time left are
                // read back from it before the views are redrawn.
                slideshowTimerStarted = musicService.isSlideshowTimerStarted();
                timerState = musicService.getTimer();
                timeToTrackEnd = musicService.getSlideshowTimer();
                updateTimerUi();
                if(debug==true) Log.d("ImagesActivity", "onServiceConnected");
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service connection is lost; clearing both fields makes the guarded
            // calls skip the service until it binds again.
            musicService = null;
            serviceBound = false;
            updateTimerUi();
            Log.e("MusicService", "onServiceDisconnected");
        }
    };

    /**
     * Binds and registers the broadcast receiver only when the service is already running, and
     * returns false when it was not, which onResume turns into the paused state.
     */
    private boolean bindMusicService(){
        final Context context=getApplicationContext();
        if(ServiceUtilities.MusicServiceRunning(context)) {
            bindService(musicServiceIntent, musicConnection, Context.BIND_AUTO_CREATE);

            // The receiver is registered as not exported, so only broadcasts from inside the app
            // reach it.
            ContextCompat.registerReceiver(context, trackReceiver, new IntentFilter(MusicService.BROADCAST_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

            return true;
        }
        return false;
    }

    /**
     * Can be called when nothing is bound: unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is caught and printed, and unbindService runs only while
     * serviceBound is set.
     */
    private void unbindMusicService(){
        try{
            getApplicationContext().unregisterReceiver(trackReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            if (serviceBound) {
                // The flag is cleared before unbinding, so an exception from unbindService still
                // leaves the activity treating the service as unbound.
                serviceBound = false;
                unbindService(musicConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CatchException.logException(e);
        }
    }

    /**
     * Ends the activity with RESULT_OK and, when the volume control has at least one player, the
     * volume of player 0 under "playerVolume"; a running FFmpeg merge is cancelled first.
     */
    private void finishWithResult(){
        if(ffmpegExecutionId!=0) {FFmpeg.cancel();}
        Bundle res=new Bundle();
        if(mVolumeControl!=null && mVolumeControl.getPlayersCount()>0) {res.putInt("playerVolume", mVolumeControl.getPlayerVolume(0));}
        Intent returnIntent = new Intent();
        returnIntent.putExtras(res);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(debug==true){
            Toast toast=Toast.makeText(getApplicationContext(), "activity onCreate()", Toast.LENGTH_LONG);
            toast.show();
        }

        //hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_images);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //status bar color
        com.medio.myutilities.Utilities.setStatusbarTransparent(this);
        positionSwitcher=new PositionSwitcher(mContext);

        // On recreation the saved position, timer, pause state, set-as type and ringtone URI come
        // back; track timing is restored only when paused, because a playing service sends it
        // again in its broadcasts.
        if(savedInstanceState != null) {
            currentPosition=savedInstanceState.getInt("position");
            timerState= savedInstanceState.getInt("timer");
            paused= savedInstanceState.getBoolean("pause_state", false);
            setAsType= savedInstanceState.getInt("setAsType", 0);
            final String newRingtonUri=savedInstanceState.getString("newRingtonUri", null);
            if(newRingtonUri!=null){newRingtoneUri=Uri.parse(newRingtonUri);}
            if(paused){
                trackDuration= savedInstanceState.getInt("trackDuration", 0);
                timeToTrackEnd=savedInstanceState.getInt("timeToTrackEnd", 0);
            }
        } else {
            // A fresh start opens the position the caller passed under "mPosition", or 0 when
            // there is none.
            currentPosition = getIntent().getIntExtra("mPosition", 0);
        }
        Resources resources = this.getResources();

        /*
         * søk igjennom bundle
         */
        final Bundle extras=getIntent().getExtras();
        // type picks the enabled sounds: 99 enables liked sounds only, values below 99 enable
        // every sound the language mask allows.
        final byte type=(extras!=null)?extras.getByte("type"):0;

        /*
         * sounds name
         */
        soundNames = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.sounds)));
        soundFiles = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.sound_files)));
        soundLyrics = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.sound_lyrics)));
        soundTitles = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.sounds_titles)));

        likedPositions=LikeList.loadLikeListFromSharedPreferences(mContext);

        // The mask is a TypedArray for mLang whose value 0 disables a position; it is recycled
        // right after the loops below read it.
        final TypedArray soundsMask= Utilities.getSoundsMask(mContext, mLang);

        //99: only liked sounds are enabled
        if(type==99){
            enabledSounds.clear();
            for(int i=0; i<soundNames.size(); ++i) {
                // A liked sound keeps its mask value and an unliked one gets 0, so a liked sound
                // that the mask disables stays disabled.
                enabledSounds.add(likedPositions.contains(i)?soundsMask.getInt(i, 0):0);
            }
        }

        if(type<99){
            enabledSounds.clear();
            for(int i=0; i<soundsMask.length(); ++i) {
                enabledSounds.add(soundsMask.getInt(i, 0));
            }
        }

        soundsMask.recycle();

        // Steps forward in switcher order until an available sound is found, wrapping around; e.g.
        // with 5 entries and the start at place 4, the next candidate is place (4+1)%5 = 0. At
        // least one available sound is required for the loop to end.
        while(!isSoundAvailable(currentPosition)) {
            currentPosition=positionSwitcher.indexOf(currentPosition);
            currentPosition=positionSwitcher.getSwitchedPosition((currentPosition+1) % positionSwitcher.size());
        }

        // Loads the volume settings of the chosen position before the volume listeners are
        // attached.
        reinitVolume(true);

        mVolumeControl.setImagesActivity(this);
        // Each volume change from the control is pushed to the service, then passed to the hook.
        mVolumeControl.setOnPlayerVolumeChangeListener(new OnPlayerVolumeChangeListener() {
            @Override
            public void onPlayerVolumeChangeListener(int id) {
                syncPlayerVolume(id);
                onPlayerVolumeUpdated(id);
            }
        });

        musicServiceIntent=new Intent(getApplicationContext(), MusicService.class);
        // The premium flag travels on the intent, so the service receives it with the start or
        // bind request.
        musicServiceIntent.putExtra("isPremiumPurchased", isPremiumPurchased());
        initUI();

        // The service is started only on a fresh launch that is not paused; after recreation
        // onResume binds to a service that is still running instead.
        if(savedInstanceState==null && !paused) {
            Context appContext = getApplicationContext();
            ContextCompat.startForegroundService(appContext, musicServiceIntent);
        }
    }

    /**
     * pause playback
     */
    private void pausePlayback(){
        // Called with paused already true: a running countdown is switched off through
        // toggleTimer's off branch, the slideshow flag is sent again, and the timer views and play
        // button are redrawn.
        if(timerState!=TIMER_STATE_OFF) toggleTimer();
        if(slideshowTimerStarted) applySlideshowTimer();
        updateTimerUi();
        findViewById(R.id.playpause).setSelected(paused);
    }

    /**
     * A position is playable only when a drawable and a raw resource named after its soundFiles
     * entry both exist (getIdentifier returns 0 otherwise) and its enabled mask value is non-zero.
     */
    private boolean isSoundAvailable(int id){
        //entries named "--" are skipped
        return getPhotoId(id)!=0 &&
                getSoundId(id)!=0 &&
                enabledSounds.get(id)!=0 &&
                soundNames.get(id).contentEquals("--")==false;
    }


    /**
     * Hent bilete id
     */
    public int getPhotoId(int position) {
        // Looks the drawable up by name at run time; getSoundId uses the same soundFiles name for
        // the raw sound, so a song's picture and audio must share one resource name.
        return getResources().getIdentifier(soundFiles.get(position), "drawable", getPackageName());
    }

    /**
     * Hent lydbit id
     */
    public int getSoundId(int position) {
        return getResources().getIdentifier(soundFiles.get(position), "raw", getPackageName());
    }

    /**
     * Shows the title and picture of currentPosition. The picture is decoded sampled to about
     * screen size and wrapped in a RecyclingBitmapDrawable; the direction is '\1' from next, '\2'
     * from back and '\0' for a plain redraw.
     */
    public void setActualImage(char direction) {
        titleSwitcher.setText(soundTitles.get(currentPosition));
        final RecyclingBitmapDrawable bitmapDrawable=new RecyclingBitmapDrawable(getResources(), BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext, getResources(), getPhotoId(currentPosition), metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));
        imageSwitcher.setActualImage(bitmapDrawable, direction);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity handles the change itself: old images are released before the layout is
        // inflated again, initUI looks up every view and listener anew, the volume control keeps
        // its values, and the current picture is loaded into the new switcher.
        super.onConfigurationChanged(newConfig);


        imageSwitcher.releaseImages();
        setContentView(R.layout.activity_images);
        initUI();
        reinitVolume(false);
        setActualImage('\0');
    }

    /**
     * onMainSwitchButton
     */
    public void onSwitchNext() {
        // Turns the sound position into its place in switcher order, steps forward with
        // wrap-around until an available sound is found, then turns the place back into a
        // position; e.g. with 4 entries, place 3 goes to (3+1)%4 = 0.
        currentPosition = positionSwitcher.indexOf(currentPosition);
        do {
            currentPosition=(currentPosition + 1) % positionSwitcher.size();
        } while(!isSoundAvailable(positionSwitcher.getSwitchedPosition(currentPosition)));
        currentPosition=positionSwitcher.getSwitchedPosition(currentPosition);

        setActualImage('\1');
        updateLikeButton();
        reinitVolume(true);
        lyricsVisible=false;
        updateLyricsView();

        // When bound, the new duration in seconds comes from the service after reinit; otherwise
        // it is read from the raw resource in milliseconds and divided by 1000. The seek bar then
        // restarts at 0 with that maximum, and the whole track counts as time left.
        final int duration;
        if(serviceBound) {
            musicService.reinit(currentPosition);
            musicService.resetSlideshowTimer();
            duration=musicService.getTrackDuration();
        } else {
            duration=LoopedPlayer.getTrackDuration(mContext, getSoundId(currentPosition))/1000;
        }
        timeToTrackEnd=duration;
        trackDuration=duration;
        if(musicSeekBar!=null) {
            musicSeekBar.setProgress(0);
            musicSeekBar.setMax(trackDuration);
        }
        updateSlideshowTimerText();
    }


    /**
     * on Switch Back
     */
    public void onSwitchBack() {
        // The same walk backwards: place 0 wraps to size-1 and any other place p goes to p-1; e.g.
        // with 4 entries, 0 goes to 3, then to 2.
        currentPosition = positionSwitcher.indexOf(currentPosition);
        do {
            currentPosition=(currentPosition==0)? positionSwitcher.size() -1:(currentPosition - 1) % positionSwitcher.size();
        } while(!isSoundAvailable(positionSwitcher.getSwitchedPosition(currentPosition)));
        currentPosition=positionSwitcher.getSwitchedPosition(currentPosition);

        setActualImage('\2');
        updateLikeButton();
        reinitVolume(true);
        lyricsVisible=false;
        updateLyricsView();

        // Mirrors onSwitchNext: service reinit and slideshow reset when bound, otherwise the
        // duration is read from the resource.
        final int duration;
        if(serviceBound) {
            musicService.reinit(currentPosition);
            musicService.resetSlideshowTimer();
            duration=musicService.getTrackDuration();
        } else {
            duration=LoopedPlayer.getTrackDuration(mContext, getSoundId(currentPosition))/1000;
        }
        timeToTrackEnd=duration;
        trackDuration=duration;
        if(musicSeekBar!=null) {
            musicSeekBar.setProgress(0);
            musicSeekBar.setMax(trackDuration);
        }
        updateSlideshowTimerText();
    }

   /**
    * pass the player volume to the bound service
    * @param playerId
    */
    private void syncPlayerVolume(int playerId){
        if(serviceBound) {
            musicService.setVolume(playerId, mVolumeControl.getScaledPlayerVolume(playerId));
        }
        // A change to player 0 also resends the scaled volume of each other player that is
        // playing, while other players only send their own.
        if(playerId==0) {
            for(int i=1; i< mVolumeControl.getPlayersCount(); ++i){
                if(serviceBound && mVolumeControl.isPlayerPlaying(i)) {
                    musicService.setVolume(i, mVolumeControl.getScaledPlayerVolume(i));
                }
            }
        }
    }

   /**
    *
    * @param playerId
    */
    public void changePlayerState(int playerId){
        // Toggles the player in the volume control and then resets the service on the current
        // position; the volume is pushed only when the player is now playing.
        mVolumeControl.changePlayerState(playerId);

        if(serviceBound && musicService!=null) musicService.reinit(currentPosition);

        if(mVolumeControl.isPlayerPlaying(playerId)) {
            syncPlayerVolume(playerId);
        }
        onPlayerVolumeUpdated(playerId);
    }

   /**
    * no-op hook called after a player volume change
    * @param playerId
    */
    private void onPlayerVolumeUpdated(int playerId){
    }

    private void applySlideshowTimer(){
        // Sends the current slideshow flag to the service when bound; when unbound only the toggle
        // is redrawn, and onServiceConnected later reads the service's own flag back.
        if(serviceBound) musicService.setSlideshowTimer(slideshowTimerStarted);
        updateTimerUi();
    }

    /**
     * show set as dialog
     */
    private void showSetAsDialog(){
        // Lists the set-as targets. The chosen item's listItemType becomes setAsType and routes
        // the request: 5 sets the wallpaper at once, 3 needs storage and both contact permissions,
        // and every other type needs storage first and then the write-settings permission.
        final AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);
        final SetAsTypes types = new SetAsTypes(mContext);
        builder.setSingleChoiceItems(new RingListAdapter(mContext, R.layout.ring_list_item, types), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                setAsType = types.setAsTypesArray[position].listItemType;
                if(setAsType==5){
                    restoreAdMobBanner();
                    setImageAsWallpaper();
                }
                else if(setAsType==3) {
                    if(hasWriteStoragePermission() && hasReadContactsPermission() && hasWriteContactsPermission()) mergeSoundsAndSetRingtone(currentPosition);
                    else showContactPermissionDialog();
                }
                else {
                    if(hasWriteStoragePermission()) showWriteSettingsDialog();
                    else showStoragePermissionDialog();
                }
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                restoreAdMobBanner();
            }
        });
        // The banner is hidden while the dialog is up and cancelling restores it; after a choice,
        // the handlers further along the chosen path restore it.
        hideAdMobBanner();
        mModelessDialog = builder.create();
        mModelessDialog.setOwnerActivity((Activity)mContext);
        // Dismissal clears the shared mModelessDialog reference and refreshes the mute button.
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mModelessDialog=null;
                setMuteButton();
            }
        });
        mModelessDialog.show();

    }


    /**
     * ask for the write settings permission if it is missing, otherwise set the ringtone
     */
    private void showWriteSettingsDialog() {
        // canWriteSystemSettings is true below M, so the explaining dialog appears only from M on.
        // Its OK button opens the system write-settings screen for this package, and the outcome
        // is checked again in onActivityResult under WRITE_SETTINGS_PERMISSION_CODE.
        if(canWriteSystemSettings()) mergeSoundsAndSetRingtone(currentPosition);
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);
            builder.setTitle(R.string.permissionRequired);
            builder.setMessage(getWriteSettingsInfo());
            builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    try {
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
                    } catch (Exception e) {
                        CatchException.logException(e);
                        toastBottom(getString(R.string.permissionIntentException), (byte)1);
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.buttonNotNow), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //user should not set ringtone, if he has not granted permission
                }
            });
            // Dismissing this dialog restores the banner hidden just before it is shown.
            mModelessDialog = builder.create();
            mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                public void onDismiss(DialogInterface dialog) {
                    mModelessDialog=null;
                    restoreAdMobBanner();
                }
            });
            mModelessDialog.setCancelable(true);
            mModelessDialog.setOwnerActivity(this);
            hideAdMobBanner();
            mModelessDialog.show();
        }
    }

    /**
     * explanation shown in the write settings dialog for the chosen type
     */
    private String getWriteSettingsInfo(){
        final int info;
        // Type 2 gets the notification text, 3 the contact text, 4 the alarm text; every other
        // type uses the ringtone text.
        if(setAsType==2) info=R.string.settingsPermissionNotificationInfo;
        else if(setAsType==3) info=R.string.settingsPermissionContactRingtoneInfo;
        else if(setAsType==4) info=R.string.settingsPermissionAlarmInfo;
        else info=R.string.settingsPermissionRingtoneInfo;
        return getString(info);
    }

    /**
     * toggle timer
     */
    private void toggleTimer(){
        // When the timer is off this opens the picker, which sets a timer only for a non-zero
        // time. When it is on, the timer is switched off in the service and the service restores
        // its default volumes. The off toast is skipped while paused, the state pausePlayback
        // calls this in.
        if(timerState==TIMER_STATE_OFF) showTimerPicker();
        else {
            timerState=TIMER_STATE_OFF;
            if(serviceBound) {
                musicService.setTimer(timerState);
                musicService.restoreDefaultVolumes();
            }
            if(!paused) toastBottom(getString(R.string.timerOff), (byte)3);
        }
        updateTimerUi();
    }

    private void updateTimerUi(){
        // Both branches set the same top-view background; only the toggle, the bar visibility and,
        // when off, the reset text differ. timerView is used without a null check, so initUI must
        // have run first.
        if(timerState==TIMER_STATE_OFF) {
            if(timerToggle!=null) timerToggle.setChecked(false);
            if(timerTopView!=null) timerTopView.setBackgroundResource(R.drawable.round_corner_left_bottom_green);
            if(timerBar!=null) timerBar.setVisibility(View.GONE);
            timerView.setText(MusicService.timerToString(0));
        } else {
            if(timerToggle!=null) timerToggle.setChecked(true);
            if(timerTopView!=null) timerTopView.setBackgroundResource(R.drawable.round_corner_left_bottom_green);
            if(timerBar!=null) timerBar.setVisibility(View.VISIBLE);
        }
        // The slideshow toggle is checked when the slideshow timer is not running.
        if(slideshowToggle!=null) slideshowToggle.setChecked(!slideshowTimerStarted);
    }

    private void updateLyricsView(){
        final ToggleButton lyricsToggle=findViewById(R.id.lyrics);
        final RelativeLayout lyricsView=findViewById(R.id.lyrics_view);
        final TextView lyricsText=findViewById(R.id.lyrics_text);
        int lyricsVisibility=View.GONE;
        // "-" means the song has no lyrics: the toggle is hidden and the panel stays gone.
        // Otherwise the text is set and the panel shows only when lyricsVisible is true, so
        // callers set or clear that flag first.
        if(soundLyrics.get(currentPosition).equals("-")) {
            lyricsToggle.setVisibility(View.GONE);
        } else {
            lyricsToggle.setVisibility(View.VISIBLE);
            lyricsText.setText(soundLyrics.get(currentPosition));
            lyricsToggle.setChecked(lyricsVisible);
            if(lyricsVisible) lyricsVisibility=View.VISIBLE;
        }
        lyricsView.setVisibility(lyricsVisibility);
    }

    /**
     * show timer picker
     */
    private void showTimerPicker() {
        final MyTimePickerDialog.OnTimeSetListener pickTimeListener=new MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hours, int minutes) {
                // Converts the picked time to seconds, e.g. 1 h 30 min gives 1*3600 + 30*60 =
                // 5400. A total of 0 leaves the timer off.
                final int seconds=hours*3600+minutes*60;
                if(seconds>0){
                    timerState=seconds;

                    //save time in shared preferences
                    final SharedPreferences.Editor editor=getApplicationContext().getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
                    editor.putInt("timerHours", hours);
                    editor.putInt("timerMins", minutes);
                    editor.apply();

                    //start timer on local service
                    boolean started=false;
                    // When bound, the service takes the timer at once; otherwise startMusicService
                    // starts and binds the service, and no success toast is shown.
                    if(serviceBound) {
                        musicService.setTimer(timerState);
                        updateTimerUi();
                        started=true;
                    } else {
                        startMusicService();
                    }
                    updateTimerText(MusicService.timerToString(seconds));
                    // The success toast appears only when the service took the timer and no rating
                    // dialog was shown.
                    if(!MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, false) && started) toastBottom(getString(R.string.timerOn), (byte)3);
                }
            }
        };

        final SharedPreferences prefsOld=getApplicationContext().getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
        int lastHourSetting=prefsOld.getInt("timerHours", 0);
        int lastMinutesSetting=prefsOld.getInt("timerMins", 0);
        MyTimePickerDialog timer=new MyTimePickerDialog(mContext, pickTimeListener, lastHourSetting, lastMinutesSetting);
        mModelessDialog=timer;
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface arg0) {
                mModelessDialog=null;
                setMuteButton();
                restoreAdMobBanner();
            }
        });
        timer.setTitle(getString(R.string.setTimer));

        mModelessDialog.setOwnerActivity((Activity)mContext);
        hideAdMobBanner();
        mModelessDialog.show();
    }

    /**
     * hent valt bitmap fra /drawable för å sette som wallpaper
     */
    public void setImageAsWallpaper() {
        // Offset steps of 1 are set for x and y, and the screen size is suggested as the desired
        // wallpaper size; when the manager still reports no positive size, the screen metrics are
        // used.
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
        float xPercent = 1f;
        float yPercent = 1f;
        wallpaperManager.setWallpaperOffsetSteps(xPercent, yPercent);
        wallpaperManager.suggestDesiredDimensions(metrics.widthPixels, metrics.heightPixels);
        int widthToShowWallpaper=wallpaperManager.getDesiredMinimumWidth();
        int heightToShowWallpaper=wallpaperManager.getDesiredMinimumHeight();
        if(widthToShowWallpaper<=0 || heightToShowWallpaper<=0) {
            widthToShowWallpaper=metrics.widthPixels;
            heightToShowWallpaper=metrics.heightPixels;
        }
        // The picture is decoded near the target size, scaled with the autofill mode and prepared
        // by LibraryWallpaperBitmaps before it is set; each step's result is checked for null or
        // recycling before use, and an IOException only prints.
        Bitmap bitmap=BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext, getResources(), getPhotoId(currentPosition), widthToShowWallpaper, heightToShowWallpaper, Bitmap.Config.ARGB_8888);
        LibraryWallpaperBitmaps wallpaperTransformer=new LibraryWallpaperBitmaps();
        if(bitmap!=null && !bitmap.isRecycled()) {
            bitmap=wallpaperTransformer.scaleBitmap(bitmap, "autofill", wallpaperManager, metrics, widthToShowWallpaper, heightToShowWallpaper);
            bitmap=wallpaperTransformer.prepareBitmap(bitmap, wallpaperManager, widthToShowWallpaper, heightToShowWallpaper);
            if(bitmap!=null && !bitmap.isRecycled()) {
                try {
                    wallpaperManager.setBitmap(bitmap);
                    toastBottom(R.string.success, (byte)2);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The last bitmap is recycled before returning, on success and on failure alike.
        if(bitmap!=null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * show the timer text shortly after, while the timer is on
     */
    private void updateTimerText(final String timerText){
        // The text is posted 25 ms later and checked again when it runs, so text arriving after
        // the timer was turned off does not overwrite the reset text from updateTimerUi.
        if(timerView!=null && timerState!=TIMER_STATE_OFF) timerView.postDelayed(new Runnable() {public void run() {if(timerState!=TIMER_STATE_OFF){timerView.setText(timerText);}}}, 25);
    }

    private void updateSlideshowTimerText(){
        // Also delayed by 25 ms; it reads timeToTrackEnd when it runs, not when it was posted.
        if(slideshowTimerView!=null) slideshowTimerView.postDelayed(new Runnable() {public void run() {slideshowTimerView.setText(MusicService.slideshowTimerToString(timeToTrackEnd));} }, 25);
    }

    private void updateLikeButton(){
        final AppCompatButton like=findViewById(R.id.like);
        // The like button's selection mirrors whether the current position is in likedPositions.
        like.setSelected(likedPositions.contains(currentPosition));
    }

    private void reinitVolume(boolean reloadForPosition){
        // true reloads the volume settings of currentPosition; false keeps them and only refreshes
        // with -1, as after a layout change or a state restore.
        if(reloadForPosition) mVolumeControl.reinit(currentPosition);
        else mVolumeControl.update(-1);
    }

    /**
     *
     * @param intent
     */
    private void handleServiceBroadcast(Intent intent){
        // Reads the service state from the extras: position, countdown text, next and previous
        // flags, force stop, track duration and time left in seconds, slideshow flag and timer.
        final int position=intent.getIntExtra("mPos", 0);
        final String timerTxt=intent.getStringExtra("timerTxt"); //aktiv timer i nedtelling
        final boolean previous=intent.getBooleanExtra("previous", false);
        final boolean next=intent.getBooleanExtra("next", false);
        final boolean forceStop=intent.getBooleanExtra("forceStop", false);

        // This local shadows the field; the two are compared below, so setMax runs only when the
        // duration changes.
        final int trackDuration=intent.getIntExtra("trackDuration", 0);
        this.timeToTrackEnd=intent.getIntExtra("timeToTrackEnd", 0);
        final boolean slideshowTime=intent.getBooleanExtra("slideshow", false);
        final int timer=intent.getIntExtra("timer", TIMER_STATE_OFF);

        // A force stop from the service marks the activity paused, stops and unbinds the service,
        // and finishes; the method then still runs on and updates the views.
        if(forceStop){
            if(serviceBound) {
                // disconnect service
                serviceBound=false;
                paused=true;
                stopPlaybackService();
                unbindService(musicConnection);
            }
            finishWithResult();
        }

        // The service moved to another sound on its own; its position is adopted and the screen
        // updated as in onSwitchNext or onSwitchBack, with the slide direction taken from the
        // flag.
        if(previous || next){
            currentPosition=position;
            setActualImage(previous?'\2':'\1');
            updateLikeButton();
            reinitVolume(true);
            lyricsVisible=false;
            updateLyricsView();
            if(musicSeekBar!=null) musicSeekBar.setProgress(0);
        }

        if(musicSeekBar!=null) {
            if(trackDuration!=this.trackDuration){
                musicSeekBar.setMax(trackDuration);
                this.trackDuration=trackDuration;
            }
            // Progress is the elapsed time, e.g. a duration of 180 with 45 left gives 135.
            musicSeekBar.setProgress(trackDuration-timeToTrackEnd);
        }

        //update UI
        if(serviceBound) {
            // Timer and slideshow states are taken from the broadcast only while bound, and the
            // views are redrawn only when a value changed.
            if (slideshowTimerStarted != slideshowTime) {
                slideshowTimerStarted = slideshowTime;
                updateTimerUi();
            }
            if (timerState != timer) {
                timerState = timer;
                updateTimerUi();
            }
        }
        updateTimerText(timerTxt);
        updateSlideshowTimerText();

    }

  /**
    * stop the music service and show the paused state
    */
    private void stopPlaybackService(){
        // Fading is disabled before the service is asked to stop, and unbinding comes before
        // stopService, because a service that is still bound is not destroyed by stopService.
        if(serviceBound) musicService.disableFadingOnClose();
        unbindMusicService();
        if(musicServiceIntent!=null) stopService(musicServiceIntent);
        pausePlayback();
    }

    private void startMusicService(){
        final Context appContext=getApplicationContext();
        // Starts the foreground service only when it is not yet running and then binds to it.
        if(!ServiceUtilities.MusicServiceRunning(appContext)) ContextCompat.startForegroundService(appContext, musicServiceIntent);
        bindMusicService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here: the service is stopped and the result returned, so the
        // default back handling does not run for that key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(musicServiceIntent!=null) stopService(musicServiceIntent);
                finishWithResult();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Also stops the service after the default back handling, for back events that do not come
        // through onKeyDown.
        if(musicServiceIntent!=null) stopService(musicServiceIntent);
    }

    @Override
    protected void onSaveInstanceState (Bundle oldInstanceState) {
        super.onSaveInstanceState(oldInstanceState);

        // The keys must match the ones onCreate reads, including the "newRingtonUri" spelling; the
        // ringtone URI is written only when set.
        oldInstanceState.putInt("position", currentPosition);
        oldInstanceState.putInt("timer", timerState);
        oldInstanceState.putBoolean("pause_state", paused);
        oldInstanceState.putInt("setAsType", setAsType);
        if(newRingtoneUri!=null) oldInstanceState.putString("newRingtonUri", newRingtoneUri.toString());
        oldInstanceState.putInt("trackDuration", trackDuration);
        oldInstanceState.putInt("timeToTrackEnd", timeToTrackEnd);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart; it refreshes the volume views without reloading the settings for the
        // position.
        reinitVolume(false);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // The image is loaded here because onStop releases the switcher's images; the hardware
        // volume keys control the music stream while the activity is visible.
        setActualImage('\0');
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStop(){
        super.onStop();
        if(debug==true){
            Toast toast=Toast.makeText(getApplicationContext(), "activity onStop()", Toast.LENGTH_LONG);
            toast.show();
        }
        imageSwitcher.releaseImages();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The current picture becomes lock-screen artwork before leaving. While playing, the
        // activity unbinds but leaves the service running.
        refreshArtwork(currentPosition);
        if(!paused) unbindMusicService();

    }

    @Override
    protected void onResume(){
        super.onResume();
        // The artwork bitmap from onPause is recycled. When no running service can be bound, the
        // activity enters the paused state and its timers are reset.
        if(photoBitmap!=null){photoBitmap.recycle(); photoBitmap=null;}
        if(!bindMusicService()) {
            paused=true;
            pausePlayback();
        }
        updateTimerUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(debug==true){
            Toast toast=Toast.makeText(getApplicationContext(), "activity onDestroy()", Toast.LENGTH_LONG);
            toast.show();
        }
        // The service is stopped whenever the activity is destroyed.
        if(musicServiceIntent!=null) stopService(musicServiceIntent);
    }

    @Override
    protected void initUI(){
        // Called from onCreate and after each configuration change; every view is looked up again,
        // so the view fields refer to the current layout, and all listeners are attached anew.
        super.initUI();

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // A new switcher is created on each call; onConfigurationChanged releases the old one's
        // images before this runs.
        imageSwitcher = new MyImageSwitcher(mContext);
        imageSwitcher.setScaleType(ImageView.ScaleType.CENTER_CROP);

        setMuteButton();

        timerToggle=findViewById(R.id.settimer);
        slideshowToggle=findViewById(R.id.slideshow);

        timerTopView=findViewById(R.id.timerTop);
        timerView = findViewById(R.id.timerView);
        timerBar=findViewById(R.id.timerBar);
        if(timerBar!=null && timerState==TIMER_STATE_OFF) timerBar.setVisibility(View.GONE);
        final Typeface type=Typeface.createFromAsset(getAssets(), "fonts/BettyRegular.ttf");
        timerView.setTypeface(type);

        slideshowTimerView = findViewById(R.id.slideshowTimerView);

        titleSwitcher = findViewById(R.id.textSwitcher);
        // Each title view of the switcher gets the same font, centred white text and a size from
        // the dimension resources.
        titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                final Typeface type=Typeface.createFromAsset(getAssets(), "fonts/BettyRegular.ttf");
                final TextView myText = new TextView(mContext);
                myText.setGravity(Gravity.CENTER);
                myText.setTextColor(Color.parseColor("#FFFFFF"));
                myText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.animal_title_size));
                myText.setTypeface(type);
                return myText;
            }
        });

        findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchNext();
            }
        });

        findViewById(R.id.buttonPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchBack();
            }
        });

        findViewById(R.id.minimize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brings up the home screen without finishing, so playback keeps running in the
                // service.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });

        findViewById(R.id.slideshow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the slideshow flag and passes it to the service.
                slideshowTimerStarted=!slideshowTimerStarted;
                applySlideshowTimer();
            }
        });

        findViewById(R.id.ringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetAsDialog();
            }
        });

        findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AppCompatButton like=findViewById(R.id.like);
                if(like.isSelected()) {
                    like.setSelected(false);
                    // Removing by index in a loop drops every copy of the position, in case the
                    // list holds it more than once.
                    while (likedPositions.contains(currentPosition))
                        likedPositions.remove(likedPositions.indexOf(currentPosition));
                } else {
                    like.setSelected(true);
                    likedPositions.add(currentPosition);
                }

                // The list is saved after every change, and the device vibrates as feedback; only
                // a like, not an unlike, may bring up the rating dialog.
                LikeList.saveLikeListInSharedPreferences(mContext, likedPositions);
                com.medio.myutilities.Utilities.vibrate(mContext);

                if(like.isSelected()) MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, false);
            }
        });

        findViewById(R.id.lyrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyricsVisible=!lyricsVisible;
                updateLyricsView();
            }
        });

        findViewById(R.id.close_lyrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyricsVisible=false;
                updateLyricsView();
            }
        });

        findViewById(R.id.mute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVolumeControl.controlSysVolume(0, false, true);
            }
        });

        findViewById(R.id.settimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer toggle, the timer bar and the timer text all switch the timer the same
                // way.
                toggleTimer();
            }
        });

        findViewById(R.id.timerBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTimer();
            }
        });

        findViewById(R.id.timerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTimer();
            }
        });

        final AppCompatButton btnPlay=findViewById(R.id.playpause);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing stops and unbinds the service; playing starts it if needed and binds to
                // it.
                paused=!paused;
                if(paused) {
                    stopPlaybackService();
                    MyRatingDialog.showRatingDialogIfNeeded(ImagesActivity.this, false);
                }
                else startMusicService();
                btnPlay.setSelected(paused);
            }
        });
        btnPlay.setSelected(paused);

        musicSeekBar=findViewById(R.id.music_seekbar);
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are sent to the service, so progress set from broadcasts is not
                // sent back. The time left is max minus progress, e.g. 200 - 50 = 150.
                if(fromUser){
                    if(serviceBound) musicService.setTrackPosition(progress);
                    timeToTrackEnd = seekBar.getMax() - progress;
                    updateSlideshowTimerText();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The bar is set from the stored timing before the first broadcast arrives.
        musicSeekBar.setMax(trackDuration);
        musicSeekBar.setProgress(trackDuration-timeToTrackEnd);
        updateSlideshowTimerText();
        updateTimerUi();
        createAds(false);
        updateLikeButton();
        updateLyricsView();
    }

    /**
     * refresh artwork in lock screen
     */
    private void refreshArtwork(int position){
        // Decodes in RGB_565, which takes 2 bytes per pixel against 4 for ARGB_8888. The client is
        // created and registered once, with an immutable broadcast PendingIntent for
        // ACTION_MEDIA_BUTTON; later calls only replace the artwork.
        photoBitmap=BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(mContext, getResources(), getPhotoId(position), metrics.widthPixels, metrics.heightPixels, Bitmap.Config.RGB_565);
        if(remoteControlClient==null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            remoteControlClient = new RemoteControlClientCompat(PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE));
            RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClient);
        }
        remoteControlClient.editMetadata(true).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, photoBitmap).apply();
    }

    /**
     * mix the enabled player sounds into one file and use it as ringtone
     */
    public void mergeSoundsAndSetRingtone(final int position) {
        // Mixes the sounds of each player enabled for this position into one ogg file in internal
        // storage and, when FFmpeg succeeds, passes it to setRingtone. An earlier file for the
        // same position is deleted first.
        final PlayersGroupSettings settings = new PlayersGroupSettings(this);
        settings.loadPlayersSettings(position);
        final String mergedPath = getFilesDir() + File.separator + "MergedChristmasSongs_" + position + ".ogg";
        final File mergedFile = new File(mergedPath);
        if(mergedFile.exists()) mergedFile.delete();

        // Pairs a temporary copy of a raw sound with its volume as a fraction, e.g. a player
        // volume of 80 becomes 0.8.
        class SoundInput {
            final File file;
            final float volume;

            SoundInput(File file, float volume) {
                this.file = file;
                this.volume = volume;
            }
        }

        final ArrayList<SoundInput> inputs = new ArrayList<>();
        // Each enabled player's raw sound is copied to a file, because amovie reads from a path; a
        // player whose copy fails is left out.
        for(int i=0; i<settings.size(); ++i) {
            if(settings.get(i).play) {
                final File soundFile = getAudioFileFromRes(settings.get(i).soundId);
                if(soundFile!=null) inputs.add(new SoundInput(soundFile, settings.get(i).soundVol / 100.0F));
            }
        }

        String filters = "";
        String labels = "";
        // Builds one amovie chain per input, labelled [0], [1] and so on, played once (loop=0)
        // with its volume and timestamps rebuilt from the sample count.
        for(int i=0; i<inputs.size(); ++i) {
            //the first sound keeps its volume, the others are divided by the number of sounds
            final float volume = (i==0) ? inputs.get(i).volume : inputs.get(i).volume / inputs.size();
            // Locale.US keeps a dot as the decimal separator whatever the device language.
            filters = filters + "amovie=" + inputs.get(i).file.getPath() + ":loop=0,volume="
                    + String.format(Locale.US, "%.2f", volume) + ",asetpts=N/SR/TB[" + i + "];";
            labels = labels + "[" + i + "]";
        }
        // Example with two inputs at 1.0 and 0.8: the chains get volume=1.00 and 0.8/2 = 0.40, the
        // labels are [0][1], and the tail reads amix=inputs=2:duration=longest,volume=2 followed
        // by -c:a libvorbis -t 45, so the clip lasts at most 45 seconds.
        final String command = "-y -filter_complex " + filters + labels + "amix=inputs=" + inputs.size()
                + ":duration=longest,volume=" + inputs.size() + " -c:a libvorbis -t 45 " + mergedPath;

        // A progress dialog that cannot be cancelled covers the screen while FFmpeg runs
        // asynchronously.
        final MyProgressDialog progressDialog = new MyProgressDialog(mContext, R.style.MyAlertDialogStyle);
        progressDialog.setMessage(getString(R.string.mergingSounds));
        progressDialog.setCancelable(false);
        hideAdMobBanner();
        progressDialog.show();
        // The execution id is kept so finishWithResult can cancel the run.
        ffmpegExecutionId = FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                // Clears the id only if it belongs to this run, deletes the temporary inputs and
                // closes the progress dialog; return code 0 continues to setRingtone, 255 shows
                // the cancel text and any other code shows error 5.
                if(ffmpegExecutionId==executionId) ffmpegExecutionId=0;
                for(SoundInput input : inputs) {
                    if(input.file!=null && input.file.exists()) input.file.delete();
                }
                inputs.clear();
                progressDialog.dismiss();
                if(returnCode==0) setRingtone(position, mergedPath);
                else if(returnCode==255) toastBottom(R.string.buttonCancel, (byte)3);
                else toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 5", (byte)1);
                restoreAdMobBanner();
            }
        });
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Writes newRingtoneUri as the CUSTOM_RINGTONE of the picked contact. Errors shown: 8 when
        // no ringtone URI is held, 7 when the contact query returns no row, 6 when the lookup
        // fails, and 4 for any exception.
        if(requestCode == CONTACT_CHOOSER_ACTIVITY_CODE) {
            if(resultCode == RESULT_OK) {
                //user selected the contact that gets the new ringtone
                final String LOG_CONTACT_RLC_RESULT_URI = "ImagesActivity::onActivityResult";
                try {
                    if (newRingtoneUri != null) {
                        final Uri contactData = intent.getData();
                        final String[] projection = {ContactsContract.Contacts.LOOKUP_KEY};
                        final Cursor contactCursor = getContentResolver().query(contactData, projection, null, null, null);
                        // Only the LOOKUP_KEY column is queried; the cursor is closed on both
                        // branches before the contact is touched.
                        contactCursor.moveToFirst();
                        if (contactCursor.getCount() > 0) {
                            final String lookupKey = contactCursor.getString(0);
                            contactCursor.close();
                            final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                            // lookupContact turns the lookup URI into the contact's current
                            // content URI, or returns null when the contact cannot be found.
                            final Uri finalLookup = ContactsContract.Contacts.lookupContact(getContentResolver(), contactUri);
                            if (finalLookup != null) {
                                final ContentValues contentValues = new ContentValues(1);
                                contentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newRingtoneUri.toString());
                                getContentResolver().update(finalLookup, contentValues, null, null);
                                toastBottom(getSuccessMessage(), (byte)2);
                            } else {
                                toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 6", (byte)1);
                                CatchException.log(LOG_CONTACT_RLC_RESULT_URI + " Error code: 6");
                            }
                        } else {
                            contactCursor.close();
                            toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 7", (byte)1);
                            CatchException.log(LOG_CONTACT_RLC_RESULT_URI + " Error code: 7");
                        }
                    } else {
                        toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 8", (byte)1);
                        CatchException.log(LOG_CONTACT_RLC_RESULT_URI + " Error code: 8");
                    }
                } catch (Exception e) {
                    if (com.medio.myutilities.Utilities.isDebugable(mContext)) e.getMessage();
                    CatchException.logException(e);
                    toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 4", (byte)1);
                }
            }
            return;
        }

        // These codes return from settings screens opened for permissions; each checks again and
        // resumes the ringtone flow at the step it stopped on. An unknown code returns silently,
        // and a permission still not granted falls through to the not-granted toast.
        if(requestCode == WRITE_SETTINGS_PERMISSION_CODE) {
            if(canWriteSystemSettings()) { mergeSoundsAndSetRingtone(currentPosition);  return; }
        } else if(requestCode == WRITE_CONTACT_STORAGE_PERMISSION_CODE) {
            if(hasWriteStoragePermission() && hasReadContactsPermission() && hasWriteContactsPermission()) { mergeSoundsAndSetRingtone(currentPosition);  return; }
        } else if(requestCode == WRITE_STORAGE_PERMISSION_CODE) {
            if(hasWriteStoragePermission()) { showWriteSettingsDialog();  return; }
        } else {
            return;
        }
        toastBottom(R.string.permissionNotGranted, (byte)3);
    }

    private boolean canWriteSystemSettings(){
        // Below M, writing system settings needs no runtime grant, so true is returned.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) return Settings.System.canWrite(mContext);
        return true;
    }

    private boolean hasWriteStoragePermission(){
        // From Q on, inserting into the MediaStore needs no storage permission, so it counts as
        // granted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadStoragePermission(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadContactsPermission(){
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWriteContactsPermission(){
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void showStoragePermissionDialog(){
        // The rationale state for reading storage is passed to Utilities.setShouldShowStatus
        // first. On OK, neverAskAgainSelected decides between opening this app's details screen,
        // with its result under WRITE_STORAGE_PERMISSION_CODE, and a runtime request for writing
        // storage.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) Utilities.setShouldShowStatus(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        final AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);
        builder.setTitle(R.string.permissionRequired);
        builder.setMessage(getString(R.string.writeStoragePermissionInfo));
        builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Utilities.neverAskAgainSelected(ImagesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    final Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    final Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    try {
                        startActivityForResult(intent, WRITE_STORAGE_PERMISSION_CODE);
                    } catch (Exception e) {
                        CatchException.logException(e);
                        toastBottom(getString(R.string.permissionIntentException), (byte)1);
                    }
                } else {
                    // Set before the request, so the dismiss listener leaves the banner hidden;
                    // onRequestPermissionsResult restores it.
                    pendingPermission=true;
                    ActivityCompat.requestPermissions(ImagesActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.buttonNotNow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //user should not set ringtone, if he has not granted permission
            }
        });
        mModelessDialog = builder.create();
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface dialog) {
                mModelessDialog=null;
                if(!pendingPermission) restoreAdMobBanner();
            }
        });
        mModelessDialog.setCancelable(true);
        mModelessDialog.setOwnerActivity(this);
        hideAdMobBanner();
        // Reset before showing, so a dialog closed by Not now or by cancelling restores the
        // banner.
        pendingPermission=false;
        mModelessDialog.show();
    }

    private void showContactPermissionDialog(){
        // Same flow as the storage dialog, for contacts: rationale states are recorded for storage
        // and contacts, the message adds the storage paragraph only while reading storage is not
        // granted, and OK opens the settings screen when either permission was refused for good.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) Utilities.setShouldShowStatus(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) Utilities.setShouldShowStatus(mContext, Manifest.permission.READ_CONTACTS);
        String permissionRequirementInfo=getString(R.string.contactPermissionInfo);
        if(!hasReadStoragePermission()) permissionRequirementInfo+="\n\n"+getString(R.string.writeStoragePermissionInfo);
        final AlertDialog.Builder builder = Utilities.createThemedAlertDialog(mContext);
        builder.setTitle(R.string.permissionRequired);
        builder.setMessage(permissionRequirementInfo);
        builder.setPositiveButton(getResources().getString(R.string.buttonOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && (Utilities.neverAskAgainSelected(ImagesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) || Utilities.neverAskAgainSelected(ImagesActivity.this, Manifest.permission.READ_CONTACTS))) {
                    final Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    final Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    try {
                        startActivityForResult(intent, WRITE_CONTACT_STORAGE_PERMISSION_CODE);
                    } catch (Exception e) {
                        CatchException.logException(e);
                        toastBottom(getString(R.string.permissionIntentException), (byte)1);
                    }
                } else {
                    pendingPermission=true;
                    // Below Q, storage is requested along with both contact permissions; from Q
                    // on, only the contact permissions are asked for.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) ActivityCompat.requestPermissions(ImagesActivity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
                    else ActivityCompat.requestPermissions(ImagesActivity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_PERMISSION_CODE);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.buttonNotNow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //user should not set ringtone, if he has not granted permission
            }
        });
        mModelessDialog = builder.create();
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface dialog) {
                mModelessDialog=null;
                if(!pendingPermission) restoreAdMobBanner();
            }
        });
        mModelessDialog.setCancelable(true);
        mModelessDialog.setOwnerActivity(this);
        hideAdMobBanner();
        pendingPermission=false;
        mModelessDialog.show();
    }

    /**
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    @SuppressWarnings("unused")
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Restores the banner hidden for the prompt. A denied result ends the flow with a toast;
        // otherwise type 3 goes on to merging and every other type to the write-settings step.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        restoreAdMobBanner();

        if(requestCode==REQUEST_PERMISSION_CODE) {
            for(int result:grantResults) {
                if(result!= PackageManager.PERMISSION_GRANTED) { toastBottom(R.string.permissionNotGranted, (byte)3);  return; }
            }
            if(setAsType==3) mergeSoundsAndSetRingtone(currentPosition);
            else ImagesActivity.this.showWriteSettingsDialog();
        }
    }

    String getSuccessMessage(){
        // Type 4 shows an info text instead of the plain success text.
        return getString((setAsType!=4)?R.string.success:R.string.the_need_to_set_alarm_sound_info);
    }

    /**
     * set ringtone
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
    protected void setRingtone(int position, String mergedSoundPath) {
        // Publishes the merged clip and applies it. The MediaStore title reads "<app name>: <song
        // title>", and the folder is Notifications for type 2, Alarms for 4 and Ringtones for
        // every other type.
        final String ringTone=this.getString(R.string.app_name)+": "+soundTitles.get(position);
        final String category=(setAsType==1)?Environment.DIRECTORY_RINGTONES:(setAsType==2)?Environment.DIRECTORY_NOTIFICATIONS:(setAsType==3)?Environment.DIRECTORY_RINGTONES:(setAsType==4)?Environment.DIRECTORY_ALARMS:Environment.DIRECTORY_RINGTONES;

        // Cleared first, so a failure in any branch leaves it null and is reported as error 3
        // after the branches.
        newRingtoneUri=null;
        final String soundFileName=soundFiles.get(position);
        final ContentResolver resolver = getContentResolver();
        final File sourceFile=new File(mergedSoundPath);

        final ContentValues values = new ContentValues();
        // The flag columns follow the type; an unknown type marks the clip as ringtone,
        // notification and alarm at once.
        if(setAsType==1) values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        else if(setAsType==2) values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        else if(setAsType==3) values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        else if(setAsType==4) values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        else {values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true); values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true); values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);}

        // Before Q the clip is copied into a public folder chosen by getBestAvailableFilesDir and
        // registered by its DATA path; error 1 is shown when no writable folder is found.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
            final File ringtoneBasePath=ImagesActivity.getBestAvailableFilesDir(mContext, category);
            if(ringtoneBasePath==null){ toastBottom(getString(R.string.ringtoneSetErrorOccurred)+" 1", (byte)1); return;}

            // The public file is named after the sound's resource name, e.g. entry x becomes
            // x.ogg, replacing an older copy.
            final File finalFile=new File(ringtoneBasePath, soundFileName+".ogg");
            if(finalFile.exists()) finalFile.delete();

            try (final FileInputStream fileInputStream=new FileInputStream(sourceFile);
                 final FileOutputStream fileOutputStream=new FileOutputStream(finalFile)) {
                // Copies in 1 KB chunks until read returns -1; a failed copy is reported as low
                // memory.
                final byte[] buf=new byte[1024];
                int numread=fileInputStream.read(buf);
                while(numread!=-1){
                    fileOutputStream.write(buf, 0, numread);
                    numread=fileInputStream.read(buf);
                }
            } catch (IOException e) {
                if(com.medio.myutilities.Utilities.isDebugable(mContext)) e.getMessage();
                CatchException.logException(e);
                toastBottom(R.string.ringtoneSetInsufficientMemory, (byte)1);
                return;
            }

            final Uri uri=MediaStore.Audio.Media.getContentUriForPath(finalFile.getAbsolutePath());
            // An existing row for this path only gets the new title and flags; otherwise a row is
            // inserted with path, title, size, ogg type, the package name as artist and IS_MUSIC
            // false.
            final long id=findMediaIdByPath(uri, finalFile.getAbsolutePath(), resolver, category);
            try {
                if (id == -1) {
                    values.put(MediaStore.MediaColumns.DATA, finalFile.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, ringTone);
                    values.put(MediaStore.MediaColumns.SIZE, finalFile.length());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
                    values.put(MediaStore.Audio.AudioColumns.ARTIST, getAppPackageName());
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                    newRingtoneUri = getContentResolver().insert(uri, values);
                } else {
                    values.put(MediaStore.MediaColumns.TITLE, ringTone);
                    newRingtoneUri = ContentUris.withAppendedId(uri, id);
                    resolver.update(newRingtoneUri, values, null, null);
                }
            } catch (Exception e){
                CatchException.logException(e);
            }
        } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            // From Q on the clip goes to the primary external audio collection under RELATIVE_PATH
            // = category, and an existing row is looked up by category folder and file name
            // instead of a full path.
            final Uri collection=MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            final long id=findMediaIdByPath(collection, soundFileName, resolver, category);
            if(id==-1){
                //new entry in the media store
                final File fileToSave=tagAndCopyToTempFile(sourceFile, ringTone);
                final long sourceFileLength;
                if(fileToSave!= null) sourceFileLength=fileToSave.length();
                else sourceFileLength=sourceFile.length();
                try {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, soundFileName+".ogg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, category);
                    values.put(MediaStore.MediaColumns.SIZE, sourceFileLength);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
                    values.put(MediaStore.Audio.AudioColumns.ARTIST, getAppPackageName());
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                    // The row is inserted first, then the file's bytes are written through its
                    // output stream from one buffer sized to the whole file.
                    newRingtoneUri = getContentResolver().insert(collection, values);
                    try (OutputStream output = getContentResolver().openOutputStream(newRingtoneUri)) {
                        final byte[] buffer = new byte[(int) sourceFileLength];
                        BufferedInputStream bufferedInput;
                        try {
                            if (fileToSave != null) bufferedInput = new BufferedInputStream(new FileInputStream(fileToSave.getPath()));
                            else bufferedInput = new BufferedInputStream(new FileInputStream(sourceFile));
                            bufferedInput.read(buffer, 0, buffer.length);
                            bufferedInput.close();
                            output.write(buffer);
                            output.close();
                            output.flush();
                        } catch (IOException e) {
                            CatchException.logException(e);
                            toastBottom(R.string.ringtoneSetInsufficientMemory, (byte)1);
                            if (fileToSave != null) fileToSave.delete();
                            return;
                        }
                    } catch (Exception e) {
                        CatchException.logException(e);
                        // Failing to open the row's stream is reported as a permission problem.
                        toastBottom(R.string.permissionNotGranted, (byte)1);
                        if (fileToSave != null) fileToSave.delete();
                        return;
                    }
                } catch (Exception e){
                    CatchException.logException(e);
                }
                if (fileToSave != null) fileToSave.delete();
            } else{
                //overwrite existing file
                final File fileToSave=tagAndCopyToTempFile(sourceFile, ringTone);
                boolean written=true;
                if(fileToSave!=null) {
                    final long sourceFileLength=fileToSave.length();
                    try {
                        // IS_PENDING is 1 while the bytes are replaced, and the update below sets
                        // it back to 0. When tagging failed, that update runs with only the flag
                        // columns and no bytes are written.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        newRingtoneUri = ContentUris.withAppendedId(collection, id);
                        resolver.update(newRingtoneUri, values, null, null);
                        try (final OutputStream output = getContentResolver().openOutputStream(newRingtoneUri)) {
                            final byte[] buffer = new byte[(int) sourceFileLength];
                            try {
                                final BufferedInputStream bufferedInput = new BufferedInputStream(new FileInputStream(fileToSave.getPath()));
                                bufferedInput.read(buffer, 0, buffer.length);
                                bufferedInput.close();
                                output.write(buffer);
                                output.close();
                                output.flush();
                            } catch (IOException e) {
                                CatchException.logException(e);
                                written=false;
                            }
                        } catch (Exception e) {
                            CatchException.logException(e);
                        }
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    } catch (Exception e){
                        CatchException.logException(e);
                    }
                    fileToSave.delete();
                }
                try {
                    newRingtoneUri = ContentUris.withAppendedId(collection, id);
                    resolver.update(newRingtoneUri, values, null, null);
                } catch (Exception e){
                    CatchException.logException(e);
                }
                // A failed write ends here with the low-memory toast, after the row has left the
                // pending state.
                if(!written){ toastBottom(R.string.ringtoneSetInsufficientMemory, (byte)1); return;}
            }
        }

        if(newRingtoneUri == null){
            toastBottom(getString(R.string.ringtoneSetErrorOccurred)+" 3", (byte)1);
            return;
        }

        try {
            // Types 1, 2 and 4 make the clip the system default through RingtoneManager, which
            // needs the write-settings permission checked earlier; the success toast is skipped
            // when a rating dialog appears. Type 3 opens the contact picker and finishes in
            // onActivityResult.
            switch (setAsType) {
                case 1:
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newRingtoneUri);
                    if(MyRatingDialog.showRatingDialogIfNeeded(this, false)) break;
                    toastBottom(getSuccessMessage(), (byte)2);
                    break;
                case 2:
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, newRingtoneUri);
                    if(MyRatingDialog.showRatingDialogIfNeeded(this, false)) break;
                    toastBottom(getSuccessMessage(), (byte)2);
                    break;
                case 3:
                    final Intent i = new Intent(Intent.ACTION_PICK);
                    i.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(i, CONTACT_CHOOSER_ACTIVITY_CODE);
                    break;
                case 4:
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, newRingtoneUri);
                    if(MyRatingDialog.showRatingDialogIfNeeded(this, false)) break;
                    toastBottom(getSuccessMessage(), (byte)2);
                    break;
                default:
                    break;
            }
       } catch(Exception e){
            CatchException.logException(e);
            toastBottom(R.string.permissionNotGranted, (byte)3);
       }
    }

    /*
     * copy the source to a temporary file and set its title tag
     */
    private File tagAndCopyToTempFile(File sourceFile, String tagTitle){
        FileOutputStream out=null;

        // Copies the source to tmpsoundNN.ogg in the app's files directory, NN being a random 00
        // to 99 (e.g. 7 gives tmpsound07.ogg), then sets the title tag in place with jaudiotagger.
        // Returns that file, or null when reading or tagging it fails.
        final String finalPath=getFilesDir()+File.separator+String.format(Locale.ENGLISH, "tmpsound%02d.ogg", new Random().nextInt(100));
        // openFileOutput takes a bare name, so only the last path segment is passed; it writes the
        // file that finalPath names.
        final String name = finalPath.substring(finalPath.lastIndexOf(File.separator) + 1);

        try{
            out=openFileOutput(name, Context.MODE_PRIVATE);
            try {
                final byte[] buffer = new byte[(int) sourceFile.length()];
                try {
                    final BufferedInputStream bufferedInput = new BufferedInputStream(new FileInputStream(sourceFile));
                    bufferedInput.read(buffer, 0, buffer.length);
                    bufferedInput.close();
                    out.write(buffer);
                } catch (IOException e) {
                    CatchException.logException(e);
                }
            } catch (Exception e) {
                CatchException.logException(e);
            }
        } catch(Exception e){
            CatchException.logException(e);
        } finally {
            if(out!=null) {
                try {out.close();} catch (IOException e) {e.printStackTrace();}
                try {out.flush();} catch (IOException e) {e.printStackTrace();}
            }
        }

        //now tag file with mediaformat
        File result=null;
        try{
            result=new File(finalPath);
            // Puts jaudiotagger in its Android mode before the file is read.
            TagOptionSingleton.getInstance().setAndroid(true);
            final AudioFile f = AudioFileIO.read(result);
            final Tag tag = f.getTag();
            tag.setField(FieldKey.TITLE, tagTitle);
            f.commit();
        } catch (IOException | CannotReadException | TagException | ReadOnlyFileException | InvalidAudioFrameException | CannotWriteException e) {
            result=null;
            e.printStackTrace();
        } catch (Exception e) {
            result=null;
            e.printStackTrace();
        }
        return result;
    }

    public File getAudioFileFromRes(int resId){
        // Copies a raw resource to <resId>.ogg in the files directory through its
        // AssetFileDescriptor, reading the whole resource into one buffer of the descriptor's
        // length. Returns that file if it exists afterwards, else null; mergeSoundsAndSetRingtone
        // deletes it after mixing.
        final Context appContext = getApplicationContext();
        final Resources resources=appContext.getResources();

        AssetFileDescriptor fileDescriptor=null;
        try{
            fileDescriptor = resources.openRawResourceFd(resId);
        } catch (Resources.NotFoundException e) {
            CatchException.logException(e);
        }

        final String dirName=String.valueOf(getFilesDir());
        final String finalPath=dirName+File.separator+resId+".ogg";
        final String name = finalPath.substring(finalPath.lastIndexOf(File.separator) + 1);

        FileOutputStream out=null;
        try {
            out=openFileOutput(name, Context.MODE_PRIVATE);

            try {
                final byte[] buffer = new byte[(int) fileDescriptor.getLength()];
                try {
                    final BufferedInputStream bufferedInput = new BufferedInputStream(fileDescriptor.createInputStream());
                    bufferedInput.read(buffer, 0, buffer.length);
                    bufferedInput.close();
                    out.write(buffer);

                } catch (IOException e) {
                    CatchException.logException(e);
                }
            } catch (Exception e) {
                CatchException.logException(e);
            }
        } catch(Exception e){
            CatchException.logException(e);
        } finally {
            if(out!=null) {
                try {out.close();} catch (IOException e) {e.printStackTrace();}
                try {out.flush();} catch (IOException e) {e.printStackTrace();}
            }
        }

        final File f=new File(finalPath);
        return f.exists()?f:null;
    }


    public static File getBestAvailableFilesDir(Context context, String type){
        // Returns the first writable directory named type, trying in order: the external storage
        // root, the public directory for type, each external files volume of the app, each folder
        // under /storage, mount points from the mount command, and a fixed list of paths ending
        // with environment variables; null when none works. Each candidate goes through
        // ensureDirectory, which may create it.
        File f;

        //try getExternalStorageDirectory()
        String filesPath = Environment.getExternalStorageDirectory().getPath();
        // Adds a trailing slash, e.g. /storage/emulated/0 becomes /storage/emulated/0/, so type is
        // appended as a child.
        if(!filesPath.endsWith("/")) filesPath+="/";
        f=new File(filesPath+type);
        if(f!=null && ensureDirectory(f)) return f;

        //try getExternalStoragePublicDirectory
        f=Environment.getExternalStoragePublicDirectory(type);
        if(f!=null && ensureDirectory(f)) return f;

        //try getExternalFilesDirs
        File[] files=ContextCompat.getExternalFilesDirs(context, null);
        if (files != null) {
            for (File myFile : files) {
                if (myFile != null) {
                    // Cuts off the app-specific part, e.g.
                    // /storage/emulated/0/Android/data/<package>/files gives /storage/emulated/0,
                    // so type is created at the volume root.
                    filesPath = myFile.getPath().split("/Android")[0];
                    f = new File(filesPath+"/"+type);
                    if(ensureDirectory(f)) return f;
                }
            }
        }

        //try each folder under /storage/
        files = new File("/storage/").listFiles();
        if (files != null) {
            for (File myFile : files) {
                if (myFile != null) {
                    f = new File(myFile.getAbsolutePath() + "/" + type);
                    if(ensureDirectory(f)) return f;
                }
            }
        }

        //try the mount points listed by "mount"
        String strMounts = "";
        try {
            // Runs mount with errors merged into its output, waits for it to end and collects the
            // text in 1 KB reads; any failure leaves the text empty and skips both passes below.
            final Process process = new ProcessBuilder()
                    .command("mount")
                    .redirectErrorStream(true)
                    .start();
            process.waitFor();
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[1024];
            int numread;
            while ((numread = is.read(buffer)) != -1) {
                strMounts = strMounts + new String(buffer, 0, numread);
            }
            is.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if(!strMounts.trim().isEmpty()){
            final String[] lines = strMounts.split("\n");

            for (String line : lines) {
                // First pass: on lines naming a /dev/block/vold device, each absolute path that
                // does not itself contain vold is a candidate. From M on it must match the
                // volume-name pattern; earlier it must contain ext or sdcard.
                if (line.toLowerCase().contains("/dev/block/vold")) {
                    final String[] pieces = line.split(" ");
                    for (String piece : pieces) {
                        if (piece.startsWith("/")) {
                            if (!piece.toLowerCase(Locale.US).contains("vold")) {
                                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
                                    //only volume names of the form xxxx-xxxx
                                    if(piece.toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                                        f = new File(piece + "/" + type);
                                        if (ensureDirectory(f)) return f;
                                    }
                                } else {
                                    if (piece.toLowerCase().contains("ext") || piece.toLowerCase().contains("sdcard")) {
                                        f = new File(piece + "/" + type);
                                        if (ensureDirectory(f)) return f;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Second pass: each line without asec that mentions vold, one of the listed file
            // system types and rw, ignoring case; its absolute paths without vold are tried.
            for (String line : lines) {
                if (!line.toLowerCase(Locale.US).contains("asec")) {
                    if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                        final String[] pieces = line.split(" ");
                        for (String piece : pieces) {
                            if (piece.startsWith("/")) {
                                if (!piece.toLowerCase(Locale.US).contains("vold")) {
                                    f = new File(piece + "/" + type);
                                    if (ensureDirectory(f)) return f;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Environment Variables
        String strSDCardPath = System.getenv("SECONDARY_STORAGE");
        // SECONDARY_STORAGE is used unless it is null or empty, then EXTERNAL_SDCARD_STORAGE; null
        // becomes an empty string, so the list below holds no null entry.
        if ((strSDCardPath == null) || (strSDCardPath.length() == 0)) strSDCardPath = System.getenv("EXTERNAL_SDCARD_STORAGE");
        if(strSDCardPath==null) strSDCardPath="";

        //lastly, try common known storage paths
        for(String strSDCardPath2 : Arrays.asList(
                "/HWUserData",
                "/LocalDisk",
                "/FAT",
                "/mnt/emmc",
                "/mnt/ext_card",
                "/mnt/extern_sd",
                "/mnt/extsd",
                "/mnt/ext_sd",
                "/mnt/ext_sdcard",
                "/mnt/external",
                "/mnt/external1",
                "/mnt/external_sd",
                "/mnt/external_sdcard",
                "/mnt/externalSdCard",
                "/mnt/extsdcard",
                "/mnt/extSdCard",
                "/mnt/flash",
                "/mnt/media",
                "/mnt/media_rw/sdcard1",
                "/mnt/nand",
                "/mnt/sdcard",
                "/mnt/sdcard/_ExternalSD",
                "/mnt/sdcard/ext_sd",
                "/mnt/sdcard/extStorages/SdCard",
                "/mnt/sdcard/external_sd",
                "/mnt/sdcard/external_sdcard",
                "/mnt/sdcard/SD_CARD",
                "/mnt/sdcard/sdcard1",
                "/mnt/sdcard/sdcard2",
                "/mnt/sdcard/tflash",
                "/mnt/sdcard/removable_sdcard",
                "/mnt/sdcard-ext",
                "/mnt/sdcard2",
                "/removable/microsd",
                "/Removable/MicroSD",
                "/Removable/SD",
                "/sdcard/sd",
                "/storage/sdcard0",
                "/storage/sdcard0/external_sdcard",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/extSdCard",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/storage/usbcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext3",
                "/media/external",
                "/media/external/audio/media",
                // Environment Variables
                strSDCardPath)){

            // Each fixed path, and last the environment value, is tried with type appended.
            f = new File(strSDCardPath2 + "/" + type);
            if (ensureDirectory(f)) return f;
        }

        return null;
    }

    /**
     * Creates only the last path level when absent (mkdir, not mkdirs), so a candidate whose
     * parent does not exist fails; returns true only when the path then is a writable directory.
     */
    private static boolean ensureDirectory(File file){
        final File f=new File(file.getAbsolutePath());
        boolean result=(!f.exists())?f.mkdir():true;
        result&=f.isDirectory();
        result&=f.canWrite();
        return result;
    }

    /**
     * find the media store id of the given file, -1 if not found
     *
     * @param uri
     * @param path
     * @param resolver
     * @return
     */
    private long findMediaIdByPath(Uri uri, String path, final ContentResolver resolver, String category){
        long id=-1;
        Cursor cursor = null;

        try {
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.Q){
                final String[] projections=new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
                // From Q on, candidates are limited to the category folder, for example
                // RELATIVE_PATH "Ringtones/". Each row's DATA is then checked for ending in the
                // sound's file name, and the first match wins.
                cursor = resolver.query(uri, projections, MediaStore.MediaColumns.RELATIVE_PATH+" LIKE ?", new String[]{category+"/"}, null);
                if(cursor!=null && cursor.getCount()>0){
                    cursor.moveToFirst();
                    do{
                        final String filePath=cursor.getString(cursor.getColumnIndex(projections[1]));
                        if (filePath!=null && filePath.endsWith(File.separator+path+".ogg")){
                            id=cursor.getLong(cursor.getColumnIndex(projections[0]));
                            break;
                        }
                    } while(cursor.moveToNext());
                }
            } else{
                // Before Q, path is the full file path used as the LIKE pattern against DATA, and
                // the first row's id is taken.
                final String[] projections=new String[]{MediaStore.MediaColumns._ID};
                cursor = resolver.query(uri, projections, MediaStore.MediaColumns.DATA+" LIKE ?", new String[]{path}, null);
                if(cursor!=null && cursor.getCount()>0){
                    cursor.moveToFirst();
                    id=cursor.getLong(cursor.getColumnIndex(projections[0]));
                }
            }
        } catch (Exception e) {
            // Query failures are printed and leave -1, which callers treat as no existing row.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return id;
    }

    /**
     * Used as the ARTIST value of published clips.
     */
    private String getAppPackageName(){
        return getPackageName();
    }

}
