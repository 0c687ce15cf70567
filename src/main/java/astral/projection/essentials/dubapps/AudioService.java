/*
 * Plays one Playlist at a time through a single MediaPlayer and keeps screens informed by local
 * broadcasts. onStartCommand sends each intent to handlePlay, pause, stop, next or previous. play
 * releases any old player, builds a new one and prepares it asynchronously; the prepared,
 * completion and error callbacks then lead to onPlayerPrepared, onTrackEnded and onPlayerError.
 * setState and releasePlayer keep state, trackIndex and the prepared flag in step, and setState
 * mirrors the state into the playlist. Static hooks called by playlist managers post to the main
 * handler and reach the running service through a weak reference.
 */
package astral.projection.essentials.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Plays a Playlist with android.media.MediaPlayer, as a started and bound service. Screens bind it
 * (action START), hand it their playlist (setPlaylist) and send it the PLAY/PAUSE/STOP/NEXT/PREVIOUS
 * intents; it reports state, position, track and now-playing text as local broadcasts. A PLAY for
 * a playlist it does not hold (PLAYLIST_ID) fires the PLAYLIST_LOAD_INTENT and waits for the
 * manager's onPlaylistLoaded. Remote tracks are played from the download cache when
 * AudioCacheService holds them.
 */
public class AudioService extends Service
{
  /**
   * Preparing spans prepareAsync up to onPrepared; in Stopped, getNowPlayingText and isActive
   * treat the service as having no current track.
   */
  public enum PlaybackState { Playing, Paused, Preparing, Stopped }

  private static final String PACKAGE = "astral.projection.essentials.dubapps.";
  public static final String ACTION_START = PACKAGE + "audio.action.START";
  public static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
  public static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
  public static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
  public static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
  public static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";

  public static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
  public static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
  public static final String EXTRA_SEEK_TO = PACKAGE + "extra.SEEK_TO";
  public static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
  public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";

  public static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
  public static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
  public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  public static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
  public static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";

  public static final String EXTRA_STATE = PACKAGE + "extra.STATE";
  public static final String EXTRA_CURRENT_ITEM = PACKAGE + "extra.CURRENT_ITEM";
  public static final String EXTRA_FILE = PACKAGE + "extra.FILE";
  public static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
  public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
  public static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";

  private static final String CHANNEL_ID = "audio_playback";
  /**
   * While Playing, position broadcasts go out once a second; positionUpdater reposts itself until
   * the state changes.
   */
  private static final int POSITION_INTERVAL_MS = 1000;

