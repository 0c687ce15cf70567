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

import astral.projection.essentials.dubapps.CacheItem.CacheState;

import java.util.Date;

/**
 * Shows details for a single podcast episode.
 */
public class Podcast_1586710847_91abb9514c_Episode extends AndromoActivity {

    /**
     * Checks whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The analytics id for this podcast.
     */
    int analyticsId = -1;

    /**
     * The index of the track currently displayed.
     */
    private int trackIndex = -1;

    /**
     * The configured play mode (stream or download).
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * The Handler delayed status updates are posted with.
     */
    private final Handler handler = new Handler();

    /**
     * The color currently selected for controls like play, pause and media buttons.
     */
    private int accentColor = -536870913;

    /**
     * Provides a click listener bound to the play button.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Provides a click listener bound to the pause button.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * The seek bar showing the current position and controlling it.
     */
    private SeekBar seekBar;

    /**
     * The text view showing the current position.
     */
    private TextView currentTimeText;

    /**
     * The text view showing the total track length.
     */
    private TextView totalTimeText;

    /**
     * The text view showing the current cache status.
     */
    private TextView statusText;

    /**
     * The progress bar shown while downloading.
     */
    private ProgressBar downloadProgress;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * The buttons view for click-through
     */
    private View buttonsView;

    /**
     * Options menu items whose visibility depends on the playback and cache state.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    private static boolean downloadEnabled;
    private boolean shareEnabled = false;

    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    private boolean audioBound, cacheBound, cacheBindRequested;

    private AudioServiceReceiver audioReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheServiceReceiver audioCacheReceiver;

    private Playlist playlist;

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /**
         * Bind to AudioService
         */
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // AudioService not available? Leave.
            if (audioService == null) {
                return;
            }

            audioBound = true;

            updateSeekBar();

            // A playlist is already set up; reconcile it with the AudioService's one.
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // Make sure playlist returned and current playlist are compatible.
                boolean playlistsMatch = false;

