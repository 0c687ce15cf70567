/*
 * Shows one episode of a podcast playlist and connects it to two bound services: AudioService
 * plays the track, and AudioCacheService holds download state and the saved position for each URI.
 * onStart loads the playlist and track, binds both services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds and unregisters. The playlist, trackIndex,
 * audioService and cacheService fields are shared by every helper. Both service fields are null
 * until their connection arrives and again after onStop, so each use is guarded. Local broadcasts
 * from the audio service, the cache service and the file downloader drive the status line, seek
 * bar, buttons and menus. Each broadcast is applied only when it concerns this page's current URI
 * or track.
 */
package astral.projection.essentials.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import astral.projection.essentials.dubapps.AudioService.PlaybackState;
import astral.projection.essentials.dubapps.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1586718069_a6a31fa8f1_Episode extends AndromoActivity
{
  /**
   * Stays -1 until onCreate resolves it from AdSlotResolver. It is used only to build the label of
   * the "Show Track" analytics event in loadTrack.
   */
  int sourceId = -1;
  /**
   * Playlist index of the episode on screen; -1 means no episode is loaded. It is saved under
   * "Track" across recreation and compared with the audio service's trackIndex to decide whether
   * live playback belongs to this page.
   */
  private int trackIndex = -1;
  private static boolean canDownload;
  private boolean showShare = false;
  /**
   * The STREAM default is replaced from PodcastPreferences in every onStart. playTrack streams an
   * uncached remote item only in STREAM mode; in any other mode it starts a download.
   */
  private PlayMode playMode = PlayMode.STREAM;
  private final Handler handler = new Handler();
  private int tintColor = -536870913;
  /**
   * The toolbar swatch colour, painted behind the music controls and the episode header once
   * onToolbarSwatchReady supplies one.
   */
  private int swatchColor;
  /**
   * When the audio service already holds an equal playlist, this field is switched to the
   * service's instance, so index and state changes made by the service are read here directly.
   */
  private Playlist playlist;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers it only when null, and onStop unregisters it and nulls it, so it is never registered
   * twice.
   */
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloadReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Set in onServiceConnected and cleared on disconnect or in onStop.
   */
  private AudioService audioService;
  /**
   * serviceBinding records a bind request that has not yet connected, so a second onStart does not
   * bind again. onStop unbinds when either flag is set, then clears both.
   */
  private boolean serviceBound, serviceBinding;
  /**
   * Same pairing for the cache service: cacheBindRequested guards against repeated binds, and
   * onStop resets both flags.
   */
  private boolean cacheBound, cacheBindRequested;
  private AudioCacheService cacheService;
  /**
   * Flipped on each run of the blink runnable, so the current-time text alternates between visible
   * and invisible.
   */
  private boolean blinkVisible;

  /**
   * Menu items captured in onCreateOptionsMenu. They stay null until the menu exists, and the
   * update helpers skip null items.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem, cancelDownloadItem, deleteItem;
  /**
   * These views are looked up lazily on first use. onStop nulls statusView and seekBar, so the
   * next use looks them up again.
   */
  private TextView totalTimeView, currentTimeView, statusView;
  private SeekBar seekBar;
  private ImageButton playButton, pauseButton;
  private View buttonsView;
  private ProgressBar downloadProgress;

  /**
   * Shared by all instances; isParentReachable asks it with the "material" argument.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder carries a reference to the service. If it yields null, the method returns
      // before serviceBound is set, so the page behaves as unbound.
      ServiceBinder b = (ServiceBinder)binder;
      audioService = (AudioService)b.serviceReference.get();
      if (audioService == null)
        return;

      serviceBound = true;
      
      // Refreshed before the playlist handover, so the seek bar, time text and buttons reflect
      // whatever the service already holds.
      updateSeekBar();

      if (playlist != null)
      {
        // There are four outcomes. An absent or empty service playlist gets ours, with player type
        // 2. An equal playlist (isSameAs) is adopted. A different playlist that is Preparing,
        // Playing or Paused is left alone, so other playback is not replaced. Otherwise, for
        // example when Stopped, ours is installed.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        else
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // Adopting the service's object means later reads of the current index and state match
            // the service.
            playlist = servicePlaylist;
          }
          else if (servicePlaylist.state == PlaybackState.Preparing || servicePlaylist.state == PlaybackState.Playing || servicePlaylist.state == PlaybackState.Paused)
          {
          }
          else
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }
        
        // Rebuilds the menu so onPrepareOptionsMenu recomputes the goto and download entries for
        // the new binding.
        supportInvalidateOptionsMenu();

        // When the service is paused on this page's track and its current item matches, stopBlink
        // starts the blink controller, so the paused time flashes.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
        {
          AudioItem item = playlist.getCurrentItem();
          if (item != null)
          {
            if (item.matches(audioService.getCurrentItem()))
              stopBlink();
          }
        }
      }
      else
      {
        // With no playlist yet, the service's playlist is taken only if it is non-empty and the
        // player type is 2. This class's name must also equal or contain the activityClassName
        // stored with it. That playlist's current track is then shown.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
          if (servicePlaylist.size() > 0)
          {
            int playerType = audioService.getPlayerType();
            if (playerType == 2 && (getClass().getName().equals(servicePlaylist.activityClassName) || getClass().getName().contains(servicePlaylist.activityClassName)))
            {
              playlist = servicePlaylist;
              loadTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // Unlike the audio connection, cacheBound is set even when the reference is null, so onStop
      // still unbinds.
      ServiceBinder b = (ServiceBinder)binder;
      cacheService = (AudioCacheService)b.serviceReference.get();

      cacheBound = true;

      if (cacheService != null)
      {
        // Selects "audio_cache.dat" and then merges this podcast's own file into it. onStart
        // repeats the same pair when already bound, and the LOADED broadcast is checked for either
        // name.
        cacheService.selectFile("audio_cache.dat");
        cacheService.loadAndMerge("Podcast_1586718069_a6a31fa8f1_cache.dat");

        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
          {
            updateCacheStatus(item.uri);

            // When the audio service is already on this track, updateSeekBar supplies the live
            // position. The saved position is therefore restored only otherwise, so a stale saved
            // value does not overwrite the live one.
            boolean restoredProgress = false;
            if (audioService != null)
            {
              boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
              if (isCurrent)
                restoredProgress = true;
            }

            if (!restoredProgress)
            {
              restoreProgress(item.uri);
            }
          }
          
          // Called only once a playlist exists, so the download, cancel and delete entries are
          // computed against a real item.
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheService = null;
    }
  };
  
  
  /**
   * Returns the cache service's status for the URI unless the service is unbound or reports NONE;
   * in those cases the playback-derived fallback is used. For example, a stream whose cache entry
   * reads DOWNLOADING shows DOWNLOADING rather than PLAYING.
   */
  private CacheState resolveState(String uri, CacheState statusIfThere)
  {
    // Check if this is already known to cache service
    CacheState status = CacheState.NONE;
    if (cacheService != null)
    {
      status = cacheService.getStatus(uri);
    }
    if (status != CacheState.NONE)
      return status;
    return statusIfThere;
  }

  /**
   * One instance of each listener is reused, so updateControls can switch the buttons container's
   * click target between them.
   */
  private Podcast_1586718069_a6a31fa8f1_Episode.PlayClickListener playListener = new Podcast_1586718069_a6a31fa8f1_Episode.PlayClickListener();
  private Podcast_1586718069_a6a31fa8f1_Episode.PauseClickListener pauseListener = new Podcast_1586718069_a6a31fa8f1_Episode.PauseClickListener();

  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      // Plays in the mode last read from preferences, not always STREAM.
      playTrack(playMode);

      // Analytics
      getActivityTitleForAnalytics();
      // Logged after playTrack returns, whether or not playback or a download actually started.
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586718069_a6a31fa8f1");
    }
  }

  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      pausePlayback();
    }
  }

  @Override
  protected void onToolbarSwatchReady(int actionBarItemColor, int actionBarSwatchTextColor)
  {
    // -1 means no swatch was found: the backgrounds keep their layout colour, but the text tint
    // below is still applied.
    if (actionBarItemColor != -1)
    {
      swatchColor = actionBarItemColor;

      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(swatchColor);

      LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
      if (episodeHeader != null)
        episodeHeader.setBackgroundColor(swatchColor);
    }

    applyTint(actionBarSwatchTextColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Resolves the tint colour, tints the play and pause icons with SRC_IN (the icon shape is kept,
   * its colours replaced) and sets the same colour on five text views. Any view may be absent from
   * the layout.
   */
  private void applyTint(int textColor)
  {
    // -1 means the caller has no colour, so the primary text colour of the toolbar theme is used.
    // When that theme attribute resolves to 0, the previous tintColor is kept.
    if (textColor == -1)
    {
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        textColor = ThemeUtils.primaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        tintColor = textColor;
      }
    }
    else
    {
      tintColor = textColor;
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null)
      playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    TextView time = (TextView)findViewById(R.id.time_current);
    if (time != null)
      time.setTextColor(tintColor);

    TextView status = (TextView)findViewById(R.id.status_text);
    if (status != null)
      status.setTextColor(tintColor);

    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(tintColor);

    TextView track = (TextView)findViewById(R.id.track_text);
    if (track != null)
      track.setTextColor(tintColor);

    TextView date = (TextView)findViewById(R.id.date_text);
    if (date != null)
      date.setTextColor(tintColor);
  }

  private void startAndBind(Intent intent)
  {
    // Started before binding so the service is not tied to this binding, which onStop removes.
    startService(intent);

    // A fresh bind is made only when unbound. When already bound onServiceConnected will not fire
    // again, so the seek bar is refreshed here instead.
    if (!serviceBound)
    {
      serviceBinding = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      updateSeekBar();
    }
  }

  /**
   * BlinkController runs this runnable; each run toggles the current-time text, which makes it
   * flash.
   */
  private BlinkController blinkController = new BlinkController(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });

  private SeekBar getSeekBar()
  {
    // Cached in the seekBar field; several callers use the field directly after checking this
    // method's return value.
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    return seekBar;
  }

  private void setTotalTime(String s)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(s);
  }

  private void setCurrentTime(String s)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(s);
  }

  /**
   * Returns the bar and the time text to zero; used when playback stops.
   */
  private void resetProgress()
  {
    if (getSeekBar() != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }
  
  private void setStatusText(String s)
  {
    if (statusView == null)
      statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null)
    {
      statusView.setText(s);
    }
  }

  /**
   * STOPPED and READY blank the status line; every other state shows its display text.
   */
  private void setStatus(CacheState status)
  {
    if (statusView == null)
      statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null)
    {
      if (status == CacheState.STOPPED || status == CacheState.READY)
        statusView.setText("");
      else
        statusView.setText(status.getDisplayText(this));
    }
  }

  /**
   * Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers require a
   * non-empty URI before comparing, so "" never matches.
   */
  private String getCurrentUri()
  {
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
        return item.uri;
    }
    return "";
  }

  /**
   * Adds an entry only when its id is absent, so repeated menu creation does not duplicate it.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleId)
  {
    MenuItem item = menu.findItem(id);
    if (item == null)
      menu.add(0, id, 0, titleId);
  }
  
  private CacheState getCacheState(String uri)
  {
    if (cacheService != null)
    {
      return cacheService.getStatus(uri);
    }
    return CacheState.NONE;
  }

  /**
   * True only when the service is bound, this playlist is the service's, and the service's
   * trackIndex equals this page's track.
   */
  private boolean isCurrentlyPlaying()
  {
    if (audioService != null && playlist != null)
    {
      boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
      return currentPlaylist && audioService.trackIndex == trackIndex;
    }
    else
    {
      return false;
    }
  }

  /**
   * Like isCurrentlyPlaying but ignores the track, so it gates actions on the service as a whole,
   * such as stop and rewind.
   */
  private boolean isPlaylistActive()
  {
    if (audioService != null && playlist != null)
    {
      boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
      return currentPlaylist;
    }
    else
    {
      return false;
    }
  }
  
  private boolean isCurrentFile(String uri)
  {
    // A null or empty URI never counts as current.
    if (uri != null && uri.length() > 0)
    {
      String currentUri = getCurrentUri();
      if (uri.equals(currentUri))
        return true;
    }
    return false;
  }
  
  /**
   * Compares the playlist's own current index, not the service's trackIndex.
   */
  private boolean isCurrentTrack()
  {
    if (playlist != null)
    {
      int currentIndex = playlist.getCurrentIndex();
      if (currentIndex == trackIndex)
        return true;
    }
    return false;
  }

  /**
   * An item is downloadable when the cache is bound and its status is none of QUEUED, DOWNLOADING,
   * DOWNLOADED or PLAYING. CANCELLED or ERROR, for example, allow a new download; an unbound cache
   * always gives false.
   */
  private boolean isDownloadable(String uri)
  {
    if (cacheService == null)
      return false;
    CacheState status = cacheService.getStatus(uri);
    return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
  }

  private boolean isDownloading(String uri)
  {
    if (cacheService == null)
      return false;
    CacheState status = cacheService.getStatus(uri);
    return status == CacheState.DOWNLOADING;
  }

  /**
   * Unlike isDownloading, a queued item also counts.
   */
  private boolean isQueuedOrDownloading(String uri)
  {
    if (cacheService == null)
      return false;
    CacheState status = cacheService.getStatus(uri);
    return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
  }

  private void updateCacheStatus(String uri)
  {
    if (cacheService != null)
    {
      CacheState status = cacheService.getStatus(uri);
      setStatus(status);
    }
  }

  /**
   * Maps the service's playback state onto the buttons, blinking and status line, as the
   * STATE_CHANGED receiver does. Preparing and any other state return early, so the setStatus call
   * at the end does not overwrite the buffering text.
   */
  private void refreshState()
  {
    if (audioService != null)
    {
      // Here the buttons follow the service's isPlaying without checking which track it is on.
      updateControls(audioService.isPlaying());

      CacheState status;
      PlaybackState state = audioService.getState();
      if (state == PlaybackState.Playing)
      {
        updateSeekBar();
        startBlink();
        status = resolveState(getCurrentUri(), CacheState.PLAYING);
      }
      else if (state == PlaybackState.Paused)
      {
        stopBlink();
        status = CacheState.PAUSED;
      }
      else if (state == PlaybackState.Stopped)
      {
        resetProgress();
        startBlink();
        status = resolveState(getCurrentUri(), CacheState.STOPPED);
      }
      else if (state == PlaybackState.Preparing)
      {
        startBlink();

        if (playlist != null)
        {
          AudioItem btItem = playlist.getItem(trackIndex);
          if (btItem != null && btItem.isRemote())
          {
            // "Buffering" is shown only for a remote item with no cached copy, or when the cache
            // is unbound.
            if (cacheService == null || !cacheService.isAvailable(btItem.uri))
            {
              setStatusText(getString(R.string.buffering));
            }
          }
        }

        return;
      }
      else
      {
        return;
      }
      setStatus(status);
    }
  }

  /**
   * Stops the blink controller and forces the time visible, so it ends shown whatever phase the
   * blink was in. It needs currentTimeView to have been looked up already.
   */
  private void startBlink()
  {
    if (blinkController != null && currentTimeView != null)
    {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts the blink controller; called when playback is paused.
   */
  private void stopBlink()
  {
    if (blinkController != null)
    {
      blinkController.start();
    }
  }

  /**
   * Self-rescheduling poll. Each run copies the service position in milliseconds to the bar and
   * time when this page's track is current, then reposts itself 1000 ms later while playing. When
   * paused it updates once without reposting; after onStop nulls seekBar the chain ends.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (seekBar != null && audioService != null)
      {
        if (audioService.isPlaying() || audioService.isPaused())
        {
          boolean isPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
          boolean isCurrent = false;
          if (isPlaylist)
            isCurrent = audioService.trackIndex == trackIndex;
          if (isCurrent)
          {
            int currentPosition = audioService.getPosition();
            String s = "0:00";
            // Positions of 0 or less show "0:00" and an empty bar.
            if (currentPosition > 0)
            {
              seekBar.setProgress(currentPosition);
              s = FormatUtils.formatMillis(currentPosition);
              setCurrentTime(s);
            } else
            {
              seekBar.setProgress(0);
              setCurrentTime(s);
            }
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private void updateSeekBar()
  {
    // Always looks the view up again instead of using the cached field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null)
      {
        boolean isPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        boolean isCurrent = false;
        if (isPlaylist)
          isCurrent = audioService.trackIndex == trackIndex;
        // There are two sources. A prepared service on this track supplies the duration as max and
        // the live position. Otherwise the progress saved in the cache for this item's URI is
        // used, or 0 when the cache is unbound.
        if (audioService.isPrepared() && isCurrent)
        {

          // Max and progress are both in milliseconds, so progress is a playback position
          // directly. For example, duration 180000 and position 45000 put the thumb a quarter of
          // the way along.
          seekBar.setMax(audioService.getDuration());

          int currentPosition = audioService.getPosition();
          String s = "0:00";
          if (currentPosition > 0)
          {
            seekBar.setProgress(currentPosition);
            s = FormatUtils.formatMillis(currentPosition);
          } else
          {
            seekBar.setProgress(0);
          }
          setCurrentTime(s);

          int totalDuration = audioService.getDuration();
          s = "0:00";
          if (totalDuration > 0)
          {
            s = FormatUtils.formatMillis(totalDuration);
          }
          setTotalTime(s);

          // Starts the polling chain only while the service is playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          AudioItem item = null;
          if (playlist != null)
            item = playlist.getItem(trackIndex);
          if (cacheService != null && item != null)
          {
            int currentPosition = cacheService.getProgress(item.uri);
            String s = "0:00";
            if (currentPosition > 0)
            {
              seekBar.setProgress(currentPosition);
              s = FormatUtils.formatMillis(currentPosition);
            } else
            {
              seekBar.setProgress(0);
            }
            setCurrentTime(s);
          }
          else
          {
            seekBar.setProgress(0);
          }
        }

        // The listener is replaced on every call; only drags made by the user act on playback.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              boolean isPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
              boolean isCurrent = false;
              if (isPlaylist)
                isCurrent = audioService.trackIndex == trackIndex;
              if (isCurrent)
              {
                // Seeks the service only when it is playing this track; otherwise the drag just
                // chooses a start position.
                audioService.seekTo(progress);
              }

              String s = FormatUtils.formatMillis(progress);
              setCurrentTime(s);

              if (cacheService != null)
              {
                String uri = getCurrentUri(); 
                // Saved per URI, so getSeekPosition and restoreProgress pick it up. Dragging to
                // 60000 before pressing play, for example, starts playback at 1:00.
                cacheService.setProgress(uri, progress);
              }
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        
        // The pause button appears only when the service is playing this page's track.
        updateControls(audioService.isPlaying() && isCurrent);
      }
    }
  }

  private void playTrack(PlayMode playMode)
  {
    // Does nothing unless trackIndex is valid. Every path that plays sends PLAY with TRACK_INDEX,
    // PLAYER_TYPE 2 and SEEK_TO, the seek bar position in milliseconds, and saves that position in
    // the cache.
    if (playlist != null && playlist.isValidIndex(trackIndex))
    {
      if (audioService != null)
      {
        // The playlist is handed over before the PLAY intent is sent, so TRACK_INDEX is an index
        // into this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }

      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        // Bundled resources and local files play directly without the cache.
        if (item.isResource() || item.isLocalFile())
        {
          Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekPosition();
          intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekPosition);
          
          if (cacheService != null)
            cacheService.setProgress(item.uri, seekPosition);
          
          setStatus(CacheState.PLAYING);
          
          startAndBind(intent);
        }
        else if (item.isLocalFile())
        {
        }
        else if (item.isRemote())
        {
          if (cacheService != null)
          {
            // With a cached copy the item plays whatever the mode. The status is PLAYING unless
            // the service is already on the same file and streaming it.
            if (cacheService.isAvailable(item.uri))
            {
              Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
              int seekPosition = getSeekPosition();
              intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekPosition);
              
              cacheService.setProgress(item.uri, seekPosition);
              
              CacheState status = CacheState.PLAYING;
              if (audioService != null)
              {
                boolean areFilesSame = isCurrentFile(audioService.getCurrentItem().uri);
                if (areFilesSame)
                {
                  if (audioService.isStreaming())
                  {
                    status = CacheState.STREAMING;
                  }
                }
              }
              setStatus(status);
              
              startAndBind(intent);
            }
            else if (playMode == PlayMode.STREAM)
            {
              Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
              int seekPosition = getSeekPosition();
              intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekPosition);
              
              cacheService.setProgress(item.uri, seekPosition);
              
              CacheState status = CacheState.STREAMING;
              if (audioService != null)
              {
                boolean areFilesSame = isCurrentFile(audioService.getCurrentItem().uri);
                if (areFilesSame)
                {
                  if (audioService.isPlayingCached())
                  {
                    status = CacheState.PLAYING;
                  }
                }
              }
              setStatus(status);
              
              startAndBind(intent);
            }
            else if (isDownloadable(item.uri))
            {
              String uri = item.uri;
              if (uri != null && uri.length() > 0)
              {
                if (StorageUtils.isStorageAvailable())
                {
                  cacheService.setProgress(item.uri, getSeekPosition());
                  // Each request gets a fresh code from RequestCodes.next() for its pending
                  // intent.
                  if (!cacheService.startDownload(uri, false, true, Podcast_1586718069_a6a31fa8f1.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
                  {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                }
                else
                {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          else
          {
            // A remote item cannot be handled without the cache service, so the user is told
            // instead.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }
  
  private void pausePlayback()
  {
    // Acts only when the service is on this playlist and track.
    if (audioService != null && playlist != null)
    {
      boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
      boolean isCurrent = false;
      if (isPlaylist)
        isCurrent = audioService.trackIndex == trackIndex;
      if (isCurrent)
      {
        CacheState status = CacheState.PAUSED;
        String uri = getCurrentUri();
        if (cacheService != null)
        {
          // The cache is marked PAUSED before the PAUSE command is sent, so it shows the pause
          // even before the service's broadcast arrives.
          cacheService.setStatus(uri, status);
        }

        Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

        startService(intent);
      }
    }
  }
  
  /**
   * Returns the seek bar's progress in milliseconds, or 0 when there is no bar.
   */
  private int getSeekPosition()
  {
    int seekTo = 0;
    SeekBar seekBar = getSeekBar();
    if (seekBar != null)
      seekTo = seekBar.getProgress();
    return seekTo;
  }

  /**
   * The goto entry is visible only when the service is bound, a track is loaded, this playlist is
   * active and its current index differs from this page's track. The menu is invalidated only when
   * visibility changes.
   */
  private void updateGotoMenu()
  {
    if (gotoCurrentItem != null)
    {
      boolean wasVisible = gotoCurrentItem.isVisible();
      boolean show = true;
      if (audioService == null || trackIndex == -1 || !isPlaylistActive())
        show = false;
      if (show && isCurrentTrack())
        show = false;
      if (wasVisible != show)
      {
        gotoCurrentItem.setVisible(show);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Shows exactly one of play or pause and points the buttons container at the matching listener,
   * so a tap anywhere on it toggles playback.
   */
  private void updateControls(boolean isPlaying)
  {
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (buttonsView == null)
      buttonsView = (View)findViewById(R.id.buttons);

    if (buttonsView != null)
      buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);

    if (playButton != null)
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    if (pauseButton != null)
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
  }

  private void hideDownloadProgress()
  {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

    if (downloadProgress != null)
      downloadProgress.setVisibility(View.GONE);
  }

  /**
   * Download and cancel entries apply only to a remote item not yet available in the cache, and
   * delete only to an item that is. Each visibility is changed, and the menu invalidated, only
   * when it differs from the current one. Without a cache service or playlist, all three are
   * hidden.
   */
  private void updateMenuItems()
  {
    boolean needResync = false;
    if (cacheService != null && playlist != null)
    {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      // True for a remote item that has no cached copy yet.
      boolean showDownload = item != null && item.isRemote() && !cacheService.isAvailable(uri) ? true : false;

      if (downloadItem != null)
      {
        boolean wasVisible = downloadItem.isVisible();
        boolean visible = showDownload && isDownloadable(uri);
        if (wasVisible != visible)
        {
          downloadItem.setVisible(visible);
          needResync = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean wasVisible = cancelDownloadItem.isVisible();
        // Here cancel requires an active download; onPrepareOptionsMenu also shows it for a queued
        // one.
        boolean visible = showDownload && isDownloading(uri);
        if (wasVisible != visible)
        {
          cancelDownloadItem.setVisible(visible);
          needResync = true;
        }
      }
      if (deleteItem != null)
      {
        boolean wasVisible = deleteItem.isVisible();
        // Delete follows cache availability alone, whether or not the item is remote.
        boolean visible = cacheService.isAvailable(getCurrentUri());
        if (wasVisible != visible)
        {
          deleteItem.setVisible(visible);
          needResync = true;
        }
      }
    }
    else
    {
      if (downloadItem != null)
      {
        if (downloadItem.isVisible())
        {
          downloadItem.setVisible(false);
          needResync = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        if (cancelDownloadItem.isVisible())
        {
          cancelDownloadItem.setVisible(false);
          needResync = true;
        }
      }
      if (deleteItem != null)
      {
        if (deleteItem.isVisible())
        {
          deleteItem.setVisible(false);
          needResync = true;
        }
      }
    }

    if (needResync)
      supportInvalidateOptionsMenu();
  }

  /**
   * Only a positive saved position is applied, so 0 or a missing entry leaves the bar as it is.
   */
  private void restoreProgress(String uri)
  {
    if (cacheService != null)
    {
      int progress = cacheService.getProgress(uri);
      if (progress > 0)
      {
        if (getSeekBar() != null)
        {
          seekBar.setProgress(progress);
          String s = FormatUtils.formatMillis(progress);
          setCurrentTime(s);
        }
      }
    }
  }

  private void loadTrack(int index)
  {
    // trackIndex changes only when an item exists at the index, so -1 or an out-of-range index
    // leaves the page as it was.
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        trackIndex = index;
        String title = item.title;
        String desc = item.description;
        String dt = "";
        // A parsed date becomes relative text against now, at minute resolution with abbreviated
        // units. An unparseable date is shown raw, and a missing date hides the date view.
        if (item.date != null && item.date.length() > 0)
        {
          Date d = DateParser.parse(item.date);
          Date today = new Date();
          if (d != null)
          {
            CharSequence seq = DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
            dt = seq.toString();
          }
          else
          {
            dt = item.date;
          }
        }

        TextView titleView = (TextView)findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText(title);

        TextView trackView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
          // The counter is one-based: trackIndex 0 in a 12-item playlist gives the arguments 1 and
          // 12.
          String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (trackView != null)
          {
            trackView.setText(s);
            trackView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (trackView != null)
            trackView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (dt != null && dt.length() > 0)
        {
          if (dateView != null)
          {
            dateView.setText(dt);
            dateView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (dateView != null)
            dateView.setVisibility(View.GONE);
        }

        TextView descView = (TextView)findViewById(R.id.description_text);
        // Null descriptions show the no_description string instead.
        if (descView != null)
          descView.setText((desc == null ? getString(R.string.no_description) : desc));
        
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLinebar = (View)findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        // s is empty here, so the artist heading, line and text are always hidden.
        String s = "";
        if (s.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLinebar != null)
            artistLinebar.setVisibility(View.VISIBLE);
          if (artistView != null)
          {
            artistView.setText(s);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLinebar != null)
            artistLinebar.setVisibility(View.GONE);
          if (artistView != null)
            artistView.setVisibility(View.GONE);
        }

        updateCacheStatus(item.uri);
        // The download bar stays visible only while the cache reports this item as DOWNLOADING.
        if (getCacheState(item.uri) != CacheState.DOWNLOADING)
          hideDownloadProgress();
        restoreProgress(item.uri);

        // Duration is in seconds, so it is multiplied by 1000 to match the millisecond bar: 95
        // gives a max of 95000.
        if (item.duration > 0)
        {
          String dur = FormatUtils.formatSeconds(item.duration);
          setTotalTime(dur);
          if (getSeekBar() != null)
            seekBar.setMax(item.duration * 1000);
        }
        
        // The menus and live state are refreshed last. refreshState replaces the cache status with
        // playback state when the service is bound.
        updateGotoMenu();
        updateMenuItems();
        refreshState();

        // Analytics
        getActivityTitleForAnalytics();
        // The event label includes the name AdSlotResolver gives for sourceId, and the action
        // carries the track title.
        Analytics.trackEvent("Podcast (" + AdSlotResolver.getName(this, sourceId) + ")", "Show Track", title);
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast_1586718069_a6a31fa8f1_activity_title);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1586718069_a6a31fa8f1_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      // Inflates the episode controls into the stub. NO_ID leaves the inflated root with its own
      // layout id.
      stub.setLayoutResource(R.layout.episode_controls);

      stub.setInflatedId(View.NO_ID);

      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }

    // Configure the play/pause handlers
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      // Play, pause and the container are all registered for the context menu, so a long press
      // opens the episode's play and download menu.
      playButton.setOnClickListener(playListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null)
      buttonsView = (View)findViewById(R.id.buttons);
    if (buttonsView != null)
    {
      registerForContextMenu(buttonsView);
    }
    
    // Resolved only once; a value other than -1 is kept.
    if (sourceId == -1)
    {
      sourceId = AdSlotResolver.getIndex(this, "astral.projection.essentials.dubapps.Podcast_1586718069_a6a31fa8f1");
    }

    if (savedInstanceState != null)
    {
      // Restores the saved track. For a restored track onStart loads it, because it loads
      // trackIndex whenever it is not -1.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1)
      {
        loadTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1)
    {
      Intent i = getIntent();
      if (i != null)
      {
        // The TRACK_INDEX extra selects the episode, with the playlist taken from the playlist
        // manager.
        int index = i.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast_1586718069_a6a31fa8f1_PlaylistManager.getCurrentPlaylist();
        loadTrack(index);
      }
    }

    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // While this activity is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // -1 asks applyTint for the toolbar theme colour until a swatch arrives.
    applyTint(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // Kept so updateGotoMenu and updateMenuItems can change visibility later without a menu
    // reference.
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    
    // With showShare set, share is pinned to the toolbar with an icon; otherwise it is removed
    // from the menu.
    if (showShare)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoCurrentItem != null)
    {
      boolean enabled = false;
      if (playlist != null && audioService != null)
      {
        boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        // For example, the service playing index 3 of this playlist while the page shows 5 makes
        // it visible; when the page also shows 3, or the index is -1, it is hidden.
        enabled = (isPlaylist) && (currentIndex != -1) && (currentIndex != trackIndex);
      }
      gotoCurrentItem.setVisible(enabled);
    }
    // Unlike updateMenuItems, these entries also require canDownload.
    if (canDownload && cacheService != null && playlist != null)
    {
      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean showDownload = item != null && item.isRemote() && !cacheService.isAvailable(uri) ? true : false;

      if (downloadItem != null)
      {
        boolean visible = showDownload && isDownloadable(uri);
        downloadItem.setVisible(visible);
      }
      if (cancelDownloadItem != null)
      {
        boolean visible = showDownload && isQueuedOrDownloading(uri);
        cancelDownloadItem.setVisible(visible);
      }
      if (deleteItem != null)
      {
        boolean visible = cacheService.isAvailable(getCurrentUri());
        deleteItem.setVisible(visible);
      }
    }
    else
    {
      if (downloadItem != null)
      {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null)
      {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only share and preferences break out to startActivity at the end; every other case returns
    // first.
    Intent intent = null;

    switch (item.getItemId())
    {
      case R.id.stop:
      {
        // Stop is sent only when the service is playing this playlist.
        if (isPlaylistActive())
        {
          intent = new Intent("astral.projection.essentials.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }
      case R.id.download:
      {
        // When bound the service is called directly. Otherwise it is started with a DOWNLOAD
        // command carrying the current URI and AUTOPLAY false.
        if (cacheService != null)
        {
          cacheService.download(getCurrentUri(), false);
        }
        else
        {
          intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentUri());
          intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }
      case R.id.cancel_download:
      {
        if (cacheService != null)
        {
          cacheService.cancelDownload(getCurrentUri());
        }
        return true;
      }
      case R.id.delete:
      {
        if (cacheService != null)
        {
          cacheService.deleteCachedFile(getCurrentUri());
        }
        else
        {
          intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
      }
      case R.id.rewind:
      {
        // isPlaylistActive guarantees audioService is non-null. The saved progress is cleared for
        // the playlist's current item, and the bar resets only if the service is on this page's
        // track.
        if (isPlaylistActive())
        {
          audioService.seekTo(0);

          if (cacheService != null && playlist != null)
          {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null)
              cacheService.setProgress(audioItem.uri, 0);
          }

          SeekBar seek = getSeekBar();
          if (seek != null)
          {
            if (isCurrentlyPlaying())
            {
              seekBar.setProgress(0);

              String s = "0:00";
              setCurrentTime(s);
            }
          }
        }
        return true;
      }
      case R.id.goto_current_track:
      {
        // Jumps to the playlist's current track, or shows a toast when there is none or no
        // playlist.
        if (playlist != null)
        {
          int currentTrackIndex = playlist.getCurrentIndex();
          if (currentTrackIndex != -1)
          {
            loadTrack(currentTrackIndex);
            return true;
          }
          else
          {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      }
      case R.id.share:
      {
        String text = "";
        String title = getTitle().toString();
        
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            String trackTitle = audioItem.title;
            String trackAlbum = audioItem.album;
            String trackArtist = audioItem.artist;
            String trackDate = audioItem.date;
            boolean haveAlbum = false;
            if (trackAlbum != null && trackAlbum.length() > 0)
              haveAlbum = true;
            boolean haveArtist = false;
            if (trackArtist != null && trackArtist.length() > 0)
              haveArtist = true;
            boolean haveDate = false;
            if (trackDate != null && trackDate.length() > 0)
              haveDate = true;
            // Album, artist and a parsed date go in parentheses after the title, then the URI
            // follows. For example, title "Ep 7", album "Show", artist "Host" and no date give "Ep
            // 7 (Show, Host) " followed by the URI.
            if (haveAlbum || haveArtist || haveDate)
            {
              String s = trackTitle + " (";
              if (haveAlbum)
              {
                s += trackAlbum;
                if (haveArtist)
                  s += ", " + trackArtist;
                if (haveDate)
                {
                  // A date is appended only when DateParser can parse it.
                  Date d = DateParser.parse(trackDate);
                  if (d != null)
                  {
                    s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (haveArtist)
              {
                s += trackArtist;
                if (haveDate)
                {
                  Date d = DateParser.parse(trackDate);
                  if (d != null)
                  {
                    s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (haveDate)
              {
                Date d = DateParser.parse(trackDate);
                if (d != null)
                {
                  s += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              s += ")";
              trackTitle = s;
            }
            String trackUrl = audioItem.uri;
            
            String s = trackTitle + " ";
            s += trackUrl;
            text = s;
          }
          title = text;
        }
        
        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The composed text fills the listening_to format string as the plain-text share body.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        break;
      }
      case R.id.preferences:
      {
        intent = new Intent(this, PodcastPreferences.class);
        break;
      }
      default:
      {
        return super.onOptionsItemSelected(item);
      }
    }

    startActivity(intent);
    return true;
  }

  @Override
  public void onBackPressed()
  {
    // finish is called before the default back handling.
    finish();
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Stored under "Track", the key onCreate reads back.
    outState.putInt("Track", trackIndex);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // The playlist comes from the playlist manager only when none is held. A restored or previous
    // trackIndex wins over the intent's TRACK_INDEX.
    if (playlist == null)
      playlist = Podcast_1586718069_a6a31fa8f1_PlaylistManager.getCurrentPlaylist();
    if (playlist != null)
    {
      if (trackIndex != -1)
      {
        loadTrack(trackIndex);
      } else
      {
        Intent i = getIntent();
        if (i != null)
        {
          int index = i.getIntExtra("TRACK_INDEX", -1);
          if (index != -1)
          {
            loadTrack(index);
          }
        }
      }
    }

    // Re-read on every start, so a change made in the preferences screen applies on return.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Only binds, with the START action; startService for this service is called by startAndBind
    // and by the pause and stop actions.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;

      Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested)
    {
      // The cache service is both started and bound, with BIND_IMPORTANT.
      cacheBindRequested = true;

      Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else
    {
      // Already bound, so onServiceConnected will not run again; the cache files are selected and
      // merged here instead.
      if (cacheBound)
      {
        if (cacheService != null)
        {
          cacheService.selectFile("audio_cache.dat");
          cacheService.loadAndMerge("Podcast_1586718069_a6a31fa8f1_cache.dat");
        }
      }
    }

    if (audioReceiver == null)
    {
      // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
      // reach these receivers.
      IntentFilter intentFilter = new IntentFilter("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
      intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
      intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
      intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
    }
    if (downloadReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null)
        localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
    }
    if (cacheReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
      intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
      intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
      intentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null)
        localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
    }

    // If the services have not connected yet only the view lookup happens; onServiceConnected
    // calls this again.
    updateSeekBar();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Runs before cacheService is nulled, so the bound instance is still available to the save
    // request.
    AudioCacheService.requestSave(this, cacheService);

    // Unbinds when bound or pending and resets the flags, so the next onStart binds afresh.
    if (serviceBound || serviceBinding)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
      audioService = null;
    }
    if (cacheBound || cacheBindRequested)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }
    if (audioReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloadReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
    if (cacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    
    // Nulling these forces fresh lookups and makes progressUpdater stop rescheduling.
    statusView = null;
    seekBar = null;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null)
      return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Entries are added only when the cache is bound and a playlist exists; ids 11 to 19 are
    // handled in onContextItemSelected.
    if (cacheService != null && playlist != null)
    {
      AudioItem item = playlist.getItem(trackIndex);
      boolean showDownload = item != null && item.isRemote() && !cacheService.isAvailable(getCurrentUri()) ? true : false;
      if (showDownload)
      {
        if (canDownload && isDownloadable(getCurrentUri()))
        {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentUri()))
        {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        CacheState status = getCacheState(getCurrentUri());
        // Stream is offered while the cache reports none of STREAMING, DOWNLOADING, DOWNLOADED,
        // PLAYING or PAUSED, so QUEUED or CANCELLED still offer it.
        boolean haveStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
        if (haveStream)
        {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        if (isCurrentlyPlaying() && audioService.isPlaying())
        {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
        {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      } else
      {
        // For a cached or local item, Play appears unless this track is playing, and Pause and
        // Stop follow the same rules as the remote branch.
        if (audioService != null)
        {
          if (!isCurrentlyPlaying() || !audioService.isPlaying())
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          if (isCurrentlyPlaying() && audioService.isPlaying())
          {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
          {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
        else
        {
          // With no service, isCurrentlyPlaying is false, so the condition short-circuits before
          // audioService is touched and Play is always added.
          if (!isCurrentlyPlaying() || !audioService.isPlaying())
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
      }

      if (seekBar != null)
      {
        int currentPosition = seekBar.getProgress();
        // Rewind is offered only when the bar is past 0.
        if (currentPosition > 0)
        {
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
      }

      if (cacheService.isAvailable(getCurrentUri()))
      {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent intent = null;

    // Cases that break (11 with an item, 14 and 15) reach the analytics event after the switch;
    // the cases that return skip it.
    switch (item.getItemId())
    {
      case 11:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            int requestCode = RequestCodes.next();
            // The pending intent plays this track once the download finishes; it travels as
            // AUTOPLAY_INTENT when the service is reached by a start command.
            PendingIntent pi = Podcast_1586718069_a6a31fa8f1.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
            if (cacheService != null)
            {
              cacheService.startDownload(getCurrentUri(), false, true, pi);
            }
            else
            {
              intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentUri());
              intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
              intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT", pi);
  
              startService(intent);
            }
            break;
          }
        }
        return true;
      }
      case 12:
      {
        if (cacheService != null)
        {
          cacheService.download(getCurrentUri(), false);
        }
        else
        {
          intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentUri());
          intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }
      case 13:
      {
        if (cacheService != null)
        {
          cacheService.cancelDownload(getCurrentUri());
        }
        return true;
      }
      case 14:
      {
        playTrack(PlayMode.STREAM);
        break;
      }
      case 15:
      {
        playTrack(playMode);
        break;
      }
      case 16:
      {
        // Pause applies only when the service is on this page's track.
        if (isCurrentlyPlaying())
        {
          pausePlayback();
        }
        return true;
      }
      case 17:
      {
        if (isPlaylistActive())
        {
          intent = new Intent("astral.projection.essentials.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }
      case 18:
      {
        if (isPlaylistActive())
        {
          audioService.seekTo(0);

          if (cacheService != null && playlist != null)
          {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null)
              cacheService.setProgress(audioItem.uri, 0);
          }

          SeekBar seek = getSeekBar();
          if (seek != null)
          {
            if (isCurrentlyPlaying())
            {
              seekBar.setProgress(0);

              String s = "0:00";
              setCurrentTime(s);
            }
          }
        }
        return true;
      }
      case 19:
      {
        if (cacheService != null)
        {
          cacheService.deleteCachedFile(getCurrentUri());
        }
        else
        {
          intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
      }
      default:
      {
        return super.onContextItemSelected(item);
      }
    }

    // Analytics
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586718069_a6a31fa8f1");

    return true;
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      // The new intent replaces the old one, so a later onStart reads its TRACK_INDEX.
      setIntent(intent);

      // The current playlist from the manager replaces ours only when there is one; the track is
      // loaded only when TRACK_INDEX is present.
      Playlist pl = Podcast_1586718069_a6a31fa8f1_PlaylistManager.getCurrentPlaylist();
      if (pl != null)
        playlist = pl;

      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1)
      {
        loadTrack(index);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // LOADED refreshes the menus when either of the two cache files selected at bind time
      // finishes loading.
      if ("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586718069_a6a31fa8f1_cache.dat")))
        {
          updateMenuItems();
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        // DOWNLOADING only refreshes the menus; the progress text comes from
        // FileDownloaderReceiver.
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            updateMenuItems();
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action))
      {
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            hideDownloadProgress();
            updateMenuItems();
            
            setStatus(CacheState.DOWNLOADED);
            
            // Stores the service's position together with DOWNLOADED. Unless the bound audio
            // service is on this track, the position is -1, and only the status is set.
            if (cacheService != null && playlist != null)
            {
              int progress = -1;
              if (isCurrentlyPlaying())
                progress = audioService.getPosition();
              if (progress != -1)
              {
                cacheService.setProgress(uri, progress, CacheState.DOWNLOADED);
              }
              else
              {
                cacheService.setStatus(uri, CacheState.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        // Like DOWNLOADED, except that the position is taken whenever the audio service is bound,
        // whatever track it is on.
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            hideDownloadProgress();
            updateMenuItems();

            setStatus(CacheState.DOWNLOADED);
            
            if (cacheService != null && playlist != null)
            {
              int progress = -1;
              if (audioService != null)
                progress = audioService.getPosition();
              if (progress != -1)
              {
                cacheService.setProgress(uri, progress, CacheState.DOWNLOADED);
              }
              else
              {
                cacheService.setStatus(uri, CacheState.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED".equals(action))
      {
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            // The "deleted" notice shows for 4500 ms, then is replaced by the live playback state
            // or the cache status.
            setStatusText(context.getString(R.string.status_deleted));
            if (handler != null)
            {
              handler.postDelayed(new Runnable()
              {
                public void run()
                {
                  if (audioService != null)
                  {
                    if (audioService.isPlaying())
                    {
                      setStatus(CacheState.PLAYING);
                    }
                    else if (audioService.isPaused())
                    {
                      setStatus(CacheState.PAUSED);
                    }
                    else
                    {
                      if (cacheService != null)
                      {
                        CacheState status = cacheService.getStatus(getCurrentUri());
                        setStatus(status);
                      }
                    }
                  }
                  else if (cacheService != null)
                  {
                    CacheState status = cacheService.getStatus(getCurrentUri());
                    setStatus(status);
                  }

                  updateMenuItems();
                }
              }, 4500);
            }

            // The toast is shown at once, while the status restore is still pending.
            Toast.makeText(Podcast_1586718069_a6a31fa8f1_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            setStatus(CacheState.CANCELLED);
            updateMenuItems();
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            String error = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0)
            {
              setStatusText(context.getString(R.string.error_message, error));
            }
            else
            {
              setStatus(CacheState.ERROR);
            }
            updateMenuItems();
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // STATUS_CHANGE names the item in the FILE extra, not FROM_URI.
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILE");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            String status1 = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATUS");
            if (status1 != null)
            {
              // The status string must be the exact name of a CacheState constant; any other name
              // makes valueOf throw IllegalArgumentException.
              CacheState status = CacheState.valueOf(status1);
              setStatus(status);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
        int playerType = intent.getIntExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
        AudioItem audioItem = (AudioItem)intent.getParcelableExtra("astral.projection.essentials.dubapps.extra.CURRENT_ITEM");
        // Applies only when the broadcast comes from player type 2 and carries an item matching
        // the playlist's current item, and the playlist's current index is this page's track;
        // anything else resets the page to idle.
        if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.matches(playlist.getCurrentItem()))
        {
          // A state string that is null or not a PlaybackState name makes valueOf throw.
          PlaybackState playbackState = PlaybackState.valueOf(state);
          
          updateControls(playbackState == PlaybackState.Playing);

          if (playbackState == PlaybackState.Playing)
          {
            updateSeekBar();
            startBlink();
            CacheState status = resolveState(getCurrentUri(), CacheState.PLAYING);
            setStatus(status);
            
            // Rechecks the goto entry once playback starts.
            updateGotoMenu();
          }
          else if (playbackState == PlaybackState.Paused)
          {
            stopBlink();
            CacheState status = CacheState.PAUSED;
            setStatus(status);
          }
          else if (playbackState == PlaybackState.Stopped)
          {
            resetProgress();
            startBlink();
            CacheState status = resolveState(getCurrentUri(), CacheState.STOPPED);
            setStatus(status);
          }
          else if (playbackState == PlaybackState.Preparing)
          {
            startBlink();
            
            if (playlist != null)
            {
              AudioItem btItem = playlist.getItem(trackIndex);
              if (btItem != null && btItem.isRemote())
              {
                if (cacheService == null || !cacheService.isAvailable(btItem.uri))
                {
                  setStatusText(getString(R.string.buffering));
                }
              }
            }
          }
        }
        else
        {
          // Another player or track changed state, so this page shows the stopped look.
          resetProgress();
          updateControls(false);
          startBlink();
        }
      }
      else if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action))
      {
        String filePath = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILE");
        boolean isCurrent = isCurrentFile(filePath);
        if (isCurrent)
        {
          // The position is in milliseconds; a missing extra gives 0.
          int seekPosition = intent.getIntExtra("astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(seekPosition);
            String s = FormatUtils.formatMillis(seekPosition);
            setCurrentTime(s);
          }
          if (cacheService != null)
          {
            // Saved under the broadcast's path, which equals the current URI here, so reopening
            // the episode restores it.
            cacheService.setProgress(filePath, seekPosition);
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action))
      {
        int newTrackIndex = intent.getIntExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", -1);
        // Follows the service only when it plays this playlist with player type 2;
        // isPlaylistActive guarantees audioService is non-null.
        if (newTrackIndex != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2)
        {
          loadTrack(newTrackIndex);
        }
      }
      else if ("astral.projection.essentials.dubapps.broadcast.ERROR".equals(action))
      {
        // Errors are shown only while the audio service is bound.
        if (audioService != null)
        {
          setStatus(CacheState.ERROR);
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            long bytesCompleted = intent.getLongExtra("astral.projection.essentials.dubapps.extra.PROGRESS_BYTES", 0);
            long size = intent.getLongExtra("astral.projection.essentials.dubapps.extra.TOTAL_BYTES", 0);
            // A size of 0 means the total is unknown, so only the bytes received so far are shown.
            if (size > 0)
            {
              CharSequence text = FormatUtils.formatProgress(context, bytesCompleted, size, context.getString(R.string.downloading_x_of_y_bytesize)).toString();
              setStatusText(text.toString());

              // Both values go through FormatUtils.toKilobytes so they stay within the int range
              // that ProgressBar takes.
              int progress = FormatUtils.toKilobytes(bytesCompleted);
              int max = FormatUtils.toKilobytes(size);
              if (downloadProgress == null)
                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
              if (downloadProgress != null)
              {
                downloadProgress.setMax(max);
                downloadProgress.setProgress(progress);
                // The bar hides once progress reaches max.
                downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
              }
            }
            else
            {
              CharSequence text = FormatUtils.formatSize(context, bytesCompleted, context.getString(R.string.downloading_x_bytesize)).toString();
              setStatusText(text.toString());
            }
            updateMenuItems();
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            // A cancelled download clears the bar and refreshes the download entries.
            setStatus(CacheState.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
      else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            String error = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
            // Shows the service's message when there is one, otherwise the generic ERROR text,
            // then hides the bar.
            if (error != null && error.length() > 0)
            {
              setStatusText(context.getString(R.string.error_message, error));
            }
            else
            {
              setStatus(CacheState.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }
}
