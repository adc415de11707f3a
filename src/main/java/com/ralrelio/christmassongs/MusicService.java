/*
 * Runs the app's looping sound playback as a foreground service that a bound activity drives
 * through MusicBinder. A one-second tickRunnable is the heartbeat: it advances the sleep timer and
 * volume fade, moves to the next selected sound when the slideshow countdown ends, broadcasts the
 * current state on BROADCAST_ACTION, and then applies pending skips or stops. Notification
 * buttons, media-session callbacks and binder calls mostly set fields such as forceStop,
 * nextPending and previousPending, and the next tick acts on them. loadPosition builds the
 * GroupedAudioPlayers for one position from PlayersGroupSettings, and every notification update
 * goes out under the single id used by startForeground.
 */
package com.ralrelio.christmassongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ralrelio.christmassongs.util.PositionSwitcher;
import com.medio.locale.LocaleManager;

import java.util.ArrayList;
import java.util.Arrays;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Action of the state broadcast sent each second by tickRunnable; the intent is limited to
	 * this package.
	 */
	public static final String BROADCAST_ACTION = "com.ralrelio.christmassongs.broadcast";
	private final Handler handler = new Handler();
	private Intent broadcastIntent;
	private GroupedAudioPlayers players = null;
	/**
	 * Set by moveToPreviousSound and moveToNextSound; the tick broadcasts these flags first, then
	 * reloads currentPosition and clears them.
	 */
	private boolean previousPending = false;
	private boolean nextPending = false;
	/**
	 * -1 until a position is loaded; holds a sound index, not an index into positionSwitcher,
	 * outside the two move methods.
	 */
	private int currentPosition = -1;
	private int pendingRequestCode = 1000;
	/**
	 * One entry per sound position; moveToNextSound counts entries equal to 1, and isPlayable
	 * treats any non-zero entry as selected.
	 */
	private ArrayList<Integer>selectedSounds = new ArrayList<>();
	private ArrayList<String> soundFiles;

	private  final IBinder binder = new MusicBinder();
	/**
	 * timerRemaining is decremented once per tick; timerState keeps the value last passed to
	 * setTimer, which picks the 60-minute toggle icon; previousTimer is the timerRemaining seen by
	 * the last updatePlaybackState.
	 */
	private int timerRemaining = ImagesActivity.TIMER_STATE_OFF;
	private int timerState = ImagesActivity.TIMER_STATE_OFF;
	private int previousTimer = ImagesActivity.TIMER_STATE_OFF;
	private int slideshowCountdown = ImagesActivity.TIMER_STATE_OFF;
	private boolean slideshowStarted = false;

	private NotificationCompat.Builder notificationBuilder;
	private Intent activityIntent;
	private PendingIntent contentIntent;
	private NotificationManagerCompat notificationManager;
	private MediaSessionCompat mediaSession = null;
	private MediaMetadataCompat.Builder metadataBuilder = null;
	private String language = "";

	/**
	 * Volume change applied per tick during the fade; 0 means no fade is running, and other code
	 * tests it against 0 for that.
	 */
	private float fadeVolumeStep = 0;
	/**
	 * timerRemaining when the fade step was computed, so (fadeStartTimer - timerRemaining) *
	 * fadeVolumeStep is the fade applied so far.
	 */
	private int fadeStartTimer = 0;

	private int tickCount = 0;
	private boolean destroyed = false;
	private boolean fadingOnClose = true;
	private AudioManager audioManager;
	private boolean audioFocusLost = false;
	/**
	 * Stop request from the notification, media session or timer; the next tick broadcasts it and
	 * then stops the service.
	 */
	private boolean forceStop = false;
	private PositionSwitcher positionSwitcher = null;
	private boolean premiumPurchased = false;
	private BroadcastReceiver actionReceiver = null;


	/**
	 * Formats minutes and seconds and drops any hours: 3725 gives sec 5, then 62 minutes gives min
	 * 2, so "02:05s".
	 */
	public static String slideshowTimerToString( int seconds )
	{
		int sec = seconds % 60 ;		seconds = seconds / 60 ;
		int min = seconds % 60;		    seconds = seconds / 60 ;
		return String.format("%02d:%02ds", min, sec );
	}

	/**
	 * Same split as slideshowTimerToString but keeps the hours: 3725 gives "01:02:05s".
	 */
	public static String timerToString( int seconds )
	{
		int sec = seconds % 60 ;		seconds = seconds / 60 ;
		int min = seconds % 60;		seconds = seconds / 60 ;
		int hours = seconds;
		return String.format("%02d:%02d:%02ds", hours, min, sec );
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		// Wraps the base context in the saved language before super, so the service's resources
		// and strings follow the app's locale.
		language = LocaleManager.getLanguage( base );
		base = LocaleManager.updateConfig(base, language );
		super.attachBaseContext(base);
	}

	public int getPhotoId(int i)
	{
		// Looks up a drawable named by entry i of sound_files; getIdentifier returns 0 when no
		// such resource exists, which isPlayable relies on.
		return getResources().getIdentifier( soundFiles.get(i), "drawable", getPackageName());
	}

	public int getSecondsToEnd()
	{
		return players.getSecondsToEnd(0);
	}

	public int getSlideshowTimer(){ return slideshowCountdown;}

	public int getSoundId(int i)
	{
		return getResources().getIdentifier( soundFiles.get(i), "raw", getPackageName());
	}


	public int getTimer(){ return timerRemaining;}

	public int getTrackDuration()
	{
		return (players.getTrackDuration(0));
	}

	/**
	 * Elapsed seconds of the first player: duration 180 with 45 left gives 135; -1 when no players
	 * are loaded.
	 */
	public int getTrackPosition()
	{
		if ( players!=null && players.size()>0 )
			return  players.getTrackDuration(0) - players.getSecondsToEnd(0);
		else
			return -1;
	}

	public int getCurrentPosition(){ return currentPosition;}

	public boolean isSlideshowTimerStarted(){ return slideshowStarted;}

	public boolean moveToNextSound()
	{
		if ( selectedSounds == null ) return false;

		// Skipping needs at least two selected sounds; with one or none the position is left as it
		// is and false is returned.
		byte selectedSoundsCount=0;
		for (int i = 0; i< selectedSounds.size(); i++)
		{
			if ( selectedSounds.get(i) == 1)
				selectedSoundsCount++;
		}
		if ( selectedSoundsCount > 1 )
		{
			int index = positionSwitcher.indexOf( currentPosition );
			currentPosition = index;
			int switchedPosition;
			do
			{
				// Steps forward through positionSwitcher's order and wraps: size 4 at index 3 goes
				// to 0, then skips sounds that are unselected or lack a drawable or raw resource.
				index = (index + 1)%positionSwitcher.size();
				currentPosition = index;
				switchedPosition = positionSwitcher.getSwitchedPosition( index );
			}
			while ( !isPlayable(switchedPosition));
			currentPosition = switchedPosition;
			// Only records the target; the next tick reloads it through reinit and clears the
			// flag.
			nextPending = true;
			return true;
		}
		else
			return false;
	}

	public boolean moveToPreviousSound()
	{
		if ( selectedSounds == null ) return false;

		byte selectedSoundsCount=0;
		for (int i = 0; i< selectedSounds.size(); i++)
		{
			if ( selectedSounds.get(i) == 1)
				selectedSoundsCount++;
		}
		if ( selectedSoundsCount > 1 )
		{
			int index = positionSwitcher.indexOf( currentPosition );
			currentPosition = index;
			int switchedPosition;
			do
			{
				// Wraps backward: at index 0 with size 5 the next index tried is 4.
				if ( index == 0 ) index = positionSwitcher.size() - 1;
				else index = (index - 1)%positionSwitcher.size();
				currentPosition = index;
				switchedPosition = positionSwitcher.getSwitchedPosition( index );
			}
			while ( !isPlayable(switchedPosition));
			currentPosition = switchedPosition;
			// Handled by the next tick the same way as nextPending.
			previousPending = true;
			return true;
		}
		else
			return false;
	}

	/** Обработка изменения аудио-фокуса */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Transient losses pause the players and set audioFocusLost, which keeps start and reinit
		// from restarting playback; regaining focus clears it and resumes.
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				audioFocusLost = false;
				if ( mediaSession != null )
					mediaSession.setActive(true);
				players.start();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// A permanent loss stops the service only on API 31; on other versions playback is
				// left as it is.
				if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.S )
				{
					forceStop = true;
					stopForeground(true);
					stopSelf();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				audioFocusLost = true;
				if ( mediaSession != null )
					mediaSession.setActive(false);
				players.pause();
				break;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if ( ImagesActivity.debug )
			Toast.makeText( getApplicationContext(), "service onBind()", Toast.LENGTH_LONG).show();
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if ( ImagesActivity.debug ) Toast.makeText( getApplicationContext(), "service onCreate()", Toast.LENGTH_LONG).show();

		positionSwitcher = new PositionSwitcher(this);
		players = new GroupedAudioPlayers( getApplicationContext() );
		broadcastIntent = new Intent( BROADCAST_ACTION );
		handler.removeCallbacks(tickRunnable);
		handler.postDelayed( tickRunnable, 1000 );
		audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
		audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
		soundFiles = new ArrayList<>( Arrays.asList(getResources().getStringArray(R.array.sound_files)) );
		notificationManager = NotificationManagerCompat.from(this);
		startForegroundNotification();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		LocaleManager.updateConfig(this, newConfig );
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		if ( ImagesActivity.debug )
			Toast.makeText( getApplicationContext(), "service onUnbind()", Toast.LENGTH_LONG).show();
		// Returning false asks the system not to call onRebind for later binds.
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		SharedPreferences preferences = getSharedPreferences( MainActivity.PREFERENCES_NAME, MODE_PRIVATE );
		// The slideshow setting persists in preferences and defaults to on.
		slideshowStarted = preferences.getBoolean("startSlideshow", true );

		Bundle bundle = intent.getExtras();
		if ( bundle != null )
			premiumPurchased = bundle.getBoolean( "isPremiumPurchased", false );
		refreshNotification();

		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Set before removing the callback so a tick already posted returns at once.
		destroyed = true;
		handler.removeCallbacks(tickRunnable);
		// fadingOnClose is true unless disableFadingOnClose was called before destruction.
		players.release(fadingOnClose);
		audioManager.abandonAudioFocus( this );
		if ( actionReceiver != null )
		{
			try
			{
				unregisterReceiver(actionReceiver);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if ( notificationManager !=null )
		{
			// Up to Android 10 every notification of the app is cancelled; later versions cancel
			// only the service's own id.
			if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q )
				notificationManager.cancelAll();
			else
				notificationManager.cancel( 31071973 );
			notificationManager = null;
		}

		if ( ImagesActivity.debug )
			Toast.makeText(getApplicationContext(), "service onDestroy()", Toast.LENGTH_LONG).show();
		if ( mediaSession != null )
		{
			mediaSession.setActive(false);
			mediaSession.release();
			mediaSession = null;
		}
		selectedSounds.clear();
	}

	/**
	 * Used by the tick after a skip; like start, it resumes playback only while audio focus is
	 * held.
	 */
	public void reinit(int position)
	{
		loadPosition( position );
		if ( !audioFocusLost )
		{
			if ( mediaSession != null )
				mediaSession.setActive(true);
			players.start();
		}
	}

	private boolean isPlayable(int position)
	{
		// A position plays only when both its drawable and its raw sound exist and it is selected.
		return getPhotoId(position) != 0 && getSoundId(position) != 0 && selectedSounds.get(position) != 0;
	}

	private void loadPosition(int position)
	{
		// Rebuilds the content intent with the new mPosition: the FLAG_CANCEL_CURRENT lookup is
		// cancelled so the FLAG_UPDATE_CURRENT call creates a fresh PendingIntent carrying the new
		// extra, and the notification then opens the activity at this position.
		currentPosition = position;
		activityIntent.removeExtra("mPosition");
		activityIntent.putExtra("mPosition", currentPosition);
		PendingIntent cancelIntent = PendingIntent.getActivity( this, pendingRequestCode, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		cancelIntent.cancel();
		contentIntent = PendingIntent.getActivity(this, pendingRequestCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		notificationBuilder.setContentIntent(contentIntent);
		notificationManager.notify( 31071973, notificationBuilder.build() );

		PlayersGroupSettings settings = new PlayersGroupSettings(this);
		settings.loadPlayersSettings(currentPosition);

		// Players are rebuilt when the group size differs or the first player belongs to another
		// position; otherwise only their play flags are synced.
		if ( players.size() != settings.size() || ( players.size()>0 && players.get(0).soundPos != position ) )
		{
			// Released without fading so the old sounds stop before the new group is added.
			players.release(false);

			// New players start at the fade level already reached: fadeStartTimer 60,
			// timerRemaining 30 and step -1.333 give -40, so a setting of 70 plays at 30; results
			// below zero are clamped to 0.
			float vol = (fadeStartTimer - timerRemaining) * fadeVolumeStep;
			for (int g = 0; g < settings.size(); g++)
			{
				int elementVolume =  (int) ( settings.getScaledPlayerVolume(g) + vol );
				if ( elementVolume<0 ) elementVolume = 0;
				players.add(	LoopedPlayer.create(	getApplicationContext(), settings.get(g).soundId, g!=0 ),
						elementVolume, settings.get(g).soundPos, settings.get(g).play	);
			}
		}
		else if ( players.size() == settings.size() )
		{
			for (int g = 0; g < settings.size(); g++)
			{
				if ( players.get(g).play != settings.get(g).play )
				{
					players.get(g).play = settings.get(g).play;
					// When a player is switched off, the group stops the players no longer marked
					// to play.
					if ( !players.get(g).play )
					{
						players.stopUnwantedPlayers();
					}
				}
			}
		}
		// Metadata and playback state follow the new position; the track position is passed in
		// milliseconds.
		updateMetadata();
		updatePlaybackState( getTrackPosition()*1000 );
	}

	public void resetSlideshowTimer()
	{
		// The countdown restarts from the first player's seconds to end, only while the slideshow
		// is on.
		if ( slideshowStarted )
			slideshowCountdown = getSecondsToEnd();
	}

	public void restoreDefaultVolumes()
	{
		// Settings are loaded for the current position, so this gives back that position's stored
		// volumes, dropping any fade offset.
		PlayersGroupSettings settings = new PlayersGroupSettings(this);
		settings.loadPlayersSettings(currentPosition);

		for (int g = 0; g < settings.size(); g++)
			players.setVolume( g, settings.getScaledPlayerVolume(g) );
	}

	/**
	 * Turns fading off for the release in onDestroy().
	 */
	public void disableFadingOnClose(){ fadingOnClose = false;}

	public void setMaxVolume()
	{
		players.setVolume(100);
	}

	public void setSlideshowTimer(boolean startTimer)
	{
		// The choice persists in preferences, so onStartCommand restores it.
		slideshowStarted = startTimer;
		SharedPreferences.Editor editor =  getSharedPreferences(MainActivity.PREFERENCES_NAME, MODE_PRIVATE).edit();
		editor.putBoolean("startSlideshow", slideshowStarted);
		editor.apply();

		if ( slideshowStarted )
			slideshowCountdown = getSecondsToEnd();
		else
			slideshowCountdown = ImagesActivity.TIMER_STATE_OFF;

		refreshNotification();
	}

	public void setTimer(int seconds)
	{
		timerRemaining = seconds;
		timerState = seconds;

		// Turning the timer off ends the fade; fadeStartTimer is left as is, and with a step of 0
		// the offset in loadPosition and setVolume is zero.
		if ( timerRemaining == ImagesActivity.TIMER_STATE_OFF )
		{
			fadeVolumeStep = 0;
		}
		else if( timerRemaining < 60 && players != null )
		{
			fadeVolumeStep = calculateVolumeStep();
			fadeStartTimer = timerRemaining;
		}

		refreshNotification();
	}

	public void setTrackPosition(int seconds)
	{
		if ( players == null ) return;
		if ( players.size() <=0 )	return;
		players.setTrackPosition(0, seconds);
	}

	public void setVolume(int playerID, int volume)
	{
		// The user's volume is lowered by the fade applied so far, as in loadPosition.
		float vol = (fadeStartTimer - timerRemaining) * fadeVolumeStep;
		players.setVolume(playerID, volume +vol );

		// During an active fade the step is recomputed from the new loudest volume, so the rest of
		// the fade still reaches zero by the end of the timer.
		if ( timerRemaining < 60 && fadeVolumeStep!=0 )
		{
			fadeVolumeStep = calculateVolumeStep();
			fadeStartTimer = timerRemaining;
		}
	}

	public void start(int position, ArrayList<Integer> sounds, long interruptingTime, int trackPosition)
	{
		// Replaces the selection used by the skip methods and isPlayable.
		selectedSounds.clear();
		selectedSounds.addAll( sounds );
		players.setInterruptingTime(interruptingTime);

		// The first call loads the position; later calls only resume a paused group and ignore
		// position.
		if ( players.size() == 0 )
		{
			loadPosition( position );
			if ( !audioFocusLost )
			{
				if ( mediaSession != null ) mediaSession.setActive(true);
				players.start();
			}
			else
				return;
		}
		else
		{
			if ( !players.get(0).audioPlayer.isPlaying() && !audioFocusLost )
			{
				if ( mediaSession != null ) mediaSession.setActive(true);
				players.start();
			}
			else
				return;
		}
		// Reached only when playback was started here; every other path returns before seeking.
		setTrackPosition( trackPosition );
	}

	private float calculateVolumeStep()
	{
		// Spreads the loudest player's volume over the remaining seconds: volume 80 with 60 left
		// gives -1.333 per tick.
		float volumeStep = (float) players.getMaxPlayerVolume() / -timerRemaining ;
		// A zero step would read as no fade, so a tiny negative one keeps the fade flag set and
		// lets the timer still stop playback.
		if ( volumeStep == 0 )
			volumeStep = -0.0001f;

		return volumeStep;
	}

	/**
	 * Called after clearActions, so action slots are Timer 0, Repeat 1 and, with premium, Previous
	 * 2, Stop 3 and Next 4; the compact view indexes below point at those slots.
	 */
	private void rebuildNotification()
	{
		Intent actionIntent = new Intent();
		IntentFilter actionFilter = new IntentFilter();
		PendingIntent pActionIntent;
		actionIntent.setAction("action4");
		actionIntent.setPackage(getPackageName());
		// Each button has its own request code, and setPackage keeps the broadcast inside the app.
		pActionIntent = PendingIntent.getBroadcast( this, 10001, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );

		NotificationCompat.Builder builder = notificationBuilder
				.addAction( timerState !=ImagesActivity.TIMER_STATE_60m ? R.drawable.button_timer_60_start_notification : R.drawable.button_timer_60_stop_notification, "Timer", pActionIntent);

		actionIntent.setAction("action5");
		actionIntent.setPackage(getPackageName());
		pActionIntent = PendingIntent.getBroadcast( this, 10002, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
		notificationBuilder .addAction(	slideshowStarted ? R.drawable.button_loop_off_notification : R.drawable.button_loop_on_notification,
				                                  "Repeat", pActionIntent);
		actionFilter.addAction("action4");
		actionFilter.addAction("action5");

		MediaSessionCompat.Token token = null;
		// Only premium adds skip and stop buttons and their actions to the receiver's filter.
		if ( premiumPurchased )
		{
			actionIntent.setAction("action1");
			actionIntent.setPackage(getPackageName());
			pActionIntent = PendingIntent.getBroadcast( this, 10003, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
			builder = builder.addAction(R.drawable.notifi_prev, "Previous", pActionIntent );

			actionIntent.setAction("action2");
			pActionIntent = PendingIntent.getBroadcast( this, 10004, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
			builder = builder.addAction(R.drawable.notifi_pause, "Stop", pActionIntent);

			actionIntent.setAction("action3");
			pActionIntent = PendingIntent.getBroadcast( this, 10005, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE );
			builder = builder.addAction(R.drawable.notifi_next, "Next", pActionIntent);
			builder.setStyle( new androidx.media.app.NotificationCompat.MediaStyle()
					.setMediaSession( mediaSession != null ? mediaSession.getSessionToken() : token )
					.setShowCancelButton( false )
					.setShowActionsInCompactView( 2, 3, 4 ));
			actionFilter.addAction("action1");
			actionFilter.addAction("action2");
			actionFilter.addAction("action3");
		}
		else
		{
			builder.setStyle( new androidx.media.app.NotificationCompat.MediaStyle()
					.setMediaSession( mediaSession != null ? mediaSession.getSessionToken() : token )
					.setShowCancelButton( false )
					.setShowActionsInCompactView( 0,1 )	);
		}
		// The receiver is made once per service and registered again with each rebuild's filter, so
		// the premium actions are received once they are shown.
		if ( actionReceiver==null )
		{
			actionReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();

					if ( action.equals("action1") )
					{
						moveToPreviousSound();
					}
					else if ( action.equals("action2") )
					{
						forceStop = true;
					}
					else if ( action.equals("action3") )
					{
						moveToNextSound();
					}
					else if ( action.equals("action4") )
					{
						// Toggles between the 60-minute timer and off, keyed on the last value set
						// rather than the time left.
						int state =	timerState ==ImagesActivity.TIMER_STATE_60m ? ImagesActivity.TIMER_STATE_OFF : ImagesActivity.TIMER_STATE_60m;
						setTimer(state);
					}
					else if ( action.equals("action5") )
					{
						setSlideshowTimer( !slideshowStarted );
					}
				}
			};
		}
		else
			unregisterReceiver( actionReceiver );
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		ContextCompat.registerReceiver( this, actionReceiver, actionFilter, ContextCompat.RECEIVER_NOT_EXPORTED );

		// Reuses the foreground notification id, so the existing notification is replaced.
		notificationManager.notify(31071973, notificationBuilder.build() );
	}

	private final Runnable tickRunnable = new Runnable()
	{
		@Override
		public void run()
		{
		    if(destroyed) return;

		    tickCount++;
			// Refreshed before the timer checks, so the slideshow test sees this second's time to
			// the end.
			slideshowCountdown = getSecondsToEnd();

			// tickCount is set back to zero at the end of each run, so every tick enters this
			// block.
			if ( tickCount == 1 )
			{
				// Fade for timers longer than a minute starts here when exactly 60 seconds remain.
				if ( timerRemaining == 60 )
				{
					fadeVolumeStep = calculateVolumeStep();
					fadeStartTimer = 60;
					players.updateVolume(0f);
				}
				if ( timerRemaining<=60 && timerRemaining>0 )
				{
					players.updateVolume(fadeVolumeStep);
				}
				// With a fade running, the last second stops the players and marks the service for
				// stopping below.
				if (timerRemaining<=1 && fadeVolumeStep != 0 )
				{
					players.stop();
					forceStop = true;
				}
				if ( timerRemaining>0 ) --timerRemaining;
				// With the slideshow on, the end of a track moves to the next playable selected
				// sound; when no move is possible the flag is cleared.
				if ( slideshowStarted && slideshowCountdown <=1 && selectedSounds != null )
				{
					if ( !moveToNextSound() )
						nextPending = false;
				}
			}

			// The broadcast carries the pending flags before they are cleared below, so the
			// activity sees each skip and stop request.
			broadcastIntent.putExtra("mPos", currentPosition);
			broadcastIntent.putExtra("timerTxt", timerToString( timerRemaining ) );
			broadcastIntent.putExtra("trackDuration", getTrackDuration() );
			broadcastIntent.putExtra("timeToTrackEnd", slideshowCountdown );
			broadcastIntent.putExtra("previous", previousPending );
			broadcastIntent.putExtra("next", nextPending );
			broadcastIntent.putExtra("forceStop", forceStop );
			broadcastIntent.putExtra("slideshow", slideshowStarted );
			broadcastIntent.putExtra("timer", timerRemaining );
			broadcastIntent.setPackage(getPackageName());
			sendBroadcast( broadcastIntent );

			if ( tickCount == 1 )
			{
				if ( !forceStop )
				{
                    if (previousPending || nextPending)
                    {
                        // Loads the position chosen by the skip and restarts the slideshow
                        // countdown from the new track's length.
                        reinit(currentPosition);
                        slideshowCountdown = getSecondsToEnd();
                        nextPending = false;
                        previousPending = false;
                    }
					updatePlaybackState( getTrackPosition()*1000 );
				}
				else
				{
					// The handler still re-posts below; the destroyed flag makes the following
					// tick return.
					stopForeground(true);
					stopSelf();
				}
			}
			tickCount = tickCount%1;
			handler.postDelayed( this, 1000 );
		}
	};

	private void updateMetadata()
	{
		// Metadata is only kept on API 26 and later, where startForegroundNotification creates the
		// media session.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) return;

		if ( mediaSession == null ) return;

		if ( metadataBuilder == null )
		{
			metadataBuilder = new MediaMetadataCompat.Builder();
		}
		metadataBuilder.putLong( MediaMetadataCompat.METADATA_KEY_DURATION, getTrackDuration()*1000 );
		// Album art comes from the drawable of the current position, with the notification icon as
		// fallback.
		Bitmap icon = BitmapFactory.decodeResource(	getResources(),	getPhotoId(currentPosition) );
		if ( icon != null )
			metadataBuilder.putBitmap( MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cropToSquare(icon) );
		else
			metadataBuilder.putBitmap( MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(),	R.drawable.ic_icon_notification));
		// Position 0 is sent here; loadPosition calls updatePlaybackState again with the real
		// position right after.
		updatePlaybackState( 0 );
		notificationManager.notify(	31071973, notificationBuilder.build() );
	}

	private void updatePlaybackState(long position)
	{
		// The text shows the time left while a timer runs, otherwise the tap hint.
		notificationBuilder.setContentText( getNotificationText() );

		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O || mediaSession == null ) // < API26
		{
			notificationManager.notify(	31071973, notificationBuilder.build() );
			return;
		}

		PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder();
		// Without premium only seeking is offered to the media controls.
		playbackBuilder.setActions( premiumPurchased ? PlaybackStateCompat.ACTION_PLAY_PAUSE |
				                            PlaybackStateCompat.ACTION_SEEK_TO |
				                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
				                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT: PlaybackStateCompat.ACTION_SEEK_TO);

		playbackBuilder.addCustomAction(	"action4",	"Timer",
				timerState != ImagesActivity.TIMER_STATE_60m	? R.drawable.button_timer_60_start_notification :
						R.drawable.button_timer_60_stop_notification	);

		playbackBuilder.addCustomAction(	"action5",	"Repeat",
				slideshowStarted ? R.drawable.button_loop_off_notification :
						R.drawable.button_loop_on_notification	);

		// Reported as playing only while the session is active and no stop is pending; the
		// position is in milliseconds, anchored to elapsedRealtime.
		playbackBuilder.setState(	mediaSession.isActive() && !forceStop ? PlaybackStateCompat.STATE_PLAYING :
				                                                        PlaybackStateCompat.STATE_PAUSED,
		                                                        position, 1f, SystemClock.elapsedRealtime()	);

		mediaSession.setPlaybackState( playbackBuilder.build() );
		if ( metadataBuilder != null )
		{
			metadataBuilder.putString( MediaMetadataCompat.METADATA_KEY_ARTIST, getNotificationText() );
			mediaSession.setMetadata(metadataBuilder.build());
			// Re-notifies while a timer runs and once more on the update after it turns off, so
			// the countdown text is replaced by the tap hint.
			if ( timerRemaining != ImagesActivity.TIMER_STATE_OFF || previousTimer != ImagesActivity.TIMER_STATE_OFF )
				notificationManager.notify(	31071973, notificationBuilder.build() );
			previousTimer = timerRemaining;
		}
	}

	private Bitmap cropToSquare(Bitmap srcBmp)
	{
		// Scales rather than crops: a 400x300 image becomes 300x300 with its width squeezed.
		int dim = Math.min(srcBmp.getWidth(), srcBmp.getHeight());
		Bitmap dstBmp = Bitmap.createScaledBitmap(srcBmp, dim, dim, false);

		// createScaledBitmap can return the same object when the size is unchanged, so the source
		// is recycled only when a new bitmap was made.
		if (dstBmp != srcBmp)	srcBmp.recycle();
		return dstBmp;
	}

	private void startForegroundNotification()
	{
		if (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// A silent channel with no lights or vibration, created before any notification is
			// posted to it.
			NotificationChannel notificationChannel = new NotificationChannel("ChristmasSoundChannel", "MusicService", NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setDescription("");
			notificationChannel.setSound(null, null);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
				notificationChannel.setAllowBubbles(false);
			notificationChannel.setBypassDnd(true);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		activityIntent = new Intent( this, ImagesActivity.class );
		activityIntent.putExtra("fromNotifi", true );
		activityIntent.putExtra("mPosition", 0 );

		if (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			activityIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "ChristmasSoundChannel");
			activityIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		}
		// Same cancel-then-create sequence as loadPosition, under the request code loadPosition
		// reuses.
		PendingIntent cancelIntent = PendingIntent.getActivity( this, pendingRequestCode, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		cancelIntent.cancel();
		contentIntent = PendingIntent.getActivity( this, pendingRequestCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		notificationBuilder = new NotificationCompat
				.Builder(this, "ChristmasSoundChannel")
				.setContentTitle( getString(R.string.app_name) )
				.setContentText( getNotificationText() )
				.setTicker("Loading...")
				.setOngoing(true)
				.setContentIntent(contentIntent)
				.setPriority( NotificationCompat.PRIORITY_HIGH);
		notificationBuilder.setCategory( NotificationCompat.CATEGORY_SERVICE );
		notificationBuilder.setSmallIcon(R.drawable.icon_notification);

		if (  Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) // < API26
			notificationBuilder .setLargeIcon( BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_adaptive) );
		else
		{
			notificationBuilder .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon_notification) );
			// The media session exists only on API 26 and later; elsewhere mediaSession stays
			// null, which is why later code checks it.
			mediaSession = new MediaSessionCompat( this, MusicService.class.getSimpleName() );
			mediaSession.setMediaButtonReceiver(null);
			mediaSession.setCallback( new MediaSessionCompat.Callback()
			{
				@Override
				public void onCustomAction(String action, Bundle extras)
				{
					super.onCustomAction(action, extras);
					if ( action.equals("action4") )
					{
						int state =	timerState == ImagesActivity.TIMER_STATE_60m ? ImagesActivity.TIMER_STATE_OFF : ImagesActivity.TIMER_STATE_60m;
						setTimer(state);
					}
					else if ( action.equals("action5") )
					{
						setSlideshowTimer( !slideshowStarted );
					}
				}

				// Pause and stop from media controls only set forceStop; the next tick stops the
				// service.
				@Override
				public void onPause()
				{
					super.onPause();
					forceStop = true;
				}

				@Override
				public void onPlay()
				{
					super.onPlay();
				}

				@Override
				public void onSeekTo(long pos)
				{
					super.onSeekTo(pos);
					// Seek positions arrive in milliseconds and are converted to seconds; without
					// premium they are ignored.
					if ( premiumPurchased )
						setTrackPosition( (int)pos/1000 );
				}

				@Override
				public void onSkipToNext()
				{
					super.onSkipToNext();
					moveToNextSound();
				}

				@Override
				public void onSkipToPrevious()
				{
					super.onSkipToPrevious();
					moveToPreviousSound();
				}

				@Override
				public void onStop()
				{
					super.onStop();
					forceStop = true;
				}
			});
			notificationBuilder .setStyle( new androidx.media.app.NotificationCompat.MediaStyle()
					               .setMediaSession( mediaSession.getSessionToken() )
					               .setShowCancelButton( false ));
			notificationBuilder.setVisibility( NotificationCompat.VISIBILITY_PUBLIC );
		}
		// Every later notify call uses this same id, so updates replace the foreground
		// notification.
		startForeground( 31071973, notificationBuilder.build() );
	}

	String getNotificationText()
	{
		if ( timerRemaining != ImagesActivity.TIMER_STATE_OFF )
			return getString(R.string.notifyTimeToClose) + " " + timerToString(timerRemaining);
		else
			return getString(R.string.clickToOpen);
	}

	/**
	 * Actions must be cleared first, or each rebuild would append another set of buttons to the
	 * builder.
	 */
	void refreshNotification()
	{
		notificationBuilder.clearActions();
		rebuildNotification();
	}

	public class MusicBinder extends Binder
	{
		/**
		 * Lets a bound client call the service's methods directly.
		 */
		MusicService getService() { return MusicService.this; }
	}
}
