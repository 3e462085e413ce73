/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete its audio. onStart binds two services and onStop unbinds them. AudioService
 * plays the playlist. AudioCacheService keeps a download status and a saved seek position for each
 * URL. Three local broadcast receivers are registered and unregistered in the same two callbacks,
 * and they feed playback, cache and download events into the UI. Each receiver acts only when the
 * event names the URL of the episode at trackIndex. The playlist and trackIndex fields are the
 * shared state, and loadTrack switches the shown episode and refreshes its text, seek bar, status
 * line and menu items.
 */
package ae.mivotro.idreesabkarMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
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

import java.util.Date;

/**
 * presents information about a podcast episode
 */
public class Podcast32719_Episode extends AndromoActivity {

    /**
     * Static, so every instance of this screen shares it. While it is false, onPrepareOptionsMenu
     * hides the download, cancel and delete items, and the context menu leaves out its two
     * download entries.
     */
    private static boolean downloadsEnabled;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private final static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Stays -1 until onCreate resolves it through ItemIdHelper. loadTrack passes it back to
     * ItemIdHelper.getItemName.
     */
    int appItemId = -1;
    /**
     * Index of the shown episode in playlist, or -1 before loadTrack accepts an index.
     * getCurrentItemUrl reads it, so every URL match in the receivers depends on it.
     * onSaveInstanceState stores it under "Track" and onCreate reads it back.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;


    //region Services

    private int toolbarColor;
    /**
     * Read by the play button and the context menu Play entry. onStart replaces it with the
     * preference default on every start, so a change made on the preferences screen takes effect
     * when the user returns.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // services
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The reference comes from the binder in onServiceConnected and is cleared on disconnect and
     * in onStop. Almost every method tests it for null before use, because events can arrive
     * before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only after onServiceConnected has received a non-null service.
     */
    private boolean audioServiceConnected;
    /**
     * Set before bindService is called, so a second onStart does not bind again while a connection
     * is still pending. onStop unbinds whenever this flag or the connected flag is set, then
     * clears both.
     */
    private boolean audioBindRequested;

    /**
     * onStart creates and registers the receiver only while this field is null. onStop unregisters
     * it and sets it back to null, so each start/stop cycle registers it exactly once.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Source of the cache status, the saved position and the download controls for each URL. Many
     * menu and status paths fall back to a hidden or neutral state while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set in onServiceConnected even when the binder's reference comes back null. The other code
     * therefore also tests audioCacheService for null.
     */
    private boolean cacheServiceConnected;
    /**
     * Serves the same purpose for the cache service as audioBindRequested does for the audio
     * service.
     */
    private boolean cacheBindRequested;

    //endregion


    //region AudioItem UI elements

    private SeekBar seekBar;
    /**
     * These views are found lazily by the setters below and cached. The blinker toggles the
     * visibility of currentTimeText, so blinking only starts once this field is set.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * onStop clears this field, and the next status update looks the view up again.
     */
    private TextView statusText;
    /**
     * Found lazily by the downloader progress handler or by hideDownloadProgress, whichever runs
     * first.
     */
    private ProgressBar downloadProgress;
    /**
     * A container that can be tapped as a whole. updateControlButtons points its click listener at
     * pause while our track plays and at play otherwise, and onCreate registers it for the context
     * menu.
     */
    private View buttonsView;

    //endregion


    //region Listeners

    private Podcast32719_Episode.PlayClickListener playClickListener = new Podcast32719_Episode.PlayClickListener();
    /**
     * One instance of each listener is shared by the buttons and by buttonsView, so swapping
     * listeners never allocates.
     */
    private Podcast32719_Episode.PauseClickListener pauseClickListener = new Podcast32719_Episode.PauseClickListener();

    /**
     * Created on the thread that constructs the activity, which is the main thread. The DELETED
     * handler uses it to post a status refresh 4.5 seconds later.
     */
    private final Handler handler = new Handler();

    //endregion


    private MenuItem gotoCurrentItem;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every user checks for
     * null. Visibility changes end in supportInvalidateOptionsMenu, which makes the framework call
     * onPrepareOptionsMenu again.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Comes from Podcast32719_PlaylistManager.getCurrentPlaylist. When isSamePlaylist holds, it is
     * replaced by the service's own playlist object, so getCurrentIndex reflects the track the
     * service is actually on.
     */
    private Playlist playlist;

    /**
     * Flipped on each blinker tick, and it picks the visibility that tick applies.
     */
    private boolean statusBlinkOn;

    /**
     * Each tick makes the current-time label VISIBLE when the flag is true and INVISIBLE when it
     * is false, then flips the flag. Starting from false, the ticks go invisible, visible,
     * invisible, and so on. A tick does nothing before the label has been found.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (statusBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });


    /**
     * ARGB colour for the player icons and texts until applyTint replaces it.
     */
    private int tintColor = 0xDFFFFFFF;


