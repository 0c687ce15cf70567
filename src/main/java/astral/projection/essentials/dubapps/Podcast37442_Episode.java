/*
 * Runs the screen for one podcast episode: it shows one item of a shared playlist, drives playback
 * through a bound AudioService, and handles downloads, deletes and saved progress through a bound
 * AudioCacheService. onStart picks the playlist and track, binds both services and registers three
 * local broadcast receivers. onStop saves the cache, unbinds the services and unregisters the
 * receivers, so the service fields may be null whenever a callback runs. The service connections
 * and receivers feed their state into shared helpers such as showTrack, updateProgressUi,
 * updateStatusText and updateMenuItems. These compare the displayed trackIndex and playlist with
 * the service's to choose between the live position and the cached progress.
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

import astral.projection.essentials.dubapps.CacheItem.CacheState;

import java.util.Date;

/**
 * Screen hooks such as setContentView, onToolbarSwatchReady and the analytics and navigation
 * getters are overridden from AndromoActivity. The player, cache and download logic is all kept in
 * this class.
 */
public class Podcast37442_Episode extends AndromoActivity
{
    /**
     * Gates the context menu's download entries and, in onPrepareOptionsMenu, the download, cancel
     * and delete items. While it is false those items are never offered from those two places.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds -1 until onCreate resolves it through AdSlotResolver. After that showTrack passes it
     * to AdSlotResolver.getName to label the Show Track analytics event.
     */
    int podcastResourceId = -1;

    /**
     * Created with the activity, so its runnables run on the thread that built the screen. Only
     * the delayed status restore after a DELETED broadcast uses it.
     */
    private final Handler handler = new Handler();