                // A service with no playlist or an empty one gets this screen's playlist. The
                // player type is set right after, as in every other place that hands over a
                // playlist.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Make sure the current playlist is assigned as well.
                    audioService.setPlaylist(playlist);
                    // The value 2 is the same player type sent in PLAYER_TYPE extras and checked
                    // through getPlayerType() and in the STATE_CHANGED receiver. All of them must
                    // stay the same value.
                    audioService.playerType = 2;
                }
                else {
                    // AudioService has a playlist assigned already.
                    // Check whether the two playlists (Local and audioPlaylist) match.
                    playlistsMatch = playlist.isSameAs(audioPlaylist);
                    // When the playlists match, the service's instance replaces the local one, so
                    // getCurrentIndex() and state reads on the local playlist reflect what the
                    // service is actually doing.
                    if(playlistsMatch)
                    {
                        // Switch local playlist out and use the one assigned by AudioService.
                        playlist = audioPlaylist;
                    }
                    else {
                        // Check the state of AudioService to know if we want to switch playlists.
                        AudioService.PlaybackState state = audioPlaylist.state;
                        // While the service is preparing, playing or paused another playlist, the
                        // local playlist is kept but not handed over, so playback elsewhere is not
                        // interrupted. Later matches() checks then fail, and this screen treats
                        // its track as not playing.
                        if (state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
                            // Don't do anything, and let AudioService take care of playing the current playlist.
                        }
                        else {
                            // Use current playlist and update AudioService.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // The blink only starts when the service is paused on this exact item, both by
                    // index and by item match. It is not enough for the indices alone to agree.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.matches(audioService.getCurrentItem())) {
                                // Blink the current time while paused.
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else {
                // Check whether we can set up the current playlist.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() > 0) {
                    // AudioService has a playlist assigned, so it's meaningful to set up local values.
                    // Though the playlist must be of the right type.
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast_1586710847_91abb9514c_Episode.this.getClass().getName();
                        // The playlist is taken over only if it belongs to this activity, either
                        // by its exact class name or by the owner id appearing in that name.
                        // Otherwise a playlist started from another screen would be shown here.
                        if (className.equals(audioPlaylist.activityClassName) || className.contains(audioPlaylist.activityClassName)) {
                            playlist = audioPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared cache file is selected first and the podcast-specific file merged
                // into it. onStart repeats this same pair when the cache is already bound, and the
                // LOADED handler listens for these two names, so all three must change together.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1586710847_91abb9514c_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // Try to find out whether we're currently playing this episode.
                        boolean currentTrack = false;
                        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                            currentTrack = true;
                        }

                        // For the track the service is playing, updateSeekBar() already shows the
                        // live position. The saved cache position is restored only for other
                        // tracks, so it cannot overwrite the live one.
                        if (!currentTrack) {
                            restoreDownloadProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private boolean timeVisible;

    /**
     * Toggles the visibility of the current time display.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                // Each run flips visibility, so two runs make one full blink cycle. stopBlinking
                // forces the view back to visible afterwards.
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private int toolbarColor;

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean currentTrack = false;
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                    currentTrack = true;
                }

                if (currentTrack) {
                    int position = audioService.getPosition();
                    // Positions are in milliseconds, the same unit as the seek bar's max, so 65000
                    // is shown by formatMillis as one minute five seconds. A position of 0 or less
                    // shows "0:00".
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Re-posting happens only while playing, so a pause or stop ends this
                    // one-second loop. updateSeekBar() starts it again when playback resumes.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    private boolean audioBindPending;

    /**
     * Obtain instance of SeekBar for painting, if it's not loaded, yet.
     * @return SeekBar control instance.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        }

        return seekBar;
    }

    /**
     * Determines the actual cache state given the supplied parameters.
     *
     * @param uri           File URI to resolve the cache state from.
     * @param state         State for fallback if there is no status in the audio cache service.
     * @return              Resolved cache state, if it's meaningful, is
     *                      from the audio cache service, otherwise state.
     */
    private CacheState resolveCacheState(String uri, CacheState state){
        CacheState newState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;
        // NONE from the cache, or no cache service at all, falls back to the state passed in. Any
        // other cache state wins over it.
        return newState != CacheState.NONE ? newState : state;
    }

    private void applyThemeColor(int color) {
        // -1 is taken to mean no color was given. If the theme has no toolbar_theme attribute, the
        // accent color keeps its previous value.
        if (color == -1) {
            int resid = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                color = ThemeUtils.primaryTextColor(ThemeUtils.createThemedContext(this, resid));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        // Apply tint to buttons.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply tint to text views.
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Starts the AudioService if it isn't running already.
     * Tells it to play audio and binds to it, if necessary.
     */
    private void startAudioService(final Intent intent) {
        // Make sure AudioService is running and connected.
        startService(intent);

        // When the service is already bound, only the seek bar is refreshed. Otherwise the
        // connection callback refreshes it once binding completes.
        if (!audioBound) {
            // Bind to AudioService.
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Add a menu item to the given context menu, but only if it's not present already.
     * @param menu The ContextMenu to add the item to.
     * @param menuItemId The ID of the menu item to add.
     * @param titleResourceId The ID of the title resource to add.
     */
    private static void addMenuItem(final ContextMenu menu, final int menuItemId, final int titleResourceId) {
        // Find if menu item with ID exists already.
        MenuItem menuItem = menu.findItem(menuItemId);
        if (menuItem == null) {
            // No such item in this context menu, yet.
            menu.add(Menu.NONE, menuItemId, 0, titleResourceId);
        }
    }

    /**
     * Update the status text view's contents.
     * @param state New download state.
     */
    private void updateStatusText(final CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Stopped and ready states clear the status line instead of showing a label.
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }

    /**
     * Begins playback of the episode.
     */
    private void playEpisode(PlayMode mode) {
        // Check whether the current playlist is still available, and has the current track.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to the service before the PLAY intent is sent, so that
                // TRACK_INDEX in the intent refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and bundled resources play directly, whatever the mode. The mode
                // only matters for remote items that are not cached, and live streams fall through
                // every branch without any action.
                if (item.isLocalFile() || item.isResource()) {
                    Intent playIntent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);

                    // Get last play position index from seek bar and pass in to cached audio service.
                    int seekTo = getSeekProgress();

                    playIntent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }

                    updateStatusText(CacheState.PLAYING);

                    startAudioService(playIntent);
                }
                else if (!item.isLiveStream() && item.isRemote()) {
                    // Check whether there's a cached version already.
                    if (audioCacheService != null) {
                        if (audioCacheService.isAvailable(item.uri)) {
                            Intent playIntent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);

                            // Get last play position index from seek bar and pass into cached audio service.
                            int seekTo = getSeekProgress();

                            playIntent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekTo);

                            audioCacheService.setProgress(item.uri, seekTo);

                            // Show streaming status if the service is still streaming this episode.
                            boolean streaming = false;
                            // The streaming flag is read only when the service's current item is
                            // this episode. Otherwise the status shows PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                streaming = audioService.isStreaming();
                            }

                            updateStatusText(streaming ? CacheState.STREAMING : CacheState.PLAYING);

                            startAudioService(playIntent);
                        }
                        else {
                            // An uncached remote item is streamed in STREAM mode. Any other mode
                            // queues a download instead and does not play.
                            if (mode == PlayMode.STREAM) {
                                Intent playIntent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);

                                // Get last play position index from seek bar and pass in to cached audio service.
                                int seekTo = getSeekProgress();

                                playIntent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekTo);

                                audioCacheService.setProgress(item.uri, seekTo);

                                // Show buffering / playback status in display.
                                boolean truePlayback = false;
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                    // The status shows PLAYING only if the service reports that it
                                    // is playing this file from the cache. Otherwise it shows
                                    // STREAMING.
                                    truePlayback = audioService.isPlayingCached();
                                }

                                updateStatusText(truePlayback ? CacheState.PLAYING : CacheState.STREAMING);

                                startAudioService(playIntent);
                            }
                            else {
                                // Check whether the supplied URI is valid and downloadable
                                if (isDownloadable(item.uri)) {
                                    // Start downloading the episode.
                                    String fileUrl = item.uri;
                                    if (fileUrl != null && fileUrl.length() > 0) {
                                        // Make sure external storage is available, and warn if not.
                                        if (StorageUtils.isStorageAvailable()) {
                                            audioCacheService.setProgress(item.uri, getSeekProgress());

                                            // A false return means the download could not be
                                            // queued at all. Failures after that point arrive
                                            // later as broadcasts handled by the receivers.
                                            if (!audioCacheService.startDownload(fileUrl, false, true, Podcast_1586710847_91abb9514c.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                                // Operation failed synchronously. Notify user of error.
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void updateControls(final boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks whether downloading the file for the given URI makes sense.
     * @param uri The URI to check.
     * @return True if the file is not queued, downloading, downloaded or playing.
     */
    private boolean isDownloadable(final String uri) {
        boolean result = false;

        if (audioCacheService == null) {
            return false;
        }

        CacheState status = audioCacheService.getStatus(uri);

        // Situation is not downloading, queued, downloaded or playing.
        result = status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;

        return result;
    }

    /**
     * Checks whether the file for the given URI is downloading.
     * @param uri The URI to check.
     * @return True if the file is downloading.
     */
    private boolean isDownloading(final String uri) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
    }

    /**
     * Checks whether the file for the given URI is queued or downloading.
     * @param uri The URI to check.
     * @return True if the file is queued or downloading.
     */
    private boolean isQueuedOrDownloading(final String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState status = audioCacheService.getStatus(uri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Checks whether the AudioService plays this activity's playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks whether the displayed track is the playlist's current track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Checks whether the AudioService plays this playlist at the displayed track.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Checks whether the given URI is the displayed episode's URI.
     */
    private boolean isCurrentFile(final String uri) {
        // getCurrentUri() returns an empty string when no track is shown, and the length check
        // keeps that from ever counting as a match.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Returns the cache state for the given URI, or NONE if the cache service isn't bound.
     */
    private CacheState getCacheState(final String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }

        return CacheState.NONE;
    }

    /**
     * Pauses playback if the displayed track is playing.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                // The cache status is set to PAUSED before the PAUSE intent is sent, so the status
                // reads paused even before the service's broadcast arrives.
                audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
            }

            startService(new Intent("astral.projection.essentials.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns the seek bar's progress, or 0 if there is no seek bar.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Shows the given text in the status text view.
     */
    private void showStatus(final String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns the displayed episode's URI, or an empty string if there is none.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        // An empty string stands for "no track". Callers compare against it with isCurrentFile or
        // equals, and an empty URI never matches a broadcast.
        return "";
    }

    /**
     * Displays the cache status for the given URI.
     */
    private void updateCacheStatus(final String uri) {
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getStatus(uri));
        }
    }

    private void loadTrack(final int track) {
        if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(track);
            if (currentTrack != null) {
                // The track index changes only when the playlist has an item at that index. With
                // an out-of-range index the screen keeps showing the previous track.
                trackIndex = track;

                String title = currentTrack.title;
                String description = currentTrack.description;

                // Format date string relative to today.
                String dateString = "";
                if (currentTrack.date != null && currentTrack.date.length() > 0) {
                    Date audioDate = DateParser.parse(currentTrack.date);
                    Date todayDate = new Date();

                    if (audioDate != null) {
                        long time = audioDate.getTime();
                        // The date is shown relative to now, rounded to minutes with abbreviated
                        // units and months. A date that DateParser cannot read is shown as the raw
                        // string instead.
                        dateString = DateUtils.getRelativeTimeSpanString(time, todayDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateString = currentTrack.date;
                    }
                }

                TextView text = (TextView)findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }

                // Update "Track X of Y" display
                text = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The track index is zero-based, so index 0 in a playlist of 12 items reads as
                    // track 1 of 12.
                    String tracksText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (text != null) {
                        text.setText(tracksText);
                        text.setVisibility(View.VISIBLE);
                    }
                } else if (text != null) {
                    text.setVisibility(View.GONE);
                }

                // Update episode date display
                text = (TextView)findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (text != null) {
                        text.setText(dateString);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Update episode description
                text = (TextView)findViewById(R.id.description_text);
                if (text != null) {
                    if (description == null) {
                        text.setText(getString(R.string.no_description));
                    }
                    else {
                        text.setText(description);
                    }
                }

                // Update podcast artist; the artist text is empty, so the artist views stay hidden.
                TextView label = (TextView)findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                text = (TextView)findViewById(R.id.artist_text);

                String artistText = "";
                if (artistText.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(artistText);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Display the episode's download status.
                updateCacheStatus(currentTrack.uri);

                // Hide download progress,
                // with early exit condition so we don't interrupt an ongoing display
                if (getCacheState(currentTrack.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Display the saved playback position for this file.
                restoreDownloadProgress(currentTrack.uri);

                // Show the total duration and size the seek bar if a duration is specified.
                if (currentTrack.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(currentTrack.duration));

                    if (getSeekBar() != null) {
                        // Convert duration from seconds to milliseconds.
                        seekBar.setMax(currentTrack.duration * 1000);
                    }
                }

                // Go To button visibility changes from track to track.
                updateGoToTrackItem();

                updateMenuItems();

                // This must run after trackIndex is updated, because syncPlaybackState reads the
                // displayed track's URI and cache state.
                syncPlaybackState();

                // Track podcast episode view as an analytics event.
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AdSlotResolver.getName(this, analyticsId) + ")",
                        "Show Track",
                        title);
            }
        }
    }

    /**
     * Resets the seek bar and the elapsed time display to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // Update time display.
        setCurrentTime("0:00");
    }

    /**
     * Updates the playback position seek bar.
     */
    private void updateSeekBar() {
        // The view is looked up again on every call, unlike getSeekBar(), so a view that changed
        // after onStop is picked up.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                // Check whether this is the track being played.
                boolean currentTrack = false;
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                    currentTrack = true;
                }

                // Live values are used only when the service has a prepared track and it is this
                // one. Otherwise the bar shows the position saved in the cache, or 0.
                if ((audioService.isPrepared()) && currentTrack) {
                    // Enable seek bar.
                    seekBar.setMax(audioService.getDuration());

                    // Update time display.
                    int position = audioService.getPosition();
                    String labelText = "0:00";
                    if (position > 0) {
                        seekBar.setProgress(position);
                        labelText = FormatUtils.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(labelText);

                    // Update total duration.
                    String durationText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        durationText = FormatUtils.formatMillis(duration);
                    }

                    setTotalTime(durationText);

                    // Launch timer.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    AudioItem currentItem = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                    }

                    // Display the saved playback position.
                    if (audioCacheService != null && currentItem != null) {
                        int progress = audioCacheService.getProgress(currentItem.uri);

                        String labelText = "0:00";
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            labelText = FormatUtils.formatMillis(progress);
                        }
                        else {
                            seekBar.setProgress(0);
                        }

                        // Update time display.
                        setCurrentTime(labelText);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }

                // The listener is replaced on every call, so only one is ever attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags are handled here, so setProgress calls elsewhere do not
                        // trigger seeks.
                        if (fromUser && audioService != null) {
                            // Seek only if this is the track being played.
                            boolean currentTrack = false;
                            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                                currentTrack = true;
                            }

                            // The service seeks only when this track is the one it plays. The
                            // position is still saved for any track, and playEpisode starts from
                            // the seek bar value.
                            if (currentTrack) {
                                audioService.seekTo(progress);
                            }

                            // Update elapsed time display.
                            setCurrentTime(FormatUtils.formatMillis(progress));

                            // Remember the position for this episode.
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                });

                // The pause button appears only while the service is playing this track. A
                // different track playing still shows play.
                updateControls(audioService.isPlaying() && currentTrack);
            }
        }
    }

    /**
     * Starts blinking the current time display.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops blinking and shows the current time display.
     */
    private void stopBlinking() {
        // Nothing happens until the time view has been looked up at least once, because
        // setCurrentTime fills currentTimeText lazily.
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the activity's type for analytics purposes.
     * @return The type the activity represents.
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    /**
     * Returns the activity's title for analytics purposes.
     * @return The title the activity corresponds to.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586710847_91abb9514c_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Indicates whether the activity is a detail activity or not.
     * @return True if the activity is a detail activity, or false otherwise.
     */
    @Override
    protected boolean isDetailActivity() { return true; }

    /**
     * Tells whether the parent activity is reachable.
     * @return True if so, or false otherwise.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Tells AndromoActivity whether to show the toolbar.
     * @return True to enable Toolbar, false to hide it.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes the activity on back press.
     */
    @Override
    public void onBackPressed() {
        // The activity finishes here before the base back handling runs.
        finish();

        super.onBackPressed();
    }

    /**
     * Handle user selections from the context menu.
     * @param item Information and control over the menu item selected.
     * @return True if the selection was handled, or false to pass on to other receivers.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // These IDs must match the ones added in onCreateContextMenu: 11 download and play, 12
        // download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            case 15: {
                // Use configured playback type.
                playEpisode(playerMode);
                break;
            }

            case 14: {
                // Stream this episode.
                playEpisode(PlayMode.STREAM);
                break;
            }

            case 11: {
                // Download this episode, and play when ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from replacing one created
                        // for another episode with the same intent.
                        int requestCode = RequestCodes.next();

                        PendingIntent playIntent = Podcast_1586710847_91abb9514c.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        // Download file and play immediately after download finishes.
                        if (audioCacheService != null) {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent that carries the autoplay PendingIntent.
                            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        // This break leaves the switch, so the play analytics event below is
                        // recorded only when a download-and-play was actually requested. Without
                        // an item the method returns true without tracking.
                        break;
                    }
                }
                return true;
            }

            case 12:
                // Download this episode.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    Intent downloadIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;

            case 13: {
                // Cancel download for this episode.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            case 19: {
                // Delete downloaded file.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent deleteIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }

                return true;
            }

            case 18:
                if (isPlaylistActive()) {
                    // Go to the beginning of the current file.
                    audioService.seekTo(0);

                    // The stored position is reset for the service's current item, which may not
                    // be the displayed one. The seek bar below resets only if the displayed track
                    // is the one playing.
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);

                        // Update time display.
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 16: {
                // Pause this episode if it's playing.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }

            case 17: {
                // Stop this episode if it's playing.
                if (isPlaylistActive()) {
                    // Stop playback.
                    Intent stopIntent = new Intent("astral.projection.essentials.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Track play command as a custom analytics event.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586710847_91abb9514c");

        return true;
    }

    /**
     * Perform initialization.
     * @param savedInstanceState State information from last shutdown.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the local broadcast manager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586710847_91abb9514c_activity_title);

        // Load play buttons etc.
        ViewStub podcastControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (podcastControlsStub != null)
        {
            podcastControlsStub.setLayoutResource(R.layout.episode_controls);

            // NO_ID lets the inflated root keep the id from episode_controls instead of taking one
            // from the stub.
            podcastControlsStub.setInflatedId(View.NO_ID);
            if (podcastControlsStub.inflate() == null) {
                podcastControlsStub.setVisibility(View.GONE);
            }
        }

        // Find the play button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        // Register click listener and context menu for the play button.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        // Register click listener and context menu for the pause button.
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Register context menu for the buttons area.
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1) {
            analyticsId = AdSlotResolver.getIndex(this, "astral.projection.essentials.dubapps.Podcast_1586710847_91abb9514c");
        }

        if (savedInstanceState != null) {
            // Restore (effective) track index.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                // Load new track contents.
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent startIntent = getIntent();
            if (startIntent != null) {
                // The launching intent uses the plain key "TRACK_INDEX", unlike the namespaced
                // extra in service broadcasts. -1 means no track was given.
                int track = startIntent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1586710847_91abb9514c_PlaylistManager.getCurrentPlaylist();

                // Load new track contents.
                loadTrack(track);
            }
        }

        // Load ads into the content ad layout.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Make sure correct stream is updated in system sound panel.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyThemeColor derive the accent color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Set up the context menu.
     * @param menu Fully constructed menu object information.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // No context menu items are added until both the cache service and the playlist are
        // available. In that case only the header title is shown.
        if (audioCacheService != null && playlist != null) {
            // Check whether the file is remote and not cached yet.
            AudioItem item = playlist.getItem(trackIndex);
            // Remote items not yet cached get the download, cancel and stream options. Local or
            // cached items go to the else branch, which offers play instead.
            if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentUri())) {
                // Download features are strictly optional.
                if (downloadEnabled) {
                    // Check whether this file is Downloadable.
                    if (isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                // Provide a Cancel option if that is applicable.
                if (isQueuedOrDownloading(getCurrentUri())) {
                    // Offer item.
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Tracks that are Streaming, Downloading, Downloaded, Playing or Paused already are non-candidates for streaming.
                String uri = getCurrentUri();

                boolean streamable = false;
                if (audioCacheService != null) {
                    CacheState status = audioCacheService.getStatus(uri);
                    // Streaming is offered only when the episode is not already streaming,
                    // downloading, downloaded, playing or paused in the cache.
                    streamable =
                            status != CacheState.STREAMING
                                    && status != CacheState.DOWNLOADING
                                    && status != CacheState.DOWNLOADED
                                    && status != CacheState.PLAYING
                                    && status != CacheState.PAUSED;
                }

                if (streamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause option: Display if episode is playing.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop option: Display if episode is playing or paused.
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // When the service is not bound, isPlayingCurrentTrack() is false. The check then
                // short-circuits and Play is always offered, without touching audioService.
                if (audioService == null) {
                    // Allow for Play option if AudioService isn't loaded yet.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // Play option: Display if episode is not playing, especially if a different episode is playing.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Pause option: Display if episode is playing.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop option: Display if episode is playing or paused.
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Show rewind option if seek bar is set past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete option
            if (audioCacheService.isAvailable(getCurrentUri())) {
                // Offer to delete the file
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Prepare the options menu.
     * @param menu The initialized options menu.
     * @return Success.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Configure goto menu item.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The true flag and inflater are passed to the base class, which finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads into the content ad layout.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Perform cleanup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles intents for the already running activity.
     *
     * @param intent The new intent to handle.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            // Replace the old intent with the new intent.
            setIntent(intent);

            Playlist intentPlaylist = Podcast_1586710847_91abb9514c_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }

            // A new intent without TRACK_INDEX keeps the displayed track. The playlist is replaced
            // only when the manager has one.
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    /**
     * Handle menu selections.
     * @param item The selected menu item.
     * @return Success.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Go to the beginning of the current file.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);

                        // Update time display.
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("astral.projection.essentials.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);

                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                        return  true;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    return  true;
                }

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    Intent downloadIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }

                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent deleteIntent =
                            new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    deleteIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentUri());

                    startService(deleteIntent);
                }

                return true;

            case R.id.share:
                String title = getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String audioTitle = audioItem.title;
                        String artistName = audioItem.artist;
                        String collectionName = audioItem.album;
                        String date = audioItem.date;

                        // Each part of the share text counts only when it is non-null and
                        // non-empty. For example, artist "A", album "B" and a parsable date give
                        // "title (A, B, date) uri".
                        boolean isArtistNameAvailable = artistName != null ? artistName.length() > 0 : false;
                        boolean isCollectionNameAvailable = collectionName != null ? collectionName.length() > 0 : false;
                        boolean isDateAvailable = date != null ? date.length() > 0 : false;

                        // Display parentheses and comma as necessary to complete response information.
                        if (isArtistNameAvailable || isCollectionNameAvailable || isDateAvailable) {
                            // Add opening parenthesis.
                            audioTitle += " (";

                            // Build final portion of text.
                            if (isArtistNameAvailable) {
                                audioTitle += artistName;

                                if (isCollectionNameAvailable) {
                                    audioTitle += ", " + collectionName;
                                }

                                if (isDateAvailable) {
                                    // Try to format date string.
                                    Date actualDate = DateParser.parse(date);
                                    if (actualDate != null) {
                                        date = DateUtils.formatDateTime(this,
                                                actualDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                                        audioTitle += ", " + date;
                                    }
                                }
                            } else if (isCollectionNameAvailable) {
                                audioTitle += collectionName;

                                if (isDateAvailable) {
                                    // Try to format date string.
                                    Date actualDate = DateParser.parse(date);
                                    if (actualDate != null) {
                                        date = DateUtils.formatDateTime(this,
                                                actualDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                                        audioTitle += ", " + date;
                                    }
                                }
                            }

                            // A date-only suffix is added without a leading comma. If the date
                            // fails to parse, the parentheses are still added with nothing between
                            // them.
                            if (isDateAvailable && !isArtistNameAvailable && !isCollectionNameAvailable) {
                                // Try to format date string.
                                Date actualDate = DateParser.parse(date);
                                if (actualDate != null) {
                                    date = DateUtils.formatDateTime(this,
                                            actualDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                                    audioTitle += date;
                                }
                            }

                            // Add closing parenthesis.
                            audioTitle += ")";
                        }

                        // Complete with space and URL
                        shareText = audioTitle + " " + audioItem.uri;
                    }

                    // With a playlist but no item at the track index, the title becomes an empty
                    // string. Without a playlist, the window title is shared instead.
                    title = shareText;
                }


                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string before it is sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    /**
     * Suspend execution.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Modify menu items based on current playback and cache status.
     * @param menu The menu to modify prior to displaying it.
     * @return Result of the superclass implementation.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Enable / disable "Go to current track" option.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Go To is offered only when the service plays this playlist, that playlist has a
                // current track, and it differs from the displayed one.
                gotoTrackItem.setVisible(playlistIsCurrent && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download items stay hidden until the cache service and playlist are both available.
        // They are shown again once updateMenuItems runs.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            // Common fields
            String uri = getCurrentUri();

            // Download operations are only enabled for remote items that aren't cached yet.
            boolean enableDeleteAndDownloadOperations = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                enableDeleteAndDownloadOperations = !audioCacheService.isAvailable(uri);
            }

            if (downloadItem != null) {
                // Download operation is only enabled if
                // a) it's not cached already
                // b) it is downloadable
                downloadItem.setVisible(enableDeleteAndDownloadOperations && isDownloadable(uri));
            }

            if (cancelDownloadItem != null) {
                // Cancel operation is enabled if the current URI
                // is either queued or downloading
                cancelDownloadItem.setVisible(enableDeleteAndDownloadOperations && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentUri()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restore saved information.
     * @param savedInstanceState State information from last shutdown.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resume execution.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Save information.
     * @param outState State information for the current execution.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * AndromoActivity flow.
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // Restore the current playlist.
            playlist = Podcast_1586710847_91abb9514c_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // Restore track index and load track.
            if (trackIndex != -1) {
                // The saved index takes priority. The launching intent's TRACK_INDEX is used only
                // when no track has been loaded yet.
                loadTrack(trackIndex);
            } else {
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Attach to player mode.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService.
        if (!audioBound && !audioBindPending) {
            // This is set before bindService so that a second onStart before onServiceConnected
            // does not bind twice. onStop clears it again.
            audioBindPending = true;

            Intent startIntent = new Intent("astral.projection.essentials.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent startIntent =
                    new Intent("astral.projection.essentials.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. The audio bind above does not start its service; startAudioService does
            // that when playback begins.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // Still bound, make sure the expected cache files are selected.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1586710847_91abb9514c_cache.dat");
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up receiver.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up receiver.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up receiver.
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Set up state for seek bar.
        updateSeekBar();
    }

    /**
     * Suspend execution.
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the cache state.
        AudioCacheService.requestSave(this, audioCacheService);

        // Detach from service.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clear Status and SeekBar field caches.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // The value -1 leaves the control backgrounds unchanged. The title color is applied in
        // either case.
        if (color != -1) {
            toolbarColor = color;

            // Apply to controls background.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            controlsLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    /**
     * Sets the activity content from the episode layout resource.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Defines BroadcastReceiver to listen for incoming notifications from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Handle receive event.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioItem currentItem;
            String action = intent.getAction();

            if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String playerValue = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
                int playerType = intent.getIntExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
                currentItem = intent.getParcelableExtra("astral.projection.essentials.dubapps.extra.CURRENT_ITEM");

                // A state change is applied only for this player type, and only when the displayed
                // track is the playlist's current item and matches the broadcast item. Any other
                // state change resets the controls to the idle look.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem())) {
                    // Update controls and status for the new playback state.
                    showPlaybackState(AudioService.PlaybackState.valueOf(playerValue));

                    // Since the context menu commands depend on the current state of playback
                    // we use the transition to the playing state as indicator
                    // to update command availability.
                    if (AudioService.PlaybackState.valueOf(playerValue) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                }
                else {
                    // Something else happened... reset the seekbar.
                    resetSeekBar();

                    updateControls(false);

                    stopBlinking();
                }
            }
            else if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the playback position of the displayed file is relevant.
                String fileUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILE");
                // isCurrentFile rejects null and empty strings, so a broadcast without a file
                // never updates this screen.
                if (isCurrentFile(fileUri)) {
                    int progress = intent.getIntExtra("astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);

                    // Update playback position indicator for hosted episode.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);

                        // Update timer indicating current position in episode.
                        setCurrentTime(FormatUtils.formatMillis(progress));
                    }

                    // Record the position for this episode.
                    if (audioCacheService != null) {
                        // The position is saved for every update, so reopening the episode
                        // restores the last point heard.
                        audioCacheService.setProgress(fileUri, progress);
                    }
                }
            }
            else if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Episode status bar does not change for now playing text, only file changes.
            }
            else if ("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", -1);
                // The index is compared with the displayed one, so a repeated broadcast for the
                // same track does not reload the views. Another playlist's track is not followed.
                if (track != trackIndex && isPlaylistActive()) {
                    loadTrack(track);
                }
            }
            else if ("astral.projection.essentials.dubapps.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Listen for notifications sent out by the Audio Cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                // New data has been loaded. Enable or disable menu items as necessary.
                String filename = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1586710847_91abb9514c_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download has started. Enable or disable menu items as necessary.
                String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A download has finished. Enable or disable menu items as necessary.
                String fromUri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // ... only update menu items if the current file has completed, though.
                    if (fromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();

                        // Enable or disable menu items.
                        updateMenuItems();

                        // Update status message.
                        updateStatusText(CacheState.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // Set position to current play position.
                            int seekPos = -1;
                            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                                seekPos = audioService.getPosition();
                            }

                            if (seekPos != -1) {
                                audioCacheService.setProgress(fromUri, seekPos, CacheState.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                // The cached file has been deleted.
                String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        showStatus(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // Restore the status text and menu items after a delay.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // Notify the user.
                        Toast.makeText(Podcast_1586710847_91abb9514c_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                // The download has been cancelled. Enable or disable menu items as necessary.
                String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        updateStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                // An error occurred with AudioCacheService, notify user appropriately.
                String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // Update status message.
                        String errorText = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
                        if (errorText != null && errorText.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorText));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The download status has been updated. Update status message.
                String from = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILE");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentUri())) {
                        String stateValue = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATUS");
                        if (stateValue != null) {
                            // The status extra must be the name of a CacheState constant.
                            CacheState state = CacheState.valueOf(stateValue);
                            updateStatusText(state);

                            // Update menu items to match current state of playback / download.
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Defines BroadcastReceiver to listen for incoming notifications from FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // Handle receive event.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The download has progressed.
                String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // Update status message to current download progress.
                        long progress = intent.getLongExtra("astral.projection.essentials.dubapps.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("astral.projection.essentials.dubapps.extra.TOTAL_BYTES", 0);

                        // Show progress as "x of y" if total is available, x otherwise
                        if (total > 0) {
                            showStatus(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)).toString());

                            // ProgressBar takes ints while byte counts are longs, so both values
                            // go through toKilobytes before use.
                            int curBig = FormatUtils.toKilobytes(progress);
                            int totBig = FormatUtils.toKilobytes(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totBig);
                                downloadProgress.setProgress(curBig);

                                // The bar hides itself once progress reaches the total, so a
                                // finished download leaves no full bar behind.
                                downloadProgress.setVisibility(curBig < totBig ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatus(FormatUtils.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)).toString());
                        }

                        updateMenuItems();
                    }
                }
            } else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The download has been cancelled. Enable or disable menu items as necessary.
                String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        updateStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            } else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                // An error occurred with FileDownloader, notify user appropriately.
                String uri = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // Update status message with the error.
                        String errorMessage = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }

                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Common Pause button click handling.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            // Pause playback.
            pausePlayback();
        }
    }

    /**
     * Common play button click handling.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            playEpisode(playerMode);

            // Track play command as a custom analytics event.
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode",
                    "Play",
                    "Podcast_1586710847_91abb9514c");
        }
    }

    /**
     * Hides the download progress bar.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the saved playback position for the file specified.
     *
     * @param uri   Filename of the position to restore
     */
    private void restoreDownloadProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            // A stored position of 0 or less leaves the seek bar as it is, rather than resetting
            // it.
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);

                // Update time display.
                setCurrentTime(FormatUtils.formatMillis(progress));
            }
        }
    }

    /**
     * Shows the Go To Track option if this playlist is playing and its current
     * track isn't the displayed one.
     */
    private void updateGoToTrackItem() {
        if (gotoTrackItem != null) {
            boolean oldVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
                if (!isCurrentTrack()) {
                    newVisibility = true;
                }
            }

            // Only redraw the menu on changes.
            if (oldVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the total duration text view's text to the supplied duration.
     *
     * @param duration  Formatted duration text to set
     */
    private void setTotalTime(String duration) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        // Update total time display.
        if (totalTimeText != null) {
            totalTimeText.setText(duration);
        }
    }

    /**
     * Updates the menu items based on current cache status.
     *
     * Changes supported:
     * Visible/Hidden
     */
    private void updateMenuItems() {
        // With the cache service or playlist missing, all three download items are hidden and the
        // menu is redrawn only if one was visible.
        if (audioCacheService != null && playlist != null) {
            // These values do not change within the flow of this method.
            boolean hasChanged = false;
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean enable = item != null && item.isRemote() && !audioCacheService.isAvailable(uri);

            boolean visibilityNew;
            boolean visibilityOld;
            if (downloadItem != null) {
                // Download is shown for remote, uncached files that can be downloaded.
                visibilityOld = downloadItem.isVisible();
                visibilityNew = enable && isDownloadable(uri);

                // Flip (in/)visibility.
                if (visibilityOld != visibilityNew) {
                    downloadItem.setVisible(visibilityNew);
                    hasChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Cancel Download in menu is enabled only if a download is in progress for this item.
                visibilityOld = cancelDownloadItem.isVisible();
                // Here Cancel shows only for an active download. The context menu and
                // onPrepareOptionsMenu also allow it for queued items.
                visibilityNew = enable && isDownloading(uri);

                // Flip (in/)visibility.
                if (visibilityOld != visibilityNew) {
                    cancelDownloadItem.setVisible(visibilityNew);
                    hasChanged = true;
                }
            }

            if (deleteItem != null) {
                visibilityOld = deleteItem.isVisible();
                visibilityNew = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentUri());

                // Flip (in/)visibility.
                if (visibilityOld != visibilityNew) {
                    deleteItem.setVisible(visibilityNew);
                    hasChanged = true;
                }
            }

            if (hasChanged) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            boolean hasChanged = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                hasChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                hasChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                hasChanged = true;
            }

            if (hasChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the current time text view's text to the supplied duration.
     *
     * @param duration    Formatted duration text to set
     */
    private void setCurrentTime(String duration) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        // Update elapsed time display.
        if (currentTimeText != null) {
            currentTimeText.setText(duration);
        }
    }

    /**
     * Updates UI elements based on the AudioService's state.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // Update controls visibility.
            updateControls(audioService.isPlaying());

            // Update status and blink.
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();

                stopBlinking();

                updateStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                // Blink the current time while paused.
                startBlinking();

                updateStatusText(CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Reset seek bar.
                resetSeekBar();

                stopBlinking();

                updateStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Show buffering for remote files that aren't cached.
                        if (item.isRemote()) {
                            // Buffering is shown only for remote items that are not in the cache.
                            // Without a cache service, every remote item counts as not cached.
                            boolean currentItemUndownloaded = audioCacheService == null || !audioCacheService.isAvailable(item.uri);
                            if (currentItemUndownloaded) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates controls, blinking and status for a playback state reported by the AudioService.
     *
     * @param state The reported playback state.
     */
    private void showPlaybackState(final AudioService.PlaybackState state) {
        // Controls follow the reported state, while syncPlaybackState reads isPlaying() from the
        // service. The two methods otherwise apply the same rules and should change together.
        updateControls(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();

            stopBlinking();

            updateStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            // Blink the current time while paused.
            startBlinking();

            updateStatusText(CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();

            stopBlinking();

            updateStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
                    showStatus(getString(R.string.buffering));
                }
            }
        }
    }
}