  /**
   * Weak, so the static hooks do not keep a destroyed service alive; onDestroy clears it only if
   * it still points at this instance.
   */
  private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);
  /**
   * The static hooks and the position updater post here, so their work on service fields runs on
   * the main thread.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /** Who started playback: 0 audio player, 2 podcast/episode screens, 3 radio. */
  public int playerType;
  /** Position (ms) to start the next track at when a PLAY carries no SEEK_TO; used once. */
  public int startOffset;
  /** Index of the current track in getPlaylist(), -1 for none. */
  public int trackIndex = -1;
  /**
   * setState copies it into the playlist, and setPlaylist copies it into a newly set one.
   */
  public PlaybackState state = PlaybackState.Stopped;

  private Playlist playlist;
  private MediaPlayer mediaPlayer;
  /**
   * True only from onPrepared until the next releasePlayer; getPosition, getDuration and seekTo
   * query the MediaPlayer only while it holds.
   */
  private boolean prepared;
  /**
   * True when the track is read from its remote uri rather than an asset, resource, device file or
   * cached copy; only then is the Wi-Fi lock taken.
   */
  private boolean streaming;
  /**
   * Decides whether onPlayerPrepared starts the track or leaves it Paused; pause and resume change
   * it while Preparing.
   */
  private boolean playWhenPrepared;
  /**
   * Milliseconds to seek to once prepared; onPlayerPrepared seeks only for values above 0, so 0
   * and -1 both start from the beginning.
   */
  private int pendingSeek = -1;
  /** Screen flag: the owner wants the service kept while it is stopped and unbound. */
  private boolean active;

  /**
   * A PLAY for a playlist that is not held waits in these three fields until onPlaylistLoaded
   * brings one with this id; null means no PLAY is waiting.
   */
  private String pendingPlaylistId;
  private int pendingTrackIndex = -1;
  private int pendingSeekTo = -1;

  private LocalBroadcastManager broadcastManager;
  private AudioManager audioManager;
  private WifiManager.WifiLock wifiLock;
  private AudioCacheService audioCacheService;
  /**
   * Holds whether bindService succeeded, so onDestroy unbinds only a connection that exists.
   */
  private boolean cacheBound;
  /**
   * Set by startForegroundNotification and cleared when the notification is removed;
   * stopForegroundNotification does nothing while it is false.
   */
  private boolean foreground;

  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      if (binder instanceof ServiceBinder)
      {
        // Until this runs, play finds no cache service and streams remote tracks from their uri.
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      audioCacheService = null;
    }
  };

  private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
  {
    @Override
    public void onAudioFocusChange(int focusChange)
    {
      // Only a lasting or transient loss pauses; other focus changes, including the duck request
      // and regaining focus, leave playback as it is.
      if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
      {
        pause();
      }
    }
  };

  private final Runnable positionUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // The chain of reposts ends on the first run after playback leaves Playing.
      if (state == PlaybackState.Playing)
      {
        broadcastPosition();
        mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
      }
    }
  };

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = new WeakReference<AudioService>(this);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifi != null)
    {
      // Not reference counted, so the single release in releasePlayer frees it however many tracks
      // acquired it.
      wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
      wifiLock.setReferenceCounted(false);
    }
    if (Build.VERSION.SDK_INT >= 26)
    {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    // The cache service stays bound for this service's whole life so play can check it for cached
    // copies; the connection arrives asynchronously in cacheConnection.
    cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroy()
  {
    mainHandler.removeCallbacks(positionUpdater);
    releasePlayer();
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (instance.get() == this)
    {
      instance.clear();
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Only a bind that carries the extra changes playerType; other binds keep the last value.
    if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE))
    {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    }
    return new ServiceBinder(this);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // When the last client leaves a stopped service, it ends unless a screen marked it active;
    // returning true asks for onRebind on later binds.
    if (state == PlaybackState.Stopped && !active)
    {
      stopSelf();
    }
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // START_NOT_STICKY, so the system does not restart the service with a null intent after
    // killing it.
    if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
    String action = intent.getAction();
    if (intent.hasExtra(EXTRA_PLAYER_TYPE))
    {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    }
    if (ACTION_PLAY.equals(action))
    {
      handlePlay(intent);
    }
    else if (ACTION_PAUSE.equals(action))
    {
      pause();
    }
    else if (ACTION_STOP.equals(action))
    {
      stop();
    }
    else if (ACTION_NEXT.equals(action))
    {
      next();
    }
    else if (ACTION_PREVIOUS.equals(action))
    {
      previous();
    }
    return START_NOT_STICKY;
  }

  private void handlePlay(Intent intent)
  {
    // -1 marks an extra that was not given: the index then falls back to the playlist's current
    // track, and the position to startOffset inside play.
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // A newer PLAY cancels any older one still waiting for its playlist.
    pendingPlaylistId = null;
    // Example: holding playlist "a" and receiving PLAY with id "b" parks the request; an intent
    // without an id plays from the playlist already held.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
    {
      // The playlist is not held (e.g. the process was restarted): have its manager load it, and
      // play once onPlaylistLoaded hands it over.
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      // With no load intent there is no way to obtain the playlist, so the request ends here.
      if (loadIntent != null)
      {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingSeekTo = seekTo;
        try
        {
          loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
          // A cancelled load intent can never lead to onPlaylistLoaded, so nothing is left
          // waiting.
          pendingPlaylistId = null;
        }
      }
      return;
    }
    if (playlist == null) return;
    if (index < 0)
    {
      // No index given: the playlist's current track, or the first one when none is current.
      index = (playlist.getCurrentIndex() >= 0) ? playlist.getCurrentIndex() : 0;
    }
    // The service resumes only when the same index still holds the same track (uri and type) and
    // the service is not Stopped; otherwise, e.g. after a reshuffle, the track starts fresh.
    if (index == trackIndex && state != PlaybackState.Stopped && AudioItem.same(playlist.getItem(index), getCurrentItem()))
    {
      // The current track: resume it rather than start over.
      if (seekTo >= 0) seekTo(seekTo);
      resume();
    }
    else
    {
      play(index, seekTo);
    }
  }

  /** Starts track index of the playlist, at seekTo ms (or startOffset when negative). */
  void play(int index, int seekTo)
  {
    // A missing playlist or invalid index leaves whatever is playing untouched.
    if (playlist == null || !playlist.isValidIndex(index)) return;
    releasePlayer();
    playlist.setCurrentIndex(index);
    trackIndex = index;
    AudioItem item = playlist.getItem(index);
    // Example: seekTo 30000 gives 30 s; seekTo -1 with startOffset 12000 gives 12 s and clears
    // startOffset, so the offset applies to a single track.
    pendingSeek = (seekTo >= 0) ? seekTo : (startOffset > 0 ? startOffset : -1);
    startOffset = 0;
    playWhenPrepared = true;
    // State, track and title broadcasts go out before the player exists, so screens show Preparing
    // and the new title at once.
    setState(PlaybackState.Preparing);
    broadcastTrackChanged();
    broadcastNowPlaying();

    // Each track gets a new player. The listeners below drop callbacks from a player that has
    // since been replaced, because releasePlayer can run while prepareAsync is pending.
    MediaPlayer player = new MediaPlayer();
    mediaPlayer = player;
    player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    {
      @Override
      public void onPrepared(MediaPlayer mp)
      {
        if (mp == mediaPlayer) onPlayerPrepared();
      }
    });
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      @Override
      public void onCompletion(MediaPlayer mp)
      {
        if (mp == mediaPlayer) onTrackEnded();
      }
    });
    player.setOnErrorListener(new MediaPlayer.OnErrorListener()
    {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra)
      {
        if (mp == mediaPlayer) onPlayerError("MediaPlayer error " + what + "/" + extra);
        return true;
      }
    });
    try
    {
      streaming = false;
      if (item.type == AudioItem.ItemType.ASSET)
      {
        // Asset uris are relative to the playlist's folder under assets, e.g. folder "sleep" and
        // uri "rain.mp3" open "sleep/rain.mp3".
        String path = (playlist.folder != null && playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri;
        AssetFileDescriptor afd = getAssets().openFd(path);
        try
        {
          // The offset and length select the asset's bytes inside the app package; the player may
          // be given the descriptor and the caller closes it right after.
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally
        {
          afd.close();
        }
      }
      else if (item.type == AudioItem.ItemType.RESOURCE)
      {
        player.setDataSource(this, Uri.parse(item.uri));
      }
      else if (item.type == AudioItem.ItemType.FILE)
      {
        // A file: uri is reduced to its path; an absolute path is used as is.
        player.setDataSource(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
      }
      else if (audioCacheService != null && audioCacheService.isAvailable(item.uri))
      {
        // Remote tracks of any type are read from the cached file when the cache service holds one
        // for this uri.
        player.setDataSource(audioCacheService.getFilePath(item.uri));
      }
      else
      {
        streaming = true;
        // With no cached copy the player reads the uri directly, and streaming marks the track so
        // the Wi-Fi lock is held while it plays.
        player.setDataSource(item.uri);
      }
      if (streaming && wifiLock != null) wifiLock.acquire();
      // Preparation continues in the background; onPrepared or onError arrives later through the
      // listeners above.
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      // A failure opening the source takes the same path as a player error: the player is
      // released, the state becomes Stopped and an ERROR broadcast goes out.
      onPlayerError(e.getMessage());
    }
  }

  private void onPlayerPrepared()
  {
    prepared = true;
    if (pendingSeek > 0)
    {
      mediaPlayer.seekTo(pendingSeek);
    }
    pendingSeek = -1;
    if (playWhenPrepared)
    {
      startPlayer();
    }
    else
    {
      // A pause during Preparing ends here: the track is loaded but not started, and resume can
      // start it because prepared is now true.
      setState(PlaybackState.Paused);
    }
  }

  private void startPlayer()
  {
    if (audioManager != null)
    {
      // Focus is requested before each start, resumes included, so focusListener can pause on a
      // loss.
      audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    mediaPlayer.start();
    setState(PlaybackState.Playing);
    // The service is in the foreground only while Playing; pause leaves foreground but keeps the
    // notification, and stop removes it.
    startForegroundNotification();
    // Removing first keeps a single update chain even if one was already posted.
    mainHandler.removeCallbacks(positionUpdater);
    mainHandler.post(positionUpdater);
  }

  private void onTrackEnded()
  {
    broadcastPosition();
    // The playlist decides whether an ended track has a successor (AUTOMATIC, where next uses
    // MANUAL); if so, that track starts at 0, otherwise playback stops.
    if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
    {
      play(playlist.getCurrentIndex(), 0);
    }
    else
    {
      stop();
    }
  }

  private void onPlayerError(String message)
  {
    // The player is released before the state changes, so receivers of the Stopped broadcast
    // already see no prepared track.
    releasePlayer();
    setState(PlaybackState.Stopped);
    stopForegroundNotification(true);
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(intent);
  }

  void pause()
  {
    // Pausing during Preparing only cancels the automatic start; in other states it does nothing.
    if (state == PlaybackState.Playing)
    {
      mediaPlayer.pause();
      mainHandler.removeCallbacks(positionUpdater);
      setState(PlaybackState.Paused);
      broadcastPosition();
      stopForegroundNotification(false);
    }
    else if (state == PlaybackState.Preparing)
    {
      playWhenPrepared = false;
    }
  }

  void resume()
  {
    // When Paused with a prepared player, playback starts at once; when Paused or Preparing
    // without one, onPlayerPrepared is asked to start it.
    if (state == PlaybackState.Paused && prepared)
    {
      startPlayer();
    }
    else if (state == PlaybackState.Paused || state == PlaybackState.Preparing)
    {
      playWhenPrepared = true;
    }
  }

  void stop()
  {
    // A second stop returns early, so repeated STOP intents send no extra broadcasts.
    if (state == PlaybackState.Stopped && mediaPlayer == null) return;
    releasePlayer();
    setState(PlaybackState.Stopped);
    // This runs after setState, so the text is R.string.no_track.
    broadcastNowPlaying();
    stopForegroundNotification(true);
  }

  void next()
  {
    // The new track starts at 0; play then clears any startOffset instead of using it.
    if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
    {
      play(playlist.getCurrentIndex(), 0);
    }
  }

  void previous()
  {
    if (playlist != null && playlist.previous())
    {
      play(playlist.getCurrentIndex(), 0);
    }
  }

  private void releasePlayer()
  {
    // Leaves the service with no player, Wi-Fi lock or audio focus; callers set state and
    // trackIndex themselves.
    mainHandler.removeCallbacks(positionUpdater);
    if (mediaPlayer != null)
    {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    prepared = false;
    streaming = false;
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    if (audioManager != null) audioManager.abandonAudioFocus(focusListener);
  }

  private void setState(PlaybackState newState)
  {
    state = newState;
    // The playlist carries its own copy of the state for code that reads it from there.
    if (playlist != null) playlist.state = newState;
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    // The current item travels as a Parcelable, AudioItem.empty() when no track is current.
    intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPosition()
  {
    broadcastPosition(getPosition());
  }

  private void broadcastPosition(int position)
  {
    Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The track is named by its uri, which is the empty item's "" when no track is current.
    intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
    intent.putExtra(EXTRA_SEEK_POSITION, position);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastTrackChanged()
  {
    Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastNowPlaying()
  {
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
    broadcastManager.sendBroadcast(intent);
  }

  private void startForegroundNotification()
  {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
        .setContentTitle(getNowPlayingText())
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setCategory(Notification.CATEGORY_TRANSPORT)
        .setOngoing(true)
        .setShowWhen(false);
    // Tapping the notification opens the playlist's screen by class name, but only when the
    // playlist names one.
    if (playlist != null && playlist.activityClassName != null && playlist.activityClassName.length() > 0)
    {
      Intent open = new Intent().setClassName(this, playlist.activityClassName).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification reuse the same pending
      // intent, updated.
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    startForeground(R.id.audio_playback_notification, builder.build());
    foreground = true;
  }

  private void stopForegroundNotification(boolean remove)
  {
    if (foreground)
    {
      stopForeground(remove);
      // A pause (remove false) keeps the flag set, so a later stop still removes the notification.
      foreground = !remove;
    }
  }

  // ---- what the screens call ----

  public Playlist getPlaylist()
  {
    return playlist;
  }

  /**
   * Hands a playlist to the service. What is playing goes on; its track is looked up in the new
   * playlist, which then marks it current.
   */
  public void setPlaylist(Playlist newPlaylist)
  {
    // This is read before the swap because it comes from the old playlist.
    AudioItem current = getCurrentItem();
    playlist = newPlaylist;
    if (newPlaylist != null && state != PlaybackState.Stopped)
    {
      // The playing track is looked up by indexOf in the new playlist, and that result becomes
      // both the playlist's current index and trackIndex.
      int index = newPlaylist.indexOf(current);
      newPlaylist.setCurrentIndex(index);
      trackIndex = index;
      newPlaylist.state = state;
    }
    else
    {
      // This branch runs only when the playlist is null or the state is Stopped, so the expression
      // yields -1.
      trackIndex = (newPlaylist != null && state != PlaybackState.Stopped) ? newPlaylist.getCurrentIndex() : -1;
    }
  }

  /** The current item, or AudioItem.empty() when nothing is loaded (the episode screens read .uri unchecked). */
  public AudioItem getCurrentItem()
  {
    AudioItem item = (playlist != null && trackIndex >= 0) ? playlist.getItem(trackIndex) : null;
    return (item != null) ? item : AudioItem.empty();
  }

  public PlaybackState getState()
  {
    return state;
  }

  public boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped()
  {
    return state == PlaybackState.Stopped;
  }

  /** The player is prepared, so getDuration is valid. */
  public boolean isPrepared()
  {
    return prepared;
  }

  /** A track is loaded (not Stopped). */
  public boolean isActive()
  {
    return state != PlaybackState.Stopped;
  }

  /** The current track is played from a remote url. */
  public boolean isStreaming()
  {
    return isActive() && streaming;
  }

  /** The current track is played from a local file: the download cache, an asset or a device file. */
  public boolean isPlayingCached()
  {
    return isActive() && !streaming;
  }

  /** Position in ms; -1 when unknown (no prepared track). */
  public int getPosition()
  {
    // The player is asked only once prepared, since MediaPlayer positions are not valid before
    // that.
    if (prepared && mediaPlayer != null) return mediaPlayer.getCurrentPosition();
    return -1;
  }

  /** Duration in ms; -1 when unknown. */
  public int getDuration()
  {
    if (prepared && mediaPlayer != null) return mediaPlayer.getDuration();
    return -1;
  }

  public void seekTo(int millis)
  {
    // Before preparation the seek is stored for onPlayerPrepared; with no prepared player and not
    // Preparing, it is dropped.
    if (prepared && mediaPlayer != null)
    {
      mediaPlayer.seekTo(millis);
      broadcastPosition(millis);
    }
    else if (state == PlaybackState.Preparing)
    {
      pendingSeek = millis;
    }
  }

  /** Title of the current track (its uri if untitled), or R.string.no_track when stopped. */
  public String getNowPlayingText()
  {
    AudioItem item = getCurrentItem();
    if (state == PlaybackState.Stopped) return getString(R.string.no_track);
    return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
  }

  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }

  public String getPreviousAction()
  {
    return ACTION_PREVIOUS;
  }

  public int getPlayerType()
  {
    return playerType;
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    // Defaults apply when no playlist is held; setRepeatMode then has nothing to store the mode
    // in.
    return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode mode)
  {
    if (playlist != null) playlist.repeatMode = mode;
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /** Keeps the service alive while stopped and unbound (true), or lets it end at the last unbind (false). */
  public void setActive(boolean active)
  {
    this.active = active;
  }

  /** Playlist.shuffle reordered p (before: its old order): the service's index follows the track it had. */
  static void onPlaylistShuffled(Playlist p, List<AudioItem> before)
  {
    AudioService service = instance.get();
    // Only the playlist this service holds is followed. before is indexed by the old order, e.g.
    // trackIndex 2 takes before.get(2), whose new position becomes trackIndex.
    if (service != null && service.playlist == p && service.trackIndex >= 0 && service.trackIndex < before.size())
    {
      service.trackIndex = p.indexOf(before.get(service.trackIndex));
    }
  }

  // ---- hooks the playlist managers call from their worker threads ----

  /** A manager loaded a playlist: a PLAY waiting for it (same id) now plays its track. */
  public static void onPlaylistLoaded(final Playlist loaded)
  {
    // Managers call this from worker threads; posting moves the check and the play onto the main
    // thread, where handlePlay set pendingPlaylistId.
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        AudioService service = instance.get();
        if (service != null && loaded != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id))
        {
          service.pendingPlaylistId = null;
          service.setPlaylist(loaded);
          // The parked index wins; without one, the loaded playlist's current track is used, or 0.
          int index = (service.pendingTrackIndex >= 0) ? service.pendingTrackIndex : Math.max(loaded.getCurrentIndex(), 0);
          service.play(index, service.pendingSeekTo);
        }
      }
    });
  }

  /**
   * A manager expanded the playlist `before` into a new one. A stopped service drops its copy of
   * it, so the next PLAY for that id loads the expanded one; a playing service keeps it until a
   * screen hands the new one over.
   */
  public static void onPlaylistExpanded(final Playlist before)
  {
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        AudioService service = instance.get();
        // Only a Stopped service drops it, so a track in progress keeps its playlist.
        if (service != null && before != null && before.isSameAs(service.playlist) && service.state == PlaybackState.Stopped)
        {
          service.setPlaylist(null);
        }
      }
    });
  }
}