    /**
     * Receivers are registered and unregistered through this manager, so they only get broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Taken from the binder's reference in onServiceConnected. It is cleared on disconnect and in
     * onStop, so every use checks it for null.
     */
    private AudioService audioService;
    /**
     * True only once the connection has arrived. audioBindPending is set as soon as bindService is
     * called, so onStart never binds twice while a connection is on its way, and onStop still
     * unbinds a bind that has not connected yet.
     */
    private boolean audioServiceBound;
    private boolean audioBindPending;
    /**
     * The cache-service pair works the same way as the audio pair: cacheBindRequested guards
     * against double binding, and cacheBound marks an arrived connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    private Playlist playlist;
    /**
     * Position of the displayed episode in playlist, with -1 meaning none is shown. showTrack sets
     * it only for an index that has an item, and it is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * Mode used by the play button and the context menu's Play item. onStart replaces this default
     * with PodcastPreferences.getDefaultPlayMode on every start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView statusText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Background color from the toolbar swatch, copied onto the controls bar and the episode
     * header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the time, status, track and date texts, used until
     * applyTint replaces it.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * One instance of each listener is kept, so updatePlayPauseButtons can swap them onto
     * buttonsView without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Options menu items
    private MenuItem downloadItem;
    /**
     * These references are captured in onCreateOptionsMenu and stay null until the menu exists, so
     * every toggle checks them first.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentItem;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * Reconciles the service's playlist with this screen's when the audio service connects, then
     * refreshes the progress UI and the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference to the service. If that reference is already empty
            // the callback returns early, and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            audioServiceBound = true;
            // Runs before the playlist is reconciled; the track check inside updateProgressUi
            // decides whether the live position shows.
            updateProgressUi();
            if (playlist != null)
            {
                // A null or empty service playlist is replaced by this screen's list, tagged with
                // player type 2, the value the state receiver filters on.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // The service list is empty, so we're definitely not on the right track
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // When both lists match, the service's instance is adopted, so getCurrentIndex
                    // afterwards follows the track the service moves to.
                    if (playlist.isSameAs(serviceList)) {
                        // If it's the same list, just keep going, don't change play mode
                        playlist = serviceList;
                    } else if (serviceList.state != AudioService.PlaybackState.Preparing && serviceList.state != AudioService.PlaybackState.Playing && serviceList.state != AudioService.PlaybackState.Paused) {
                        // Only change the playlist if the player is not active
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
            // Makes onPrepareOptionsMenu run again, so the goto-current item reflects the service
            // that has just arrived.
            supportInvalidateOptionsMenu();

                // When we're on the current track and the player is paused, update the blinking here if the
                // playing item is the track we're displaying.
                if (audioService != null
                    && playlist.getCurrentIndex() == trackIndex
                    && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null && current.matches(audioService.getCurrentItem()))
                    {
                        // stopBlinking starts the blink controller, so a paused track that is on
                        // screen shows its time flashing.
                        stopBlinking();
                    }
                }
            }
            else
            {
                // If there's no current playlist set, check for an in-progress playlist in the service. If we happen to be that
                // playlist, we better reconnect
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() > 0)
                {
                    // Only a list the service got with player type 2 is looked at.
                    if (audioService.getPlayerType() == 2)
                    {
                        // Are we supposed to be playing the list?
                        String thisClass = getClass().getName();
                        // The list stores the name of the class that started it. If that name
                        // matches this class, the list is adopted and its current index is shown.
                        if (thisClass.equals(current.activityClassName) || thisClass.contains(current.activityClassName))
                        {
                            playlist = current;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Android calls this when the service's process goes away unexpectedly. Only the fields
        // are cleared here; onStop still unbinds, because audioBindPending is left set.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, this loads its files and then brings status, progress and
     * menu items in line with the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Set even when the reference turns out to be null, so onStop still unbinds this
            // connection.
            cacheBound = true;
            if (audioCacheService != null)
            {
                // One cache file is selected and then the podcast's own file is loaded and merged.
                // onStart repeats the same pair for a service that is already bound, and the
                // LOADED receiver reacts to either name.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast37442_cache.dat");
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null)
                    {
                        updateStatusFor(ai.uri);
                        // When the service is already on this exact track, the cached value is
                        // left alone, because updateProgressUi shows the live position instead.
                        boolean isCorrectTrackAndPlaylist = audioService != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if (!isCorrectTrackAndPlaylist)
                        {
                            restoreCachedProgress(ai.uri);
                        }
                    }
                    // Runs for every non-null playlist, even if the track has no item, so the menu
                    // is recomputed with the cache service now present.
                    updateMenuItems();
                }
            }
        }

        // Clears both the flag and the reference, so code that runs after this sees the cache as
        // unavailable.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each time the controller fires the runnable, the current-time view flips between visible and
     * invisible. blinkVisible holds the visibility to apply next, and nothing happens while the
     * view has not been looked up yet.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeText != null) {
                        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    private boolean blinkVisible;
    /**
     * Refreshes the seek bar once a second and reschedules itself through the seek bar.
     * updateProgressUi starts the chain whenever the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // The chain ends once onStop has nulled seekBar or the service is gone.
            if (seekBar == null || audioService == null) return;
            // While the service is stopped or preparing there is no position to show, and the
            // chain ends here without rescheduling.
            if (!(audioService.isPlaying() || audioService.isPaused())) return;
            boolean isCorrectTrackAndPlaylist;
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
            {
                isCorrectTrackAndPlaylist = true;
            }
            else
            {
                isCorrectTrackAndPlaylist = false;
            }
            // The bar only moves when the service plays this playlist at this index. For another
            // track the runnable keeps polling but leaves the bar alone.
            if (isCorrectTrackAndPlaylist) {
                int progress = audioService.getPosition();
                // A position of zero or below is shown as 0 and "0:00" instead of being passed to
                // formatMillis.
                if (progress > 0)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatMillis(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // Rescheduled only while the service is playing, so pausing ends the loop after one
            // more tick.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Looks the view up lazily. onStop nulls seekBar, so the first caller after a restart fetches
     * it again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Supplies the layout the base class sets as the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Wires the controls, resolves the podcast index, loads the ad and applies the theme tint.
     * Playlist selection, service binding and receivers are handled in onStart.
     */
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37442_activity_title);

        // Inflates the episode controls into the stub. setInflatedId(View.NO_ID) keeps the id
        // declared in that layout instead of giving the inflated view a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play button, the pause button and the surrounding buttons view all open the same
        // context menu on a long press, built in onCreateContextMenu.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }
        // Looked up only while still -1, so the index is resolved once for each instance.
        if (podcastResourceId == -1)
        {
            podcastResourceId = AdSlotResolver.getIndex(this,
                    "astral.projection.essentials.dubapps.Podcast37442");
        }

        // Reads back the index written by onSaveInstanceState under the same "Track" key.
        if (icicle != null)
        {
            trackIndex = icicle.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent startingIntent = getIntent();
            if (startingIntent != null)
            {
                int resultTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37442_PlaylistManager.getCurrentPlaylist();
                showTrack(resultTrackIndex);
            }
        }

        // An ad is loaded into the content ad layout; onDelayedAdLoad repeats this into the same
        // layout.
        AdLoader.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
        // While this screen is in front, the hardware volume keys change the music stream, the one
        // used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyTint(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 means no swatch color, so the bars keep their colors. The text color
        // still goes to applyTint, where -1 again falls back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // The same local variable is reused for the music controls bar and then for the
            // episode header; each one is colored only if present.
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) controlsBar.setBackgroundColor(toolbarColor);
            controlsBar = (LinearLayout) findViewById(R.id.episode_header);
            if (controlsBar != null) controlsBar.setBackgroundColor(toolbarColor);
        }
        applyTint(textColor);
    }

    // A color of -1 takes the tint from the toolbar theme
    private void applyTint(int color) {
        // If the toolbar theme attribute resolves to 0, tintColor keeps its previous value and
        // that value is applied to the views.
        if (color == -1) {
            int tt = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (tt != 0) {
                color = ThemeUtils.primaryTextColor(ThemeUtils.createThemedContext(this, tt));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN draws the tint only where the icon has pixels, so the icon's shape is kept and
        // its color is replaced.
        if (play != null) play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) { current.setTextColor(tintColor); }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) status.setTextColor(tintColor);
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) total.setTextColor(tintColor);

        TextView trackView = (TextView)findViewById(R.id.track_text);
        if (trackView != null) trackView.setTextColor(tintColor);
        TextView dateView= (TextView)findViewById(R.id.date_text);
        if (dateView != null) dateView.setTextColor(tintColor);
    }

    /**
     * Used only as a lookup; the callers in this class discard the returned title.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37442_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing "material" as the second argument.
     */
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Class names of the screens that count as this one's parents, read from a string-array
     * resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the displayed index. onCreate reads it back, but only uses it when a playlist is
     * already set.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * The goto-current item is shown while a track is displayed, the service holds this playlist
     * and the displayed track is not the list's current one. For example, the service on index 3
     * and the screen on 5 shows it. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateMenuVisibility()
    {
        if (gotoCurrentItem != null) {
            boolean shouldBeVisible = gotoCurrentItem.isVisible();
            boolean show = audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
            if (shouldBeVisible != show)
            {
                gotoCurrentItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    public void onStart()
    {
        super.onStart();

        // Falls back to the playlist that Podcast37442_PlaylistManager holds as current, shared
        // with the screen that opened this one.
        if (playlist == null)
        {
            playlist = Podcast37442_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // Initialize the playlist, but don't start playing
            int resultTrackIndex;
            if (trackIndex != -1)
            {// If track index is set, display the current track
                resultTrackIndex = trackIndex;
                showTrack(resultTrackIndex);
            }
            else
            {// ... else check for a track index in the intent
                Intent startingIntent = getIntent();
                if (startingIntent != null)
                {
                    resultTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (resultTrackIndex != -1)
                    {
                        showTrack(resultTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences, opened from the options
        // menu, takes effect when the user comes back.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The two flags make sure each visible period binds at most once. BIND_AUTO_CREATE creates
        // the service if it is not already running.
        if (audioServiceBound == false && audioBindPending == false)
        {
            audioBindPending = true;
            Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. BIND_IMPORTANT asks the system to give it this client's importance.
        if (cacheBound == false && cacheBindRequested == false)
        {
            cacheBindRequested = true;
            Intent startIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(startIntent);
            Intent bindIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if  (cacheBound && audioCacheService != null)
        {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37442_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so the register and unregister calls stay paired.
        if (audioReceiver == null)
        {
            final IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.broadcast.ERROR");
            localIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, localIntentFilter);
        }
        if (downloadReceiver == null)
        {
            final IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.DOWNLOADED");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR");
            localIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) broadcastManager.registerReceiver(downloadReceiver, localIntentFilter);
        }
        if (cacheReceiver == null)
        {
            final IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED");
            localIntentFilter.addAction("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR");
            localIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, localIntentFilter);
        }

        // Does nothing while audioService is still null, which is the case until the bind
        // finishes; onServiceConnected calls it again then.
        updateProgressUi();
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onStop()
    {
        super.onStop();

        // Called before the reference is cleared below, so the save request can still receive the
        // bound cache service.
        AudioCacheService.requestSave(this, audioCacheService);

        // A bind that is only pending is undone too, because bindService has already been called
        // for it.
        if (audioServiceBound || audioBindPending)
        {
            unbindService(audioConnection);

            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;

        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Views are dropped so the next start fetches them again. Nulling seekBar also ends any
        // pending progressUpdater chain at its first check.
        statusText = null;
        seekBar = null;
    }

    public void onDestroy()
    {
       super.onDestroy();
    }

    /**
     * Adopts the playlist that is current now and shows the requested track. setIntent also makes
     * later getIntent calls return the new intent.
     */
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist newList = Podcast37442_PlaylistManager.getCurrentPlaylist();
            if (newList != null)
            {
                // Need to reset this!
                playlist = newList;
            }
            int resultTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX keeps the present track, even if the playlist was just
            // replaced.
            if (resultTrackIndex != -1)
            {
                showTrack(resultTrackIndex);
            }
        }
    }

    /**
     * Halts the blink controller and leaves the current time steadily visible. It is used for the
     * Playing, Stopped and Preparing states.
     */
    private void startBlinking()
    {
        if (blinkController != null && currentTimeText != null)
        {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink controller, so the current time flashes. Only the Paused state uses this.
     */
    private void stopBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Shows the live position and duration when the prepared service is on this exact track, and
     * the cached progress otherwise. It also installs the seek listener and sets the play/pause
     * buttons.
     */
    private void updateProgressUi()
    {
        // Fetched again on every call, which also restores the field after onStop has nulled it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCorrectTrackAndPlaylist = playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isCorrectTrackAndPlaylist)
            {
                String formattedTime = "0:00";
                // The bar's maximum is the service duration, in the same millisecond units as
                // getPosition. showTrack likewise multiplies the item's duration by 1000 to get
                // milliseconds.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    formattedTime = FormatUtils.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(formattedTime);
                int duration = audioService.getDuration();
                formattedTime = "0:00";
                if (duration > 0) {
                    formattedTime = FormatUtils.formatMillis(duration);
                }
                setTotalTime(formattedTime);
                if (audioService.isPlaying()) {
                   // Starts the once-a-second progressUpdater only while playing.
                   seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // Otherwise restore the cached progress of the item we are currently on.
            else
            {
                AudioItem nowPlaying = null;
                if (playlist != null) {
                    nowPlaying = playlist.getItem(trackIndex);
                }
                // Without a bound cache service or a displayed item the bar drops to 0, but the
                // current-time text is left as it was.
                if (audioCacheService != null && nowPlaying != null) {
                    int progress = audioCacheService.getProgress(nowPlaying.uri);
                    String formattedTime = "0:00";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        formattedTime = FormatUtils.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(formattedTime);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call. Because of the fromUser check, the
            // setProgress calls made by the receivers and the updater never seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCorrectTrackAndPlaylist = playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if (isCorrectTrackAndPlaylist) {
                            // A drag seeks the service only when it is on this track. Otherwise
                            // the new position is just shown and stored, to be used as SEEK_TO
                            // when playback starts.
                            audioService.seekTo(position);
                        }
                        setCurrentTime(FormatUtils.formatMillis(position));
                        if (audioCacheService != null) {
                            // Stored against the displayed file, so restoreCachedProgress shows
                            // the same spot when the track is opened again.
                            audioCacheService.setProgress(getCurrentFile(), position);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // don't care
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // don't care
                }
            });
            // The pause button is shown only when the service is playing this exact track.
            boolean isPlaying = false;
            if (audioService != null && audioService.isPlaying() && isCorrectTrackAndPlaylist) {
                isPlaying = true;
            }
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Builds the long-press menu from the displayed item's cache state and whether the service is
     * on this track. Nothing beyond the header is added while the cache service or the playlist is
     * missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Remote items not yet in the cache get download, stream and cancel choices. Local or
        // cached items get plain play instead.
        if (audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(getCurrentFile()))
        {
            // Both download entries appear only while the file is not queued, downloading,
            // downloaded or playing.
            if (downloadsEnabled && canDownload(getCurrentFile()))
            {
                addMenuItemIfAbsent(menu, MENUITEM_DOWNLOADANDPLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, MENUITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile()))
            {
                addMenuItemIfAbsent(menu, MENUITEM_CANCELDOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            CacheState currentState = getCacheState(getCurrentFile());
            // Stream is offered only when the cache state is none of streaming, downloading,
            // downloaded, playing or paused. For example, NONE or ERROR allows it.
            if (currentState != CacheState.STREAMING && currentState != CacheState.DOWNLOADING
                    && currentState != CacheState.DOWNLOADED && currentState != CacheState.PLAYING
                    && currentState != CacheState.PAUSED)
            {
                addMenuItemIfAbsent(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream);
            }
            // isThisTrackPlaying is true only with a non-null audioService, so the audioService
            // calls after && never run on null.
            if (isThisTrackPlaying() && audioService.isPlaying())
            {
                addMenuItemIfAbsent(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItemIfAbsent(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
            }
        }
        else // File is local or already in the cache
        {
            // When this track is not the service's track, the first test is already true and
            // audioService is never read.
            if (!isThisTrackPlaying() || !audioService.isPlaying())
            {
                addMenuItemIfAbsent(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
            }
            if (isThisTrackPlaying() && audioService.isPlaying())
            {
                addMenuItemIfAbsent(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItemIfAbsent(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only when the bar has moved past 0, whether that position came from the
        // service or from the cache.
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItemIfAbsent(menu, MENUITEM_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isAvailable(getCurrentFile()))
        {
            addMenuItemIfAbsent(menu, MENUITEM_DELETE, R.string.audio_context_menu_delete);
        }

    }

    /**
     * Adds the item with no group at order 0, unless an item with this id already exists; this
     * avoids a duplicate if the same id was added earlier.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int titleId)
    {
        MenuItem mi = menu.findItem(menuItemId);
        if (mi == null)
        {
            menu.add(Menu.NONE, menuItemId, 0, titleId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // A pause request for a track other than the service's does nothing, but the item
            // still counts as handled.
            case MENUITEM_PAUSE:
            {
                if (isThisTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            }
            // Stop is sent as an action intent to the service and acts on whatever it plays, as
            // long as it holds this playlist.
            case MENUITEM_STOP:
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Stream starts in streaming mode whatever the stored preference says; Play below uses
            // playMode.
            case MENUITEM_STREAM:
            {
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast37442");
                return true;
            }
            case MENUITEM_PLAY:
            {
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast37442");
                return true;
            }
            // A plain download without autoplay. When the cache service is not bound, the same
            // request goes to it as a DOWNLOAD intent carrying FROM_URI and AUTOPLAY false.
            case MENUITEM_DOWNLOAD:
            {
                // Downloading
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else
                {
                    Intent intent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case MENUITEM_DOWNLOADANDPLAY:
            {
                if (playlist != null)
                {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null)
                    {
                        // A fresh request code keeps this PendingIntent from being matched with
                        // and replacing one created earlier with the same intent.
                        int requestId = RequestCodes.next();
                        // The PendingIntent, built by Podcast37442 for this playlist, track and
                        // title, is handed over so the cache service can start playback when the
                        // download completes.
                        PendingIntent autoplayIntent = Podcast37442.createPlayPendingIntent(this, playlist, trackIndex, currentAudioItem.title, requestId);
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
                        }
                        else
                        {// We'll use the service
                            Intent downloadIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast37442");
                    }
                }
                return true;
            }
            case MENUITEM_REWIND:
            {
                // Rewind needs the service to hold this playlist. It seeks the service to 0 even
                // when the service is on a different track.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        // The zero is stored for the playlist's current item, the one the service
                        // plays, which can differ from the displayed track.
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null)
                        {
                            audioCacheService.setProgress(ai.uri, 0);
                        }
                    }
                    // The bar is reset only when the displayed track is the service's; otherwise
                    // it keeps showing the displayed track's own progress.
                    if (getSeekBar() != null && isThisTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case MENUITEM_CANCELDOWNLOAD:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            // Deletes the cached copy directly when bound, or otherwise through a DELETE intent.
            // The DELETED broadcast then updates the status and the menu.
            case MENUITEM_DELETE:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else
                {// We'll use the service
                    Intent downloadIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFile());
                    startService(downloadIntent);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Inflates the menu and keeps references to the items that updateMenuItems,
     * updateMenuVisibility and onPrepareOptionsMenu toggle later.
     */
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class receives the inflater and the menu together with a true flag, and its
        // result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // Jumps the screen to the playlist's current index. A toast is shown instead when the
            // index is -1 or there is no playlist.
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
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
            // Same rewind steps as the context menu's: seek the service to 0, zero the current
            // item's cached progress, and reset the bar only for this track.
            case R.id.rewind:
            {
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null)
                        {
                            audioCacheService.setProgress(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isThisTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else
                {// We'll use the service
                    Intent downloadIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.stop:
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Sends a plain-text share. With a playlist, the text is the title, then artist, album
            // and formatted date in parentheses, then the URI; without one it is the screen title.
            case R.id.share:
            {
                String nowPlaying = "";
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        nowPlaying = audioItem.title;
                        String artist = audioItem.artist;
                        String favorite = audioItem.album;
                        String timestamp = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasFavorite = favorite != null && favorite.length() > 0;
                        boolean hasTimestamp = timestamp != null && timestamp.length() > 0;
                        // For example, a title "Ep 5" with artist "Host", album "Show" and a
                        // parsable date becomes "Ep 5 (Host, Show, <date>) <uri>". A date that
                        // fails to parse is left out.
                        if (hasArtist || hasFavorite || hasTimestamp)
                        {
                            nowPlaying += " (";
                            Date parsed;
                            if (hasArtist)
                            {
                                nowPlaying += artist;
                                if (hasFavorite)
                                {
                                    nowPlaying += ", " + favorite;
                                }
                                if (hasTimestamp)
                                {
                                    parsed = DateParser.parse(timestamp);
                                    if (parsed != null)
                                    {
                                        // Formats the date alone, without the time, with
                                        // abbreviated month and weekday names.
                                        String formattedDate = DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        nowPlaying += ", " + formattedDate;
                                    }
                                }
                            }
                            else if (hasFavorite)
                            {
                                nowPlaying += favorite;
                                if (hasTimestamp)
                                {
                                    parsed = DateParser.parse(timestamp);
                                    if (parsed != null)
                                    {
                                        String formattedDate = DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        nowPlaying += ", " + formattedDate;
                                    }
                                }
                            }
                            else if (hasTimestamp)
                            {
                                parsed = DateParser.parse(timestamp);
                                if (parsed != null)
                                {
                                    String formattedDate = DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    nowPlaying += formattedDate;
                                }
                            }
                            nowPlaying += ")";
                        }
                        nowPlaying += " " + audioItem.uri;
                    }
                    // Replaces the screen title whenever a playlist exists, even when the track
                    // has no item.
                    title = nowPlaying;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The assembled title is put into the listening_to string resource as its single
                // argument.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            }
            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else
                {// We'll use the service
                    Intent downloadIntent = new Intent("astral.projection.essentials.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("astral.projection.essentials.dubapps.extra.FROM_URI", getCurrentFile());
                    startService(downloadIntent);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes visibility of goto-current, download, cancel and delete each time the menu is
     * about to show; supportInvalidateOptionsMenu calls elsewhere lead back here.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            boolean showCurrent = false;
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // For example, the service playing index 2 of the same list while the screen shows
                // index 4 makes goto-current visible. With index 2 shown, or with the current
                // index at -1, it is hidden.
                showCurrent = sameList
                        && currentTrack != -1
                        && currentTrack != trackIndex;
            }
            gotoCurrentItem.setVisible(showCurrent);
        }

            // Download and cancel are considered only for remote files not yet cached; delete only for cached ones.
            // With downloads disabled, no cache service or no playlist, all three are hidden.
            if (downloadsEnabled && audioCacheService != null && playlist != null) {
                boolean isFromInternet = false;
                String file = getCurrentFile();
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // "From internet" means the item is remote and the cache has no copy yet; an
                    // index without an item counts as not remote.
                    isFromInternet = item.isRemote() && !audioCacheService.isAvailable(file);
                } else {
                    isFromInternet = false;
                }

                if (downloadItem != null) {
                    boolean canDownload = isFromInternet && canDownload(file);
                    downloadItem.setVisible(canDownload);
                }
                if (cancelDownloadItem != null) {
                    // Here cancel is offered while the file is queued or downloading.
                    // updateMenuItems uses isDownloading alone for the same item.
                    boolean canCancel = isFromInternet && isQueuedOrDownloading(file);
                    cancelDownloadItem.setVisible(canCancel);
                }
                if (deleteItem != null) {
                    boolean canDelete = audioCacheService.isAvailable(getCurrentFile());
                    deleteItem.setVisible(canDelete);
                }
            } else {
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
     * True while the service holds this playlist, whichever of its tracks it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheState.DOWNLOADING;
    }

    /**
     * Compares with the playlist's current index, which follows the service once the two share a
     * list.
     */
    private boolean isOnCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Both states can be cancelled, and with no cache service bound nothing counts as queued or
     * downloading.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the displayed index. Its
     * playback state is not checked, so a paused or stopped service on this index also counts.
     */
    private boolean isThisTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Without a bound cache service nothing can be downloaded. Otherwise any state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING allows it, NONE and ERROR included.
     */
    private boolean canDownload(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }
        CacheState status = audioCacheService.getStatus(fileName);
        return status != CacheState.QUEUED // Already in queue or downloading
                && status != CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED // Already downloaded or playing back
                && status != CacheState.PLAYING;
    }

    /**
     * A null or empty name never matches. This keeps a broadcast with a blank FILE extra from
     * being taken for the "" that getCurrentFile returns when no item is shown.
     */
    private boolean isCurrentFile(String fileName)
    {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    /**
     * Displays the item at index and makes it the current track, then refreshes status, progress,
     * duration, menu and play state. If there is no playlist or no item at that index, nothing
     * changes, trackIndex included.
     */
    private void showTrack(int index)
    {
        if (playlist == null) return;

        AudioItem current = playlist.getItem(index);
        if (current == null) return;

        trackIndex = index;

        String title = current.title;
        String description = current.description;
        String timestamp = "";
        if (current.date != null && current.date.length() > 0)
        {
            Date d = DateParser.parse(current.date);
            Date currentTime = new Date();
            if (d != null)
            {
                // A parsed date is shown relative to now, at minute resolution and with
                // abbreviated wording. A date that cannot be parsed is shown as the raw string.
                timestamp = DateUtils.getRelativeTimeSpanString(d.getTime(), currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                timestamp = current.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) titleText.setText(title);
        TextView trackView = (TextView) findViewById(R.id.track_text);

        if (trackIndex != -1 && playlist != null)
        {
            // The position is shown one-based; for example trackIndex 0 in a 12-item list passes 1
            // and 12 to the x_of_y string.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null)
            {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }

        }
        else if (trackView != null)
        {
            trackView.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (timestamp != null && timestamp.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(timestamp);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else if (dateText != null)
        {
            dateText.setVisibility(View.GONE);
        }
        TextView descText = (TextView) findViewById(R.id.description_text);
        if (descText != null)
        {
            if (description == null)
            {
                descText.setText(getString(R.string.no_description));
            }
            else
            {
                descText.setText(description);
            }
        }
        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0)
        {
            if (artistHeadingView != null)
            {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null)
            {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null)
            {
                artistView.setText(artistText);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeadingView != null)
            {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null)
            {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null)
            {
                artistView.setVisibility(View.GONE);
            }
        }

        // Status text comes from the cache state first; refreshPlaybackState below may replace it
        // with a playback state.
        updateStatusFor(current.uri);

        // The download bar stays visible only while the cache reports DOWNLOADING for this file.
        // The FileDownloader receiver refills it as progress broadcasts arrive.
        if (getCacheState(current.uri) != CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }
        // Shows the saved position before the live one is known; updateProgressUi replaces it when
        // the service turns out to be playing this track.
        restoreCachedProgress(current.uri);

        // The item's duration is in seconds and the bar works in milliseconds. A duration of 1800
        // gives a maximum of 1,800,000; a duration of 0 leaves the bar and the total time
        // unchanged.
        if (current.duration > 0)
        {
            setTotalTime(FormatUtils.formatSeconds(current.duration));
            if (getSeekBar() != null)
            {
                seekBar.setMax(current.duration * 1000);
            }
        }
            updateMenuVisibility();
        updateMenuItems();

        // Applies the service's current state to the buttons, blinking and status once the new
        // track is on screen.
        refreshPlaybackState();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AdSlotResolver.getName(this, podcastResourceId) + ")", "Show Track", title);

    }

    /**
     * Returns the displayed item's URI, which serves as the key for all cache and broadcast
     * lookups, or "" when no item is shown.
     */
    private String getCurrentFile()
    {
        String file = "";
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                file = audioItem.uri;
                return file;
            }
        }
        return file;
    }

    /**
     * Only a positive saved position is applied; with none saved, the bar and time keep their
     * current values.
     */
    private void restoreCachedProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatMillis(progress));
            }
        }
    }

    /**
     * The view is looked up only while statusText is null; onStop nulls it, so it is fetched again
     * after a restart.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Lazily looked up like the other text views; nothing happens if the layout lacks the view.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reports NONE while the cache service is unbound, so that case looks the same as an unknown
     * file.
     */
    private CacheState getCacheState(String trackFile)
    {
        if (audioCacheService != null)
        {
            CacheState status = audioCacheService.getStatus(trackFile);
            return status;
        }
        else
        {
            CacheState status = CacheState.NONE;
            return status;
        }
    }

    // Uses the cached state of the file, or the fallback if the cache knows nothing about it
    private CacheState resolveState(String fileName, CacheState fallback)
    {
        CacheState status;
        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(fileName);
        }
        else
        {
            status = CacheState.NONE;
        }
        if (status != CacheState.NONE)
        {
            return status;
        }
        return fallback;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own display text.
     */
    private void updateStatusText(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    /**
     * Reads the bound service's overall state, without checking which track it is on, and applies
     * it the same way the STATE_CHANGED receiver does.
     */
    private void refreshPlaybackState()
    {
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing)
            {
                updateProgressUi();
                startBlinking();
                // A known cache state such as STREAMING or DOWNLOADED takes precedence over the
                // generic PLAYING.
                updateStatusText(resolveState(getCurrentFile(), CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
                updateStatusText(CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlinking();
                updateStatusText(resolveState(getCurrentFile(), CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlinking();
                // Buffering is shown only for a remote item the cache cannot serve; a cached or
                // local item shows nothing extra while preparing.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()
                            && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * startService keeps the audio service running past any unbind. It then binds if not yet
     * bound; if already bound no new onServiceConnected will come, so the UI is refreshed here
     * instead.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgressUi();
        }
    }

    /**
     * Plays local or asset items directly, and remote items from the cache when present. Otherwise
     * it streams in STREAM mode, or downloads with autoplay in the other modes. Nothing happens
     * for an index the playlist treats as invalid.
     */
    private void startPlayback(PlayMode type)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem currentAudio = playlist.getItem(trackIndex);
            if (currentAudio != null)
            {
                if (currentAudio.isLocalFile() || currentAudio.isAsset())
                {
                    // This is a local file so we will play it directly from the AudioService
                    Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
                    // The bar's position is both sent as SEEK_TO and stored as cached progress; a
                    // user who dragged to 90000 before pressing play starts there.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(currentAudio.uri, seekPosition);
                    }
                    updateStatusText(CacheState.PLAYING);
                    startAndBind(intent);
                }
                else if (!currentAudio.isLiveStream() && currentAudio.isRemote())
                {
                    if (audioCacheService != null)
                    {
                        if (audioCacheService.isAvailable(currentAudio.uri))
                        {// If the item is already downloaded
                            Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(currentAudio.uri, seekPosition);
                            // The status text shows STREAMING when the service is already
                            // streaming this same file, and PLAYING otherwise.
                            boolean alreadyStreaming = audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming();
                            if (alreadyStreaming)
                            {
                                updateStatusText(CacheState.STREAMING);
                            }
                            else
                            {
                                updateStatusText(CacheState.PLAYING);
                            }
                            startAndBind(intent);
                        }
                        else if (type == PlayMode.STREAM)
                        {
                            // We can stream if the file is not downloaded
                            Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("astral.projection.essentials.dubapps.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(currentAudio.uri, seekPosition);
                            // Shows PLAYING when the service is already playing a cached copy of
                            // this file; otherwise the status reads STREAMING.
                            boolean isAlreadyPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached();
                            if (isAlreadyPlaying)
                            {
                                updateStatusText(CacheState.PLAYING);
                            }
                            else
                            {
                                updateStatusText(CacheState.STREAMING);
                            }
                            startAndBind(intent);
                        }
                        else if (canDownload(currentAudio.uri))
                        {
                            // Download mode with nothing cached: the file is downloaded with
                            // autoplay, and the cache service plays it when the download ends.
                            String uri = currentAudio.uri;
                            if (uri != null && uri.length() > 0)
                            {
                                // The download needs external storage, and a toast is shown when
                                // it is missing.
                                if (StorageUtils.isStorageAvailable())
                                {
                                    audioCacheService.setProgress(currentAudio.uri, getSeekPosition());
                                    // The progress is saved before the download starts, so the
                                    // autoplay after the download resumes from the chosen point. A
                                    // false return from startDownload shows a toast.
                                    if (audioCacheService.startDownload(uri, false, true, Podcast37442.createPlayPendingIntent(this, playlist, trackIndex, currentAudio.title, RequestCodes.next())) == false)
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
                        // Remote playback of any kind needs the cache service, so without it only
                        // a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void pausePlayback()
    {
        // Pauses only when the service is on the displayed track of this playlist; otherwise the
        // request is ignored.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
        {
            if (audioCacheService != null)
            {
                // PAUSED is recorded in the cache before the PAUSE intent goes out, so the stored
                // status does not wait for the service's broadcast.
                audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("astral.projection.essentials.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the bar's position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows exactly one of play and pause. The buttons view also gets the matching click listener,
     * so tapping it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Leaves the status text alone while the cache service is unbound.
     */
    private void updateStatusFor(String fileName)
    {
        if (audioCacheService != null)
        {
            CacheState status = audioCacheService.getStatus(fileName);
            updateStatusText(status);
        }
    }

    /**
     * Brings download, cancel and delete visibility in line with the cache for the displayed file.
     * The menu is invalidated at most once, and only when some item actually changed.
     */
    private void updateMenuItems()
    {
        if (audioCacheService != null && playlist != null) {
            boolean invalidate = false;
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isFromInternet = false;
            if (item != null) {
                isFromInternet = item.isRemote() && !audioCacheService.isAvailable(file);
            }

            if (downloadItem != null) {
                boolean showDownload = downloadItem.isVisible();
                boolean wantDownload = isFromInternet && canDownload(file);
                if (showDownload != wantDownload) {
                    downloadItem.setVisible(wantDownload);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean canCancel = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, cancel here depends on DOWNLOADING alone, so a file
                // that is only QUEUED hides it.
                boolean wantCancel = isFromInternet && isDownloading(file);
                if (canCancel != wantCancel) {
                    cancelDownloadItem.setVisible(wantCancel);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean canDelete = deleteItem.isVisible();
                boolean wantDelete = audioCacheService.isAvailable(getCurrentFile());
                if (canDelete != wantDelete) {
                    deleteItem.setVisible(wantDelete);
                    invalidate = true;
                }
            }
            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without a cache service or playlist all three items are hidden, again invalidating
            // only if one was visible.
            boolean invalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Handles cache-service broadcasts. Apart from LOADED, each one is ignored unless its file
     * extra names the displayed file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, android.content.Intent intent) {


            String action = intent.getAction();

            // A load of either of the two cache files selected on connect changes what the menu
            // should offer.
            if ("astral.projection.essentials.dubapps.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILENAME");
                if (fileName != null)
                {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast37442_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    updateMenuItems();
                }
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "astral.projection.essentials.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download and a file found already cached are treated alike: the bar
                // hides, the menu updates and DOWNLOADED is shown.
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                      hideDownloadProgress();
                      updateMenuItems();
                      updateStatusText(CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 stands for "the service is not on this track", and then only the
                        // status is stored. Otherwise its current position is stored together
                        // with DOWNLOADED.
                        int currentProgress = -1;
                        if (isThisTrackPlaying())
                        {
                            currentProgress = audioService.getPosition();
                        }
                        if (currentProgress != -1)
                        {
                            audioCacheService.setProgress(fileName, currentProgress, CacheState.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fileName, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    // The deleted message stays for 4500 ms. After that the status is recomputed:
                    // playing, then paused, then the cache state for the displayed file.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(
                                new Runnable() {
                                    public void run() {
                                        if (audioService != null)
                                        {
                                            if (audioService.isPlaying())
                                            {
                                                updateStatusText(CacheState.PLAYING);
                                            }
                                            else
                                            {
                                                if (audioService.isPaused())
                                                {
                                                    updateStatusText(CacheState.PAUSED);
                                                }
                                                else if (audioCacheService != null)
                                                {
                                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                                }
                                            }
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                        updateMenuItems();
                                    }
                                }
                                , 4500
                        );
                    }
                    // The toast is built on the activity itself, not the broadcast's context.
                    Toast.makeText(Podcast37442_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    // Shows CANCELLED directly instead of asking the cache for the file's state.
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();

                }
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action names the file in the FILE extra, while the other cache broadcasts
                // use FROM_URI.
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    String newState  =  intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATUS");
                    if (newState != null)
                    {
                        // The STATUS extra must be the exact name of a CacheState constant;
                        // Enum.valueOf throws IllegalArgumentException for any other string.
                        updateStatusText(CacheState.valueOf(newState));
                        updateMenuItems();
                    }
                }
            }
            else if ("astral.projection.essentials.dubapps.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    // A non-empty message is shown through the error_message string; without one
                    // the generic ERROR text appears.
                    String errorMessage = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts for the displayed file: byte progress, cancellation and
     * errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    // Missing extras read as 0; a total of 0 means the size is unknown, so only
                    // the bytes read so far are shown.
                    long bytesRead = intent.getLongExtra("astral.projection.essentials.dubapps.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("astral.projection.essentials.dubapps.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0)
                    {
                        setStatusMessage(FormatUtils.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)).toString());
                        // Both counts go through the same toKilobytes conversion, so the bar's
                        // fill follows the ratio of bytes read to total bytes.
                        int int_progress = FormatUtils.toKilobytes(bytesRead);
                        int int_total = FormatUtils.toKilobytes(totalBytes);
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(int_total);
                            downloadProgress.setProgress(int_progress);
                            // The bar hides once progress reaches the total, without waiting for
                            // the DOWNLOADED broadcast.
                            downloadProgress.setVisibility(int_progress < int_total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(FormatUtils.formatSize(context, bytesRead, context.getString(R.string.downloading_x_bytesize)).toString());
                    }
                    updateMenuItems();
                }
            }
            else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }

            else if ("astral.projection.essentials.dubapps.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("astral.projection.essentials.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles audio-service broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if ("astral.projection.essentials.dubapps.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.STATE");
                // If the player that changed state is not the one showing this track, we don't care.
                int playerType = intent.getIntExtra("astral.projection.essentials.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem nowPlaying = intent.getParcelableExtra("astral.projection.essentials.dubapps.extra.CURRENT_ITEM");
                // Acts only for player type 2, with the displayed track as the playlist's current
                // one and the broadcast item matching it. In every other case the screen falls
                // back to the idle look below.
                if (playerType == 2 && playlist != null && nowPlaying != null && playlist.getCurrentIndex() == trackIndex && nowPlaying.matches(playlist.getCurrentItem()))
                {
                    // The STATE extra must name a PlaybackState constant exactly, or valueOf
                    // throws.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    boolean playing = newState == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(playing);
                    if (newState == AudioService.PlaybackState.Playing)
                    {
                        updateProgressUi();
                        startBlinking();
                        updateStatusText(resolveState(getCurrentFile(), CacheState.PLAYING));
                    }
                    else if (newState == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        updateStatusText(CacheState.PAUSED);
                    }
                    else if (newState == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlinking();
                        updateStatusText(resolveState(getCurrentFile(), CacheState.STOPPED));
                    }
                    else if (newState == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        if (playlist == null)
                        {
                            return;
                        }
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()
                                && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                              // Entering Playing can change whether goto-current should be
                              // offered.
                              updateMenuVisibility();
                    }
                }
                else
                {
                    // The current track isn't the one that's playing, so we haven't been kicked off yet.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
                return;
            }

            else if ("astral.projection.essentials.dubapps.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions for files other than the displayed one are dropped, and so are those
                // with a blank FILE extra.
                String fileName = intent.getStringExtra("astral.projection.essentials.dubapps.extra.FILE");
                if (! isCurrentFile(fileName))
                {
                    return;
                }
                // The service's position is shown and also stored as cached progress, so it
                // survives leaving the screen. A missing extra reads as 0.
                int position = intent.getIntExtra("astral.projection.essentials.dubapps.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                }
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(fileName, position);
                }

            }
            else if ("astral.projection.essentials.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Don't do anything
            }
            else if ("astral.projection.essentials.dubapps.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra("astral.projection.essentials.dubapps.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track while the service plays this
                // playlist. showTrack ignores -1 or any index the playlist has no item for.
                if (newTrackIndex != trackIndex && isPlaylistActive())
                {
                    showTrack(newTrackIndex);
                }
                return;
            }
            else if ("astral.projection.essentials.dubapps.broadcast.ERROR".equals(action) && audioService != null)
            {
                // Errors are shown only while the service is bound, using the generic ERROR
                // status.
                updateStatusText(CacheState.ERROR);
            }
        }
    }

    /**
     * Starts playback in the preferred mode and logs the same Play analytics event as the context
     * menu's Play item.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast37442");
        }
    }

    /**
     * Pauses only when the service is on this track; pausePlayback ignores the click otherwise.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Item ids for the long-press menu, numbered 11 to 19. onCreateContextMenu adds items under
     * these ids and onContextItemSelected switches on them, so each value must stay unique.
     */
    private static final int MENUITEM_DOWNLOADANDPLAY = 11;
    private static final int MENUITEM_DOWNLOAD = 12;
    private static final int MENUITEM_CANCELDOWNLOAD = 13;
    private static final int MENUITEM_STREAM = 14;
    private static final int MENUITEM_PLAY = 15;
    private static final int MENUITEM_PAUSE = 16;
    private static final int MENUITEM_STOP = 17;
    private static final int MENUITEM_REWIND = 18;
    private static final int MENUITEM_DELETE = 19;
}