    /**
     * Lazy lookup. onStop sets seekBar to null, so after a restart the view is found again here
     * instead of a stale reference being reused.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Reconciles the screen's playlist with the service's playlist as soon as the bind completes.
     * It then refreshes the seek bar, the menu and the blink state to match what the service is
     * doing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. If its reference has already been cleared, the
            // method returns early and the connected flag stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) return;

            audioServiceConnected = true;
            // Runs before the playlists are reconciled, so it reflects the playlist this screen
            // held on entry.
            updateSeekBar();

            if (playlist != null) {

                // check if service needs a playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives ours, tagged with player
                // type 2. That is the same value this screen puts in its PLAY intents and expects
                // in STATE_CHANGED broadcasts.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // For the same playlist, the screen adopts the service's object, because the
                    // service's current index can differ from the copy this screen held.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // if service has same playlist, its Track index might be different from activity
                        playlist = servicePlaylist;
                    } else {
                        // if service is playing a different playlist, we won't interrupt
                        if (servicePlaylist.playerState != AudioService.PlayerState.Preparing && servicePlaylist.playerState != AudioService.PlayerState.Playing && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                            // Reached only when the other playlist is not Preparing, Playing or
                            // Paused, so a playlist that is active elsewhere is never replaced.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Makes onPrepareOptionsMenu run again, so the "go to current track" item reflects
                // the service that is now known.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // if our track is selected in the service and the service state is paused, turn off status blink
                    if (playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                            stopStatusBlink();
                        }
                    }
                }

            } else {

                // check to see if playlist matches PLAYER
                Playlist servicePlaylist = audioService.getPlaylist();

                // Without a playlist of its own, the screen adopts the service's playlist only
                // when the service holds a non-empty one tagged as player type 2. The playlist's
                // className must also equal this class name, or be contained in it as
                // classNamePart. It then loads the service's current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {

                    String className = getClass().getName();
                    if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNamePart)) {

                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service process went away. Clearing the reference makes every later null check
            // take its fallback path until the next bind.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, it reloads the cache data, then shows the status and the
     * saved seek position of the episode.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // loadFile runs before mergeAndDelete, and the two names used here match the ones
                // the LOADED handler reacts to. onStart repeats the same pair when the service is
                // already connected.
                audioCacheService.loadFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast32719_cache.dat");

                if (playlist != null) {
                    // Works only once a playlist and an item at trackIndex exist, because both the
                    // status and the position are looked up by the item's URL.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);
                        // the audio service keeps the position of the track it is playing
                        if (!isPlayingCurrentTrack()) {
                            restoreSeekProgress(item.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32719_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // A pure white swatch leaves the controls bar and the episode header with their current
        // backgrounds. Any other vibrant colour is stored and painted on both, and the text tint
        // is applied in every case.
        if (vibrantColor != Color.WHITE) {
            toolbarColor = vibrantColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(textColor);
    }

    /**
     * Color.WHITE means "use the theme": the text colour comes from the toolbar_theme attribute.
     * If that attribute cannot be resolved (the id is 0), tintColor keeps its previous value. The
     * result then tints the two player icons and five labels.
     */
    private void applyTint(int textColor) {
        if (textColor == Color.WHITE) {
            int resId = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeHelper.getTextColor(ThemeHelper.obtainTheme(this, resId));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with tintColor.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // time display
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }

        // status text
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Candidate parent classes come from a string array resource instead of being hard-coded
        // here.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the literal "material" to the shared helper.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }


    //region ----- Service event handlers

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts from AudioService. State changes update the controls only
         * when the service is on this screen's track. Position, track and error events update the
         * seek bar, the shown track and the status line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATE");

                int playerType = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("ae.mivotro.idreesabkarMp3.extra.CURRENT_ITEM");
                // All of these must hold: the broadcast comes from player type 2, the playlist
                // exists, the playlist's current index is trackIndex, and the broadcast's item is
                // the playlist's current item. Anything else means another track or player is
                // active, and the else branch resets the controls.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to be the exact name of a PlayerState
                    // constant. A null or unknown name throws.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);

                    // The pause button appears only while the state is Playing. Preparing, Paused
                    // and Stopped show the play button.
                    updateControlButtons(state == AudioService.PlayerState.Playing);

                    if (state == AudioService.PlayerState.Playing) {
                        // updateSeekBar also starts the one-second progress updater. The status
                        // prefers the cache service's value and falls back to PLAYING when the
                        // cache reports NONE.
                        updateSeekBar();
                        startStatusBlink();
                        String url = getCurrentItemUrl();
                        CacheItem.CacheStatus status = resolveCacheStatus(url, CacheItem.CacheStatus.PLAYING);
                        updateStatusText(status);
                        updateGotoItem();
                    } else if (state == AudioService.PlayerState.Paused) {
                        // A pause stops the blink, so the time label stays in whatever visibility
                        // it was last given, and the status shows PAUSED.
                        stopStatusBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        // A stop moves the bar and the label to zero. The cache status wins over
                        // STOPPED, and updateStatusText shows STOPPED as an empty line.
                        resetSeekBar();
                        startStatusBlink();
                        String url = getCurrentItemUrl();
                        CacheItem.CacheStatus status = resolveCacheStatus(url, CacheItem.CacheStatus.STOPPED);
                        updateStatusText(status);
                    } else if (state == AudioService.PlayerState.Preparing) {
                        // A cached file returns early and leaves the status text as it was. An
                        // uncached cacheable item shows the buffering message while the stream
                        // prepares.
                        startStatusBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable()) {
                                if (audioCacheService != null && audioCacheService.isAvailable(audioItem.url)) {
                                    return ;
                                } else {
                                    String buffering = Podcast32719_Episode.this.getString(R.string.buffering);
                                    setStatusMessage(buffering);
                                }
                            }
                        }
                    }
                    
                } else {
                    // The service is on something else, so this screen shows idle controls at
                    // position zero.
                    resetSeekBar();
                    updateControlButtons(false);
                    startStatusBlink();
                }

            } else if ("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The FILE extra is compared with the current URL. The position goes to the seek
                // bar and into the cache, so restoreSeekProgress can bring it back after the
                // screen is recreated.
                String filename = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtil.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(filename, position);
                    }
                }
            } else if ("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not shown on this screen
            } else if ("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // The service moved to another track, and the screen follows unless it already
                // shows that index. loadTrack ignores an index that has no item, including the
                // default -1.
                int index = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", -1);
                if (index != trackIndex) {
                    loadTrack(index);
                }
            } else if ("ae.mivotro.idreesabkarMp3.broadcast.ERROR".equals(action)) {
                // error has occurred
                if (audioService != null) {
                    // Shown only while bound, so an error broadcast received before the bind
                    // completes changes nothing.
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    //endregion


    //region ----- Audio Cache Service event handlers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheService broadcasts. Apart from LOADED, each branch acts only when the
         * URL extra equals the current episode's URL.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                // Either cache file finishing its load can change what is cached, so the menu
                // items are recomputed.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32719_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentItemUrl())) {
                    updateMenuItems();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: hide the progress bar,
                // refresh the menu, show DOWNLOADED and store that status. If the audio service
                // reports a position, it is saved with the status. For example, a service at 42000
                // leads to setPositionAndStatus(from, 42000, DOWNLOADED).
                final String from = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentItemUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    if (from != null && audioCacheService != null && playlist != null) {
                        // -1 stands for "no position known" and selects setStatus without a
                        // position.
                        int seekPosition = -1;
                        if (audioService != null) {
                            int currentPosition = audioService.getPosition();
                            if (currentPosition != -1) {
                                seekPosition = currentPosition;
                            }
                        }
                        if (seekPosition != -1) {
                            audioCacheService.setPositionAndStatus(from, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentItemUrl())) {
                    // Shows the deleted message at once. After 4500 ms the normal status returns:
                    // PLAYING or PAUSED from the audio service, otherwise the cache status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The fields are read when the runnable runs, not when it is
                                // posted. If onStop has cleared both services by then, only
                                // updateMenuItems runs, and with no cache service it hides the
                                // download-related items.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentItemUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentItemUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast32719_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentItemUrl())) {
                    // A cancel shows CANCELLED and re-evaluates the menu, so download items can
                    // appear again.
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR".equals(action)) {
                // This ERROR broadcast names the file under the FILE extra, not FROM_URI as the
                // other cache events do.
                String from = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentItemUrl())) {
                    String errorMessage = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown through the error_message
                    // format. Otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Applies whatever status the cache service announces for the current URL. valueOf
                // has the same exact-name rule as the player state above.
                String file = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentItemUrl())) {
                        String statusName = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATUS");
                        if (statusName != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    //endregion


    //region ----- File Downloader Service event handlers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentItemUrl())) {
                    long currentBytes = intent.getLongExtra("ae.mivotro.idreesabkarMp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("ae.mivotro.idreesabkarMp3.extra.TOTAL_BYTES", 0);

                    // A positive total gives an "x of y" message and a progress bar. A total of 0,
                    // meaning unknown size, shows only the byte count and leaves the bar
                    // untouched.
                    if (totalBytes > 0) {
                        String message = FormatUtil.formatProgressOfTotal(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {

                            // ProgressBar takes int values, so both long byte counts go through
                            // FormatUtil.scaleBytes before setMax and setProgress. The bar hides
                            // once the current value reaches the total.
                            int currentSize = FormatUtil.scaleBytes(currentBytes);
                            int totalSize = FormatUtil.scaleBytes(totalBytes);
                            downloadProgress.setMax(totalSize);
                            downloadProgress.setProgress(currentSize);
                            // When the scaled current value equals the scaled total, the bar hides
                            // even before the DOWNLOADED broadcast arrives.
                            downloadProgress.setVisibility(currentSize < totalSize ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        String message = FormatUtil.formatProgress(context, currentBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }

                    // Called on every progress event, so the cancel item appears as soon as the
                    // cache status becomes DOWNLOADING.
                    updateMenuItems();
                }
            } else if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentItemUrl())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    // After a cancel or an error the bar is hidden here, because no DOWNLOADED
                    // event will follow to hide it.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentItemUrl())) {

                    String errorMessage = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }

            }
        }
    }

    //endregion


    //region Event listeners

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Plays in the mode from the preferences, which onStart loaded. STREAM plays over the
            // network and the other modes download first.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Does nothing unless the service holds this playlist and is on this track.
            pausePlayback();
        }
    }

    //endregion


    //region Menu handlers

    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is always set. Items are added only once the cache service and the playlist
        // exist, because the choices depend on the cache status of the current URL.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return ;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null) return ;

        if (playlist == null) return ;

        // establish the item
        AudioItem item = playlist.getItem(trackIndex);
        // This branch is for an item that can be cached but is not in the cache yet. It offers
        // download, cancel and stream, and offers pause or stop only when the service is on this
        // track.
        if (item != null && item.isCacheable() && !audioCacheService.isAvailable(getCurrentItemUrl())) {
            // a cacheable item that is not in the cache yet

            if (downloadsEnabled && canDownload(getCurrentItemUrl())) {
                // Both download entries need the static flag and a cache status of none of QUEUED,
                // DOWNLOADING, DOWNLOADED or PLAYING.
                addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentItemUrl())) {
                addMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // if "Stream" not already playing/streaming from this source
            CacheItem.CacheStatus status = getDownloadStatus(getCurrentItemUrl());
            // Stream is offered unless the status shows the audio is already streaming,
            // downloading, downloaded, playing or paused. For example, NONE or CANCELLED allow it.
            boolean canStream = status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED
            ;
            if (canStream) {
                addMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);
            }

            // isPlayingCurrentTrack is evaluated first and is false when audioService is null, so
            // the second operand never reaches a null service.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            }
            // if current track is playing or paused
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
            }

        } else if (audioService == null) {
            // With no bound service isPlayingCurrentTrack is false, so the negated test holds and
            // Play is always added in this branch.
            if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                // if current track is not playing
                addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
            }
        } else {
            // A bound service with an item that is cached or cannot be cached: Play when our track
            // is not playing, Pause when it is, and Stop when it is playing or paused.
            if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                // if current track is not playing
                addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            }

            // if current track is playing or paused
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
            }
        }

        // show rewind option if not at beginning of play across all cases
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isAvailable(getCurrentItemUrl())) {
            addMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
        }

    }

    /**
     * Adds the entry only if its id is absent, so no entry appears twice however many branches ask
     * for it.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int itemName) {
        if (menu.findItem(menuId) == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, itemName);
        }
    }

    /**
     * The ids are distinct values from 11 to 19. onContextItemSelected switches on these constants
     * and sends any other id to the superclass.
     */
    private static final int CONTEXT_MENU_ID_PLAY = 15;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_REWIND = 18;
    private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ID_DELETE = 19;
    private static final int CONTEXT_MENU_ID_STREAM = 14;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without a bound cache service, delete and download are sent as intents through
        // startService. Cancel and rewind need bound services and do nothing otherwise. Cases that
        // return early skip the analytics call at the end, so only download-and-play with an item,
        // stream and play reach it.
        Intent intent = null;
        switch (item.getItemId()) {
            case CONTEXT_MENU_ID_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.requestDownloadDefault(getCurrentItemUrl(), false);
                } else {
                    intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code and the playlist, track and title go into a
                        // PendingIntent. The cache service receives it with the autoplay flag set,
                        // so it can start playback once the download finishes.
                        final int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast32719.create(Podcast32719_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(getCurrentItemUrl(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentItemUrl());
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", true);
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;
            case CONTEXT_MENU_ID_STREAM:
                // Forces the network path whatever the preferred play mode is.
                startPlayback(PlayMode.STREAM);
                break;
            case CONTEXT_MENU_ID_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_ID_PLAY:
                startPlayback(playMode);
                break;
            case CONTEXT_MENU_ID_STOP:
                // Stop is sent only while the service holds this playlist, so another screen's
                // playback is left running.
                if (isPlaylistPlaying()) {
                    intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_ID_REWIND:
                if (isPlaylistPlaying()) {
                    // The service seeks to 0 and the cache stores 0 for the playlist's current
                    // item, which is the one playing. The bar and label are reset only when that
                    // item is the track shown here.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setPosition(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break instead of returning.
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * The options menu ids are aliased from the menu resource ids, and the code uses them when
     * looking up the captured items.
     */
    private static final int MENU_ID_DOWNLOAD = R.id.download;
    private static final int MENU_ID_CANCEL_DOWNLOAD = R.id.cancel_download;
    private static final int MENU_ID_DELETE = R.id.delete;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu and keeps references to the items that change visibility at
        // runtime. Share is pinned to the action bar with its icon, or removed when sharing is
        // off. The base class receives the inflater and true.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(MENU_ID_DOWNLOAD);
        cancelDownloadItem = menu.findItem(MENU_ID_CANCEL_DOWNLOAD);
        deleteItem = menu.findItem(MENU_ID_DELETE);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Most cases mirror the context menu actions. Handled cases return true, and unknown ids
        // go to the superclass.
        Intent intent = null;
        switch ( item.getItemId() ) {
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index, which can differ from the shown one after
                // the service moved on. A toast explains when there is no current index or no
                // playlist.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUrl());
                } else {
                    intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.requestDownloadDefault(getCurrentItemUrl(), false);
                } else {
                    intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setPosition(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.preferences:
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                break;
            case R.id.share:
                String shareText = "";
                // Without a playlist the activity title is shared. With a playlist the shared text
                // becomes shareText, which stays empty when no item exists at trackIndex.
                String subjectText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // establish title
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null) {
                                        // ABBREV_ALL with SHOW_DATE gives a short localised date
                                        // without the time.
                                        title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date dateObject = DateParser.parse(date);
                                if (dateObject != null) {
                                    title += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }

                        // add url to share message's body
                        shareText = title + " ";
                        shareText += audioItem.url;

                    }
                    subjectText = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The final text passes through the listening_to format string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subjectText));
                startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" shows only when the service holds the same playlist, its current
        // index is set, and that index differs from the shown track.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isSamePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // download / delete management
        if (downloadsEnabled) {
            if (audioCacheService != null && playlist != null) {
                String url = getCurrentItemUrl();

                AudioItem audioItem = playlist.getItem(trackIndex);
                // "Downloadable" means the item can be cached and is not yet in the cache.
                // Download also needs canDownload, and cancel needs QUEUED or DOWNLOADING. Delete
                // shows only when the cacheable item is in the cache.
                boolean isDownloadable = audioItem != null && audioItem.isCacheable() && !audioCacheService.isAvailable(url);

                if (downloadItem != null) {
                    downloadItem.setVisible(isDownloadable && canDownload(url));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(audioItem != null && audioItem.isCacheable() && audioCacheService.isAvailable(getCurrentItemUrl()));
                }
            } else {
                // With no cache service or no playlist, nothing about the cache is known, so all
                // three items stay hidden.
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

    //endregion


    //region Activity event handlers

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is kept for registering and unregistering the three receivers in onStart and
        // onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32719_activity_title);

        // the MUSIC CONTROLS may be within a ViewStub for optional inclusion
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        // The controls are inflated from episode_controls into the stub. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout. The stub is hidden if
        // inflation returns null.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        // Registering the buttons for the context menu makes a long press open the audio menu
        // built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }


        if (appItemId == -1) {
            // Resolved only when still -1. The literal is the class name of the podcast list
            // screen in this package.
            appItemId = ItemIdHelper.getItemId(Podcast32719_Episode.this, "ae.mivotro.idreesabkarMp3.Podcast32719");
        }

        // check for playlist state
        if (savedInstanceState != null) {
            // trackIndex is restored from state, and loadTrack runs only when a playlist is
            // already present. Otherwise onStart loads the track once a playlist is found.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Used only when no track is known yet. The track comes from the intent's TRACK_INDEX
        // extra and the playlist from the manager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

                // typically, this is the current playlist
                playlist = Podcast32719_PlaylistManager.getCurrentPlaylist();

                loadTrack(requestedTrack);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout, and onDelayedAdLoad repeats the same call.
        AdLoader.loadInto(this, adLayout);

        // VOLUME
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Color.WHITE takes the theme lookup branch of applyTint.
        applyTint(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent keeps the new intent for later getIntent calls such as the one in onStart.
            // A null manager playlist keeps the old one, and an index of -1 leaves the shown track
            // unchanged.
            setIntent(intent);

            Playlist currentPlaylist = Podcast32719_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so the shown episode survives recreation. onCreate reads it back under the same
        // key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Gets a playlist if none is held yet. A known trackIndex wins over the intent's
        // TRACK_INDEX and is loaded again, which refreshes the UI after the screen returns to the
        // foreground.
        if (playlist == null) {
            playlist = Podcast32719_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int track = -1;
            if (trackIndex != -1) {
                track = trackIndex;
                loadTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Taken from the preferences on every start, as noted on the field.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind service
        if (!audioServiceConnected && !audioBindRequested) {
            // The flag is set before binding, so another onStart during the pending bind does not
            // bind twice. The START intent carries player type 2.
            audioBindRequested = true;
            Intent service = new Intent("ae.mivotro.idreesabkarMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            service.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind cache service
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent service = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after this screen
            // unbinds. BIND_ADJUST_WITH_ACTIVITY lets its priority follow this activity's
            // visibility.
            startService(service);
            bindService(service, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else {
            // Already connected: only the cache data is reloaded, the same way onServiceConnected
            // does it.
            if (cacheServiceConnected) {
                if (audioCacheService != null) {
                    audioCacheService.loadFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Podcast32719_cache.dat");
                }
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter alongside its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // refresh the seek bar
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();

        // save
        AudioCacheService.requestSave(this, audioCacheService);

        // requestSave runs first, while audioCacheService still holds the bound reference. The
        // unbinds then clear every connection flag, so onStart can bind again.
        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and nulled, so onStart creates and registers a new one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached view references are cleared. The progress updater checks seekBar for null, so
        // its chain of posts ends here.
        statusText = null;
        seekBar = null;
    }


    //endregion


    //region MediaController implementation

    private void updateSeekBar() {

        // Looks the bar up again on every call instead of trusting the cached field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {

            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

            // "Playing" here means the service holds this playlist and its track index is ours,
            // whatever its play state.
            boolean isPlaying = isSamePlaylist && (audioService.trackIndex == trackIndex);

            // For a prepared service on our track, the max is the service duration and the
            // progress is the live position, both passed to the same seekBar calls. A non-positive
            // position shows 0:00. The updater is scheduled one second ahead only while the
            // service is playing.
            if (audioService.isPrepared() && isPlaying) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtil.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtil.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {

                // Otherwise the bar shows the position the cache saved for the item. Without a
                // cache service it goes to 0 and the label is left untouched.
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && audioItem != null) {
                    int position = audioCacheService.getPosition(audioItem.url);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtil.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is set again on every call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. The service seeks only when it is on our
                    // track. The label and the cached position always follow the drag, so a
                    // position chosen while another track plays is used by the next play.
                    if (fromUser && audioService != null) {

                        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaying = isSamePlaylist && (audioService.trackIndex == trackIndex);
                        if (isPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtil.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(getCurrentItemUrl(), progress);
                        }

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // ignore
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // ignore
                }
            });

            // The pause button shows only when the service is playing and its track is ours.
            boolean shouldLookPlayable = audioService.isPlaying() && isPlaying;
            updateControlButtons(shouldLookPlayable);
        }
    }

    private void stopStatusBlink() {
        if (statusBlinker != null) {
            // Stopping leaves the time label in whatever visibility the last tick gave it.
            statusBlinker.stop();
        }
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            // Blinking needs the label. The label is made visible right after start so the first
            // state is shown.
            if (currentTimeText != null) {
                statusBlinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True shows pause and hides play, and tapping the container pauses. False does the opposite,
     * and tapping the container plays.
     */
    private void updateControlButtons(boolean isPlayingCurrentTrack) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlayingCurrentTrack ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlayingCurrentTrack ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingCurrentTrack ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refreshes the bar once a second while the service plays our track. It posts itself again
     * only while playing, so a pause ends the chain after one more update. A null seekBar or
     * service ends it at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())
                ) {

                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlaying = isSamePlaylist && (audioService.trackIndex == trackIndex);

                if (isPlaying) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtil.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            }
        }
    };

    //endregion


    //region UI Helpers

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            // Lazy lookup as in the progress handler, so hiding works even before any progress
            // event.
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // The label resets even when no bar exists.
        setCurrentTime("0:00");
    }

    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText!= null) {
            // STOPPED and READY show an empty line. Every other status shows its label. status
            // must not be null, because getLabel is called on it.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                String statusString = status.getLabel(Podcast32719_Episode.this);
                statusText.setText(statusString);
            }
        }
    }

    private void setStatusMessage(String message) {
        // Used for free-form messages such as buffering, errors and byte progress, which replace
        // the status label until the next update.
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText!= null) {
            statusText.setText(message);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }

    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    //endregion


    //region Track UI

    private void loadTrack(int newTrack) {
        // Ignores any index for which getItem returns no item, so trackIndex changes only to an
        // index that has an episode. Otherwise it fills in title, position, date and description,
        // then refreshes status, seek, menus and playback state.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrack);
            if (audioItem != null) {
                trackIndex = newTrack;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    // A date that parses becomes a relative span such as "5 min. ago", with
                    // minutes as the smallest unit and abbreviated words and months. A date that
                    // does not parse is shown raw.
                    Date dateObject = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (dateObject != null) {
                        date = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();

                    } else {
                        date = audioItem.pubDate;
                    }
                }

                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                // update track text
                TextView trackText = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The format receives the 1-based position and the size. For example, index 2
                    // in a playlist of 10 passes 3 and 10.
                    String index = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(index);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                // update date
                TextView dateTextView = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                // description
                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (description == null) {
                        // A null description shows the no_description text, and an empty one is
                        // shown as it is.
                        description = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(description);
                }

                // artist / core presentation property / secondary headline
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);

                String artistOrOther = "";
                boolean hasArtist = artistOrOther.length() > 0;
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistOrOther);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status line shows the cache status. The progress bar stays only while that
                // status is DOWNLOADING.
                updateCacheStatus(audioItem.url);
                CacheItem.CacheStatus status = getDownloadStatus(audioItem.url);
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // update seek
                restoreSeekProgress(audioItem.url);

                // update time display
                if (audioItem.duration > 0) {
                    // The item's duration is multiplied by 1000 to set the bar's max. For example,
                    // 125 gives 125000, so the bar uses a unit 1000 times finer than
                    // audioItem.duration.
                    setTotalTime(FormatUtil.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // These run last because each of them reads trackIndex, which has just been set.
                updateGotoItem();
                updateMenuItems();
                updatePlaybackState();

                getActivityTitleForAnalytics();
                String fragment = "Podcast (" + ItemIdHelper.getItemName(this, appItemId) + ")";
            }
        }
    }

    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean previousVisible = gotoCurrentItem.isVisible();
            // Visible when bound, a track is shown, the service holds this playlist and the
            // playlist's current index is not ours. The menu is invalidated only when visibility
            // actually changes.
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (previousVisible != newVisible) {
                gotoCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {

        // The visibility of each item is compared with its new value, and the menu is invalidated
        // at most once, only when something changed.
        boolean isInvalidating = false;

        if (audioCacheService != null && playlist != null) {
            String url = getCurrentItemUrl();

            boolean isCacheable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isCacheable() && !audioCacheService.isAvailable(url)) {
                isCacheable = true;
            }

            if (downloadItem != null) {
                boolean previousVisible = downloadItem.isVisible();
                boolean newVisible = isCacheable && canDownload(url);
                if (previousVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    isInvalidating = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean previousVisible = cancelDownloadItem.isVisible();
                // Cancel shows here only for DOWNLOADING, while onPrepareOptionsMenu also accepts
                // QUEUED.
                boolean newVisible = isCacheable && isDownloading(url);
                if (previousVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    isInvalidating = true;
                }
            }
            if (deleteItem != null) {
                boolean previousVisible = deleteItem.isVisible();
                boolean newVisible = audioItem != null && audioItem.isCacheable() && audioCacheService.isAvailable(getCurrentItemUrl());
                if (previousVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    isInvalidating = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                isInvalidating = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                isInvalidating = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                isInvalidating = true;
            }

        }

        if (isInvalidating) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current state to the controls in the same way the STATE_CHANGED
     * handler does. It reads the state directly and is used after loadTrack.
     */
    private void updatePlaybackState() {

        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updateControlButtons(playing);

            AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Playing) {
                updateSeekBar();
                startStatusBlink();
                String url = getCurrentItemUrl();
                CacheItem.CacheStatus status = resolveCacheStatus(url, CacheItem.CacheStatus.PLAYING);
                updateStatusText(status);
            } else if (state == AudioService.PlayerState.Paused) {
                stopStatusBlink();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlayerState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (audioCacheService != null && audioCacheService.isAvailable(audioItem.url)) {
                            return ;
                        } else {
                            String buffering = getString(R.string.buffering);
                            setStatusMessage(buffering);
                        }
                    }
                }
            } else if (state == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                startStatusBlink();

                String url = getCurrentItemUrl();
                CacheItem.CacheStatus status = resolveCacheStatus(url, CacheItem.CacheStatus.STOPPED);
                updateStatusText(status);
            }
        }

    }

    //endregion


    //region AudioItem

    private void pausePlayback() {
        // Pauses only when the service holds this playlist and is on this track. PAUSED is written
        // to the cache before the PAUSE intent goes out, so the stored status is already set when
        // the state broadcast arrives.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentItemUrl(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Needs a playlist and a valid trackIndex. The playlist is handed to the service first. The
     * item then picks the path: local or live plays directly, cached plays from the cache, and
     * otherwise the play mode chooses streaming or downloading first.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist == null) {
            return ;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return ;
        }

        if (audioService != null) {
            // setResumable(true) and player type 2 go with the playlist, so later state broadcasts
            // carry the type this screen filters on.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setResumable(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return ;

        // Local and live items skip all cache checks. The seek bar position is saved and sent as
        // SEEK_TO.
        if (audioItem.isLocal() || audioItem.isLive()) {
            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setPosition(audioItem.url, seekPosition);
            }

            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
            updateStatusText(status);

            startAudioService(intent);
            return ;
        }

        // Items reported stream-only, or not cacheable, stop here without a play request.
        if (audioItem.isStreamOnly()) {
            return ;
        }

        if (!audioItem.isCacheable()) {
            return ;
        }


        if (audioCacheService == null) {
            // just a sanity check
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return ;
        }

        // verify/resolve cache status
        boolean isAvailable = audioCacheService.isAvailable(audioItem.url);
        if (isAvailable) {
            // the easiest action is to play the file from the cache

            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", seekPosition);
            audioCacheService.setPosition(audioItem.url, seekPosition);

            // The status shows STREAMING when the service's current item is this URL and it is
            // streaming. Otherwise it shows PLAYING.
            CacheItem.CacheStatus status = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
            updateStatusText(status);

            startAudioService(intent);
            return ;
        } else {
            // STREAM mode plays over the network. PLAYING is shown instead of STREAMING when the
            // service is already playing this URL from the cache.
            if (playMode == PlayMode.STREAM) {
                // STREAM
                Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", seekPosition);
                audioCacheService.setPosition(audioItem.url, seekPosition);

                CacheItem.CacheStatus status = audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                updateStatusText(status);

                startAudioService(intent);

            } else {
                // DOWNLOAD FIRST

                if (!canDownload(audioItem.url)) {
                    return ;
                }

                // Download-first path. It stops when canDownload refuses, when the URL is null or
                // empty, or when storage is unavailable. Otherwise it saves the seek position and
                // requests a download with an autoplay PendingIntent.
                String url = audioItem.url;
                if (url == null || url.length() <= 0) {
                    return ;
                }

                if (!NetworkChecker.isStorageAvailable()) {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    return ;
                }

                int seekPosition = getSeekPosition();
                audioCacheService.setPosition(audioItem.url, seekPosition);

                boolean result = audioCacheService.requestDownload(url, false, true, Podcast32719.create(this, playlist, trackIndex, audioItem.title, RequestCodes.next()));
                // A false result from requestDownload is reported to the user as a toast.
                if (!result) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Allowed unless the URL is already QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Without a
     * cache service the answer is false.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
    }

    private CacheItem.CacheStatus getDownloadStatus(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        } else {
            // NONE is the "nothing known" status, which callers treat like an uncached item.
            return CacheItem.CacheStatus.NONE;
        }
    }

    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        // QUEUED counts here, and isDownloading below counts only the DOWNLOADING status.
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private boolean isCurrentTrack() {
        // Compares with the playlist's own current index and does not consult the service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        // True only while the bound service holds this playlist and its track index equals the
        // shown one.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    private int getSeekPosition() {
        // The bar is the single source of the start position for play requests. Without a bar the
        // position is 0.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Null or empty names never match. getCurrentItemUrl returns "" when nothing is loaded, so
     * broadcasts cannot match an unloaded screen.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentItemUrl());
    }

    private String getCurrentItemUrl() {
        // Returns the URL of the item at trackIndex, or "" when there is no playlist or no item.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.url;
            }
        }
        return "";
    }

    private void updateCacheStatus(String url) {
        // Without a cache service the status line is left unchanged.
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
            updateStatusText(status);
        }
    }

    /**
     * Returns the cache service's status for the file, or the fallback
     * when the cache service reports {@link CacheItem.CacheStatus#NONE}.
     *
     * @param filename       current audio filename (from playlist)
     * @param audioServiceFallback status to use when cache service has no status
     * @return resolved CacheStatus
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filename,
            CacheItem.CacheStatus audioServiceFallback) {
        CacheItem.CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        // NONE from the cache, or no cache service, gives the fallback. For example, NONE with
        // fallback PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
        if (status == CacheItem.CacheStatus.NONE) {
            status = audioServiceFallback;
        }
        return status;
    }

    private void restoreSeekProgress(String url) {
        if (audioCacheService == null) {
            return ;
        }

        int index = audioCacheService.getPosition(url);
        // Only a positive saved position moves the bar and the label.
        if (index > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(index);
                setCurrentTime(FormatUtil.formatTime(index));
            }
        }
    }

    private void startAudioService(Intent intent) {
        // The intent is started first so the service runs the command. If the service is not
        // connected yet, the same intent is used to bind and the flag is set. If it is connected,
        // the seek bar is refreshed at once.
        startService(intent);

        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    //endregion


    @Override
    protected void setContentView() {
        // Supplies the layout that the base class sets as this screen's content.
        setContentView(R.layout.audio_episode_main);
    }
}
