/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, stream,
 * rewind, download, cancel, delete or share it. In onStart the activity binds to an audio playback
 * service and an audio cache service and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them. The field trackIndex selects the displayed item. Most
 * helpers compare it and the playlist with the playback service's own playlist and track index to
 * decide whether a broadcast, a seek position or a menu entry applies to this screen. Player type
 * 2 tags the intents and service state that belong to this screen, and loadItem fills the header
 * views before the receivers and connections refresh status text, seek bar and menus as events
 * arrive.
 */
package ae.mivotro.idreesabkarMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
 * Detail screen for a single episode. Its state lives in instance fields that are filled by the
 * service connections and receivers, and several of them are cleared again in onStop.
 */
public class Podcast32718_Episode extends AndromoActivity {
    /**
     * Context menu ids, matched in onContextItemSelected. They only need to differ from each other
     * and from the ids that the base class handles.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int MENU_DOWNLOAD_ITEM = 12;
    private static final int MENU_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int MENU_STREAM_ITEM = 14;
    private static final int MENU_PLAY_ITEM = 15;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_REWIND_ITEM = 18;
    private static final int MENU_DELETE_ITEM = 19;

    /**
     * Static, so one helper is shared by every instance. It is used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Static flag that gates downloading. While it is false the options menu hides download,
     * cancel and delete, and the context menu offers no download entries.
     */
    private static boolean downloadEnabled;

    /**
     * audioBound becomes true only after the connection delivers a non-null service.
     * audioBindRequested is set as soon as bindService is called, so onStart does not bind twice
     * and onStop still unbinds when the connection never completed.
     */
    private boolean audioBound;
    private AudioService audioService;
    private boolean audioBindRequested;
    /**
     * The receiver fields are null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop nulls the field after unregistering it.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Same bound/requested pairing as for the audio service, applied to the cache service
     * connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on every blink tick to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible;
    /**
     * Last non-white swatch colour. It is applied to the player and header backgrounds.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist shown on this screen. It can be swapped for the playback service's own instance
     * when both describe the same playlist, so that the current index and player state are shared.
     */
    private Playlist playlist;
    /**
     * Options menu items cached by onCreateOptionsMenu. They are null until the menu is first
     * built, and every toggle checks for null.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The download bar, the time views and the status view are looked up lazily on first use and
     * then cached.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * -1 means the item id has not been looked up yet. onCreate resolves it once per instance.
     */
    int appItemId = -1;
    /**
     * Index of the displayed item in playlist, or -1 when nothing is loaded. loadItem sets it only
     * after playlist.getItem returns an item, and onCreate restores it from saved state.
     */
    private int trackIndex = -1;
    private boolean shareVisible = false;
    /**
     * Used to post the delayed status refresh that follows a delete broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * The findItem check adds each id at most once, even if several branches or repeated calls
     * request the same entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
        if (menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32718_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Cases that fully handle their action return true at once. Play, stream and a
     * download-and-play that found its item break instead and reach the shared return at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PLAY_ITEM: {
                // playMode is read from the preferences in onStart, so a long press on play
                // follows the same stream-or-download rule as a tap.
                startPlayback(playMode);
                break;
            }
            case MENU_STREAM_ITEM: {
                startPlayback(PlayMode.STREAM);
                break;
            }
            case MENU_STOP_ITEM: {
                // Stop is sent only when the service is playing this screen's playlist. It goes
                // through an intent rather than a direct call, so the service handles it like any
                // other stop request.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case MENU_PAUSE_ITEM: {
                if (isCurrentPlaying()) pausePlayback();
                return true;
            }
            case MENU_REWIND_ITEM: {
                // isPlaylistActive guarantees that audioService is non-null here. Rewind also
                // resets the saved cache position of the service's current item, so a later play
                // from the cache starts at zero.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) cacheService.setPosition(currentItem.url, 0);
                    }

                    // The visible seek bar is reset only when the displayed track is the one the
                    // service is on. Otherwise the bar keeps the displayed item's own saved
                    // position.
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            }
            case MENU_DELETE_ITEM: {
                // When the cache service is bound it is called directly. Otherwise the same
                // request goes out as a service intent carrying the URI, so delete works before
                // the bind completes.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            case MENU_DOWNLOAD_ITEM: {
                if (cacheService != null) {
                    // The intent fallback below sends the same URI with the autoplay extra set to
                    // false.
                    cacheService.requestDownloadDefault(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case MENU_DOWNLOAD_AND_PLAY_ITEM: {
                // The PendingIntent rebuilds this screen for the same playlist and track once the
                // download finishes. A fresh request code from RequestCodes.next keeps it distinct
                // from other pending intents.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = Podcast32718.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.requestDownload(getCurrentFile(), false, true, pi);
                        } else {
                            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", true);
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        // Also reached with no playlist or no item. In that case nothing is
                        // requested and the case returns true below.
                        break;
                    }
                }
                return true;
            }
            case MENU_CANCEL_DOWNLOAD_ITEM: {
                // There is no intent fallback here, so cancel has no effect until the cache
                // service is bound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32718_activity_title);

        // Replaces the music_controls placeholder with episode_controls. With an inflated id of
        // NO_ID, ViewStub leaves the inflated root's own id unchanged.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The buttons are registered for the context menu, so a long press opens the download,
        // stream and rewind choices that onCreateContextMenu builds.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        if (appItemId == -1) appItemId = ItemIdHelper.getItemId(this, Podcast32718.class.getName());

        // Only the index is restored here. When the playlist is not yet known, onStart loads the
        // item later because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) loadItem(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int receivedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // Grab the correct playlist, and then set the current item.
                playlist = Podcast32718_PlaylistManager.getCurrentPlaylist();
                loadItem(receivedIndex);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, adLayout);

        // Volume buttons default (music) stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Color.WHITE makes applyThemeColor read the text colour from the toolbar theme instead of
        // using the value passed in.
        applyThemeColor(Color.WHITE);
    }

    /**
     * Entries depend on cache status and play state. With no cache service or no playlist, only
     * the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View targetView, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, targetView, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) return;
        AudioItem audioItem = playlist.getItem(trackIndex);

        // First branch: the item can be cached but is not yet on disk. Play is not offered here;
        // the item can be downloaded or streamed instead.
        if (audioItem != null && audioItem.isCacheable() && !cacheService.isAvailable(getCurrentFile())) {
            // Download entries need the static flag and a status other than queued, downloading,
            // downloaded or playing.
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY_ITEM, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD_ITEM, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD_ITEM, R.string.audio_context_menu_cancel_download);
            }

            String uri = getCurrentFile();
            // Stream is offered only when the cache status is none of streaming, downloading,
            // downloaded, playing or paused. For example, NONE or CANCELLED allows it.
            boolean canStream = false;
            if (cacheService != null) {
                CacheItem.CacheStatus status = cacheService.getStatus(uri);
                canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
            }
            if (canStream) {
                addMenuItem(menu, MENU_STREAM_ITEM, R.string.audio_context_menu_stream);
            }
            // Pause appears only when this track is the service's current track and playing. Stop
            // also appears while it is paused.
            if (isCurrentPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE_ITEM, R.string.audio_context_menu_pause);
            }
            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP_ITEM, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // Reached for items that are local, not cacheable or already cached, with no audio
            // service bound. isCurrentPlaying is then false, so play is the only entry added.
            if (!isCurrentPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, MENU_PLAY_ITEM, R.string.audio_context_menu_play);
            }
        } else {
            // Bound service: play and pause exclude each other, and stop is added whenever this
            // track is playing or paused.
            if (!isCurrentPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, MENU_PLAY_ITEM, R.string.audio_context_menu_play);
            }
            if (isCurrentPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE_ITEM, R.string.audio_context_menu_pause);
            }
            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP_ITEM, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered in every branch once the seek bar is past zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND_ITEM, R.string.audio_context_menu_rewind);
        }
        // cacheService is non-null here because of the early return above.
        if (cacheService.isAvailable(getCurrentFile())) {
            addMenuItem(menu, MENU_DELETE_ITEM, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When shareVisible is false the share item is removed, so it cannot be selected.
        if (shareVisible) {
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

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) return;
        setIntent(intent);
        // If there is a current playlist, use it.  Otherwise keep using whatever we had.
        Playlist currentPlaylist = Podcast32718_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) playlist = currentPlaylist;
        int newPosition = intent.getIntExtra("TRACK_INDEX", -1);
        // A missing or -1 index keeps the displayed track. loadItem also ignores indexes that
        // playlist.getItem cannot resolve.
        if (newPosition != -1) loadItem(newPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Jumps to the playlist's current index. A toast appears when the index is -1 or
                // there is no playlist.
                if (playlist != null) {
                    int playlistTrackIndex = playlist.getCurrentIndex();
                    if (playlistTrackIndex != -1) loadItem(playlistTrackIndex);
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                // Same rewind steps as the context menu entry.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) cacheService.setPosition(currentItem.url, 0);
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.requestDownloadDefault(getCurrentFile(), false);
                } else {
                    intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.share: {
                // Builds "title (author, subtitle, date) url". For author A, empty subtitle, a
                // parseable date D and URL U this gives "T (A, D) U". When no item is found, the
                // activity title is shared on its own.
                String text = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String author = audioItem.artist;
                        String subtitle = audioItem.album;
                        String pubDate = audioItem.pubDate;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);
                        if (hasAuthor || hasSubtitle || hasDate) {
                            // The parenthesis is opened only when at least one of author, subtitle
                            // or date is non-empty.
                            title = title + " (";
                            if (hasAuthor) {
                                title = title + author;
                                if (hasSubtitle) {
                                    title = title + ", " + subtitle;
                                }

                                if (hasDate) {
                                    // The date is added only if DateParser can parse it, and it is
                                    // formatted as an abbreviated date without time.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSubtitle) {
                                title = title + subtitle;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            // With only a date present, it follows "(" directly, without a
                            // separating comma.
                            if (hasDate && !hasAuthor && !hasSubtitle) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title = title + ")";
                        }

                        // text stays empty when no item was found, so title keeps the activity
                        // title.
                        text = title + " " + audioItem.url;
                    }
                    if (text.length() > 0) title = text;
                }
                intent = new Intent(Intent.ACTION_SEND);
                // MIME type
                intent.setType("text/plain");
                // Add data to the intent, the receiving app will decide what to do with it.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                // The text goes through the listening_to format string, with the built title as
                // its argument.
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        // Shared launch for the preferences screen and the share intent.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(hasPlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
            } else {
                gotoItem.setVisible(false);
            }
        }

        // Download requires the file to be cacheable, not yet available, and in a downloadable
        // status. Cancel here shows for queued or downloading files. Delete shows for cacheable
        // files that are available.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canCacheFile = (audioItem != null && audioItem.isCacheable() && !cacheService.isAvailable(uri));
            if (downloadItem != null) downloadItem.setVisible(canCacheFile && canDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canCacheFile && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isCacheable() && cacheService.isAvailable(getCurrentFile()));
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The index is stored under "Track" and read back by onCreate.
        super.onSaveInstanceState(savedInstanceState);
        // Store the index of the displayed track
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The manager's current playlist is used only when none was set by onCreate, onNewIntent
        // or a connection.
        if (playlist == null) playlist = Podcast32718_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            int receivedIndex = -1;
            // If available, use the index of the currently loaded track.
            if (trackIndex != -1) {
                // A track already loaded takes priority over the intent's TRACK_INDEX. The item is
                // reloaded so its views and status are refreshed after a stop.
                receivedIndex = trackIndex;
                loadItem(receivedIndex);
            } else {
                // If no track is loaded yet, use the index passed in via the intent.
                Intent intent = getIntent();
                if (intent != null) {
                    receivedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (receivedIndex != -1) {
                        loadItem(receivedIndex);
                    }
                }
            }
        }

        // Reread on every start, so a change made on the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Perform the rest of our initialization work.
        if (!audioBound && !audioBindRequested) {
            // Player type 2 in the start intent identifies this screen's kind of player to the
            // service.
            audioBindRequested = true;
            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running as a started
            // service after onStop unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.loadFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast32718_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. This pairs with
        // onStop, which unregisters it and nulls the field.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // onStop nulls seekBar, so setupSeekBar looks the view up again here.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        // Unbinds when a bind was only requested too, since bindService has already registered the
        // connection. Both flags are cleared so the next onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared view references are looked up again lazily by the helpers.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;

            LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null) playerLayout.setBackgroundColor(toolbarColor);

            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) headerLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Tracks cache events for the displayed file. Every branch except LOADED compares the
     * broadcast URI with getCurrentFile and ignores events for other episodes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32718_cache.dat"))) {
                    // Refresh the status of the current item.
                    updateCacheMenu();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateCacheMenu();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded and already-in-cache are handled alike: hide the bar, refresh the
                // menus, show the downloaded status and record it in the cache.
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenu();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // When the playback service is bound, its position is stored with the
                        // status. Otherwise only the status is written.
                        int position = audioService != null ? audioService.getPosition() : -1;
                        if (position != -1) {
                            cacheService.setPositionAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showStatusText(context.getString(R.string.status_deleted));
                    // Give the user some momentary feedback about the delete taking place.
                    if (handler != null) {
                        // The deleted text stays for 4500 ms, then is replaced by the real play or
                        // cache status and the menu is refreshed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Show the actual status of the just-deleted file.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateCacheMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast32718_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenu();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache error broadcasts carry the URI in the FILE extra, not in FROM_URI.
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, message));
                    } else showCacheStatus(CacheItem.CacheStatus.ERROR);
                    updateCacheMenu();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATUS");
                    if (statusString != null) {
                        // Enum.valueOf needs an exact constant name. Any other string throws
                        // IllegalArgumentException.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        showCacheStatus(status);
                        updateCacheMenu();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service's events onto the displayed episode. State and position changes
     * apply only when they concern the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATE");
                int playerType = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("ae.mivotro.idreesabkarMp3.extra.CURRENT_ITEM");

                // Check to ensure that the state change notification is for the
                // current podcast and current track which is being displayed.
                if (playerType != 2 ||
                        playlist == null || audioItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !audioItem.isSameItem(playlist.getCurrentItem())) {
                    // Reached when the broadcast comes from another player type, has no item, or
                    // the playlist's current index or item is not the displayed one. For example,
                    // the service playing track 2 while track 4 is shown resets the bar and shows
                    // the play button.
                    resetSeekBar();
                    setPlayingView(false);
                    startBlink();
                } else {
                    // Enum.valueOf needs the exact PlayerState name in the STATE extra.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    setPlayingView(state == AudioService.PlayerState.Playing);

                    // This code will manage the blinking text view.
                    CacheItem.CacheStatus status;
                    // Playing: setupSeekBar restarts the once-a-second progress updates. The
                    // status comes from the cache, falling back to PLAYING when the cache reports
                    // NONE.
                    if (state == AudioService.PlayerState.Playing) {
                        setupSeekBar();
                        startBlink();
                        status = getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                    } else if (state == AudioService.PlayerState.Paused) {
                        // Paused stops the blinking and shows the PAUSED label.
                        stopBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        status = getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    } else if (state == AudioService.PlayerState.Preparing) {
                        // Preparing shows buffering only for cacheable items that are not yet on
                        // disk. It returns before the status label is set.
                        startBlink();
                        if (playlist != null) {
                            AudioItem displayedItem = playlist.getItem(trackIndex);
                            if (displayedItem != null && displayedItem.isCacheable() && (cacheService == null || !cacheService.isAvailable(displayedItem.url))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else return;
                    // States other than the four handled above return earlier without changing the
                    // label.
                    showCacheStatus(status);

                    // The goto item is refreshed only on Playing, when the service's current track
                    // can have moved.
                    if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing) {
                        updateGotoItem();
                    }
                }
            } else if ("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILE");
                // Check to ensure that the position change notification is for the
                // currently selected file being displayed.
                if (isCurrentFile(file)) {
                    // The seek position is applied to the bar and also saved in the cache, so a
                    // later visit resumes at it.
                    int position = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        showCurrentTime(FormatUtil.formatTime(position));
                    }
                    // Runs even when the seek bar view is missing.
                    if (cacheService != null) cacheService.setPosition(file, position);
                }
            } else if ("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text.
            } else if ("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track. loadItem ignores -1 or any index the
                // playlist cannot resolve.
                if (newIndex != trackIndex) {
                    // The playlist for the service has changed the currently loaded item.  Refresh.
                    loadItem(newIndex);
                }
            } else if ("ae.mivotro.idreesabkarMp3.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the playback service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shared by the pause button and, while playing, the buttons area.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts playback with the preferred play mode, including the download-first path.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * These field initializers run at construction, before onCreate attaches the listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Download progress for the displayed file. Each branch checks FROM_URI against
     * getCurrentFile.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long current = intent.getLongExtra("ae.mivotro.idreesabkarMp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("ae.mivotro.idreesabkarMp3.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows "x of y" and both counts go through
                    // FormatUtil.scaleBytes before use as the bar's int progress and max. With
                    // total 0, only the byte count text is shown.
                    if (total > 0) {
                        String text = FormatUtil.formatProgressOfTotal(context, current, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(text);
                        int progress = FormatUtil.scaleBytes(current);
                        int max = FormatUtil.scaleBytes(total);
                        if (downloadProgress == null)
                            downloadProgress = findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max. For example, 50 of
                            // 100 stays visible and 100 of 100 is hidden.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String text = FormatUtil.formatProgress(context, current, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(text);
                    }
                    updateCacheMenu();
                }
            } else if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenu();
                }
            } else if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, message));
                    } else showCacheStatus(CacheItem.CacheStatus.ERROR);
                    // Errors and cancels also hide the bar, since no more progress events will
                    // follow.
                    hideDownloadProgress();
                    updateCacheMenu();
                }
            }
        }
    }

    /**
     * Connects this screen's playlist with the service's. Whichever playlist the service is
     * actively playing wins.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // If the binder's reference yields null, the method returns early and audioBound stays
            // false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) return;

            audioBound = true;

            // Now that the service is known, the seek bar can show the live position.
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this screen's playlist and is tagged with player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // See if service is actually using our desired playlist, and if so, use it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: adopt the service's instance so the current index and
                        // player state are shared.
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
                            servicePlaylist.playerState != AudioService.PlayerState.Playing &&
                            servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                        // The service holds some other playlist that is not active.
                        // Assign the desired playlist.
                        audioService.setPlaylist(playlist);
                        // Another playlist that is not preparing, playing or paused is replaced.
                        // An active one is left untouched.
                        audioService.playerType = 2;
                    }
                }

                // Refreshes the goto item visibility, which depends on the service's playlist.
                supportInvalidateOptionsMenu();

                // Paused on the displayed track stops the blinking set up earlier.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, this screen adopts the service's non-empty type-2
                // playlist when its recorded class name equals or partly matches this activity's
                // class name.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNamePart)) {
                        playlist = servicePlaylist;
                        loadItem(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheBound is set before the null check, so it is true even when the binder's
            // reference is null.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Loads the shared cache index, then merges the podcast-specific file into it.
                cacheService.loadFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast32718_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.url);
                        // The saved position is skipped when the service is on this track, since
                        // the live position arrives from the service instead.
                        boolean skipProgress = (audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex;
                        if (!skipProgress) updateProgressFromCache(audioItem.url);
                    }
                    updateCacheMenu();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible. Nothing happens
     * before that view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Default until onStart reads the preferred mode.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Polls the service once per second. It posts itself again only while playing, so a pause or
     * stop ends the loop, and setupSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Only update the current position if there is an active playlist, and that
                // playlist contains the item currently being shown.
                boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                // The bar is updated only when the service is on the displayed track. Positions of
                // 0 or less show as 0:00.
                if (isCurrentPlaylist) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        showCurrentTime(FormatUtil.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Checks only the playlist, not the track. Compare isCurrentPlaying, which also requires the
     * service's track index to match.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The view is always looked up again. Without a bound service nothing else happens.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            // Ensure that the seekbar display times match what is available in the service
            boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

            // Live path: when the service is prepared on the displayed track, max, position and
            // total come from the service.
            if (audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    showCurrentTime(FormatUtil.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    showTotalTime(FormatUtil.formatTime(duration));
                } else {
                    showTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                // See if there is an item loaded in the current space.
                AudioItem currentItem = null;
                // Otherwise the position comes from the cache's saved value for the displayed
                // item.
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }

                // Without a cache service or item, only the bar is reset and the time text is left
                // as is.
                if (cacheService == null || currentItem == null) {
                    seekBar.setProgress(0);
                } else {
                    int position = cacheService.getPosition(currentItem.url);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        showCurrentTime(FormatUtil.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
            }

            // Only user drags act. The service seeks only when it is on this track, but the cache
            // position is saved in every case, so the next startPlayback resumes there through
            // getSavedProgress.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar tempSeekBar,
                                                      int progress, boolean fromUser) {
                            // Even saving the dragged position requires the playback service to be
                            // bound.
                            if (fromUser) {
                                if (audioService != null) {
                                    boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

                                    if (isCurrent) {
                                        audioService.seekTo(progress);
                                    }

                                    showCurrentTime(FormatUtil.formatTime(progress));
                                    if (cacheService != null) cacheService.setPosition(getCurrentFile(), progress);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            // Shows pause only when the service is playing the displayed track.
            setPlayingView(audioService.isPlaying() && isCurrent);

        }
    }

    /**
     * NONE when the cache service is unbound.
     */
    private CacheItem.CacheStatus getStatusOf(String uri) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }
        return status;
    }

    /**
     * Falls back to defaultStatus when the cache reports NONE or is unbound. For example, unbound
     * with PLAYING as the default gives PLAYING.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return defaultStatus;
    }

    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(uri));
        }
    }

    /**
     * Only positive saved positions are applied. A zero leaves the bar as it was.
     */
    private void updateProgressFromCache(String uri) {
        int progress = 0;
        if (cacheService != null) {
            progress = cacheService.getPosition(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    showCurrentTime(FormatUtil.formatTime(progress));
                }
            }
        }
    }

    /**
     * Empty or null never matches, even though getCurrentFile returns "" when nothing is loaded.
     */
    private boolean isCurrentFile(String file) {
        return ((file != null && file.length() > 0) && (file.equals(getCurrentFile())));
    }

    /**
     * False when unbound. Any status other than queued, downloading, downloaded or playing allows
     * a download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) return false;
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index, unlike isCurrentPlaying, which uses the service's
     * track index.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) return false;
        return cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist on the displayed track, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * "" when no playlist or item is available. Callers pass it on as the URI.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Toggles only the items whose visibility actually changes, and invalidates the menu once at
     * the end when at least one changed.
     */
    private void updateCacheMenu() {
        boolean needsUpdate = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean cacheable = (audioItem != null && audioItem.isCacheable() && !cacheService.isAvailable(uri));

            if (downloadItem != null) {
                boolean downloadable = cacheable && canDownload(uri);
                if (downloadItem.isVisible() != downloadable) {
                    downloadItem.setVisible(downloadable);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Unlike onPrepareOptionsMenu, cancel here is shown only while the status is
                // DOWNLOADING.
                boolean canCancel = cacheable && isDownloading(uri);
                if (cancelDownloadItem.isVisible() != canCancel) {
                    cancelDownloadItem.setVisible(canCancel);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean canShow = audioItem != null && audioItem.isCacheable() && cacheService.isAvailable(getCurrentFile());
                if (deleteItem.isVisible() != canShow) {
                    deleteItem.setVisible(canShow);
                    needsUpdate = true;
                }
            }
        } else {
            // With no cache service or playlist, all three items are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    needsUpdate = true;
                }
            }
        }
        if (needsUpdate) supportInvalidateOptionsMenu();
    }

    private void updateGotoItem() {
        if (gotoItem != null) {
            // Revealed when the service runs this playlist and its current index is not the
            // displayed track.
            boolean reveal = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if (gotoItem.isVisible() != reveal) {
                gotoItem.setVisible(reveal);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Both time views are cached on first lookup.
     */
    private void showCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void showTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Resets the bar to zero and the time text to 0:00. The total time is left unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        showCurrentTime("0:00");
    }

    /**
     * STOPPED and READY show no text. Every other status uses its own label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusView == null)
            statusView = findViewById(R.id.status_text);
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
            } else statusView.setText(status.getLabel(this));
        }
    }

    private void showStatusText(String text) {
        if (statusView == null)
            statusView = findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Finds the bar lazily and hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Validates the index through getItem before committing it, fills the header views, then
     * refreshes cache status, saved progress, duration, menus and finally playback status.
     */
    private void loadItem(int newIndex) {
        if (playlist != null) {
            // Check for valid index in load case before updating.  This will
            // help to avoid setting a trackIndex which won't work with
            // getItem().
            AudioItem item = playlist.getItem(newIndex);
            if (item != null) {
                trackIndex = newIndex;
                String title = item.title;
                String description = item.description;
                String dateStr = "";

                // A parseable date becomes relative text at minute resolution. An unparseable one
                // is shown as the raw string.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date pubDate = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (pubDate != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Use actual string
                        dateStr = item.pubDate;
                    }
                }

                TextView view = findViewById(R.id.title_text);
                if (view != null) view.setText(title);

                view = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The counter is 1-based. Index 0 in a 12-item playlist shows with arguments 1
                    // and 12.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (view != null) {
                        view.setText(trackString);
                        view.setVisibility(View.VISIBLE);
                    }
                } else if (view != null) {
                    view.setVisibility(View.GONE);
                }

                view = findViewById(R.id.date_text);
                // The date row is hidden when no date text was produced.
                if (dateStr != null && dateStr.length() > 0) {
                    if (view != null) {
                        view.setText(dateStr);
                        view.setVisibility(View.VISIBLE);
                    }
                } else if (view != null) view.setVisibility(View.GONE);

                view = findViewById(R.id.description_text);
                if (view != null) {
                    // A null description shows the placeholder string. An empty one is kept.
                    if (description == null)
                        description = getString(R.string.no_description);
                    view.setText(description);
                }

                view = findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artist = findViewById(R.id.artist_text);

                String itemArtist = "";
                if (itemArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(itemArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                // The cache status is shown first. updatePlaybackStatus below overrides it when
                // the service is bound.
                updateCacheStatus(item.url);
                // The progress bar stays visible only while this item is downloading.
                if (getStatusOf(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                updateProgressFromCache(item.url);

                // item.duration is multiplied by 1000 for the bar's max. For example, 1800 becomes
                // 1800000. Durations of 0 or less leave max and total time as they were.
                if (item.duration > 0) {
                    showTotalTime(FormatUtil.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Visibility of the goto and cache items depends on the newly set trackIndex.
                updateGotoItem();
                updateCacheMenu();

                // Update the playback state display
                updatePlaybackStatus();

                getActivityTitleForAnalytics();
                String analyticsViewName = "Podcast (" + ItemIdHelper.getItemName(this, appItemId) + ")";
            }
        }
    }

    /**
     * Does nothing while unbound. Reads the player state from the service and applies the same
     * state handling as the broadcast receiver.
     */
    private void updatePlaybackStatus() {
        if (audioService == null) return;

        setPlayingView(audioService.isPlaying());

        AudioService.PlayerState playState = audioService.getState();
        CacheItem.CacheStatus status;
        // Playing prefers the cache status, falling back to PLAYING. Stopped falls back to
        // STOPPED, and paused always shows PAUSED.
        if (playState == AudioService.PlayerState.Playing) {
            setupSeekBar();
            startBlink();
            status = getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
        } else if (playState == AudioService.PlayerState.Paused) {
            stopBlink();
            status = CacheItem.CacheStatus.PAUSED;
        } else if (playState == AudioService.PlayerState.Stopped) {
            resetSeekBar();
            startBlink();
            status = getCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
        } else if (playState == AudioService.PlayerState.Preparing) {
            // Preparing shows buffering for uncached cacheable items, then returns without setting
            // a status label.
            startBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && (cacheService == null || !cacheService.isAvailable(audioItem.url))) {
                    showStatusText(getString(R.string.buffering));
                }
            }
            return;
        } else return;

        showCacheStatus(status);
    }

    /**
     * Exactly one of the play and pause buttons is visible. Tapping the buttons area runs the
     * matching action.
     */
    private void setPlayingView(boolean isPlaying) {
        if (playButton == null) playButton = findViewById(R.id.play);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            // The area's listener switches so that a tap pauses while playing and plays otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * The seek bar's progress is the resume point for startPlayback, or 0 when the bar view is
     * missing.
     */
    private int getSavedProgress() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Default tint until applyThemeColor replaces it.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Changes the colors of the play/pause buttons and the player text items.
     * @param color New color, or -1 to take the color from the toolbar theme.
     */
    private void applyThemeColor(int color) {
        // Color.WHITE makes the method read the toolbar theme's text colour. If the theme
        // attribute is not found, textColor keeps its previous value. Any other colour is used as
        // given.
        if (color == Color.WHITE) {
            // Look through theme, getting the color set for toolbar_theme.
            int resId = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                android.content.res.Resources.Theme theme = ThemeHelper.obtainTheme(this, resId);
                int styleColor = ThemeHelper.getTextColor(theme);
                textColor = styleColor;
                color = styleColor;
            }
        } else {
            textColor = color;
        }

        // Set play/pause button tint.
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            // SRC_IN replaces the icon's colour with textColor while keeping its shape.
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Set text to player widget for new color:
        TextView tv = findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(textColor);
        tv = findViewById(R.id.status_text);
        if (tv != null) tv.setTextColor(textColor);
        tv = findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(textColor);

        tv = findViewById(R.id.track_text);
        if (tv != null) tv.setTextColor(textColor);
        tv = findViewById(R.id.date_text);
        if (tv != null) tv.setTextColor(textColor);
    }

    /**
     * Stops the timer. The time view keeps whatever visibility it had at the last tick.
     */
    private void stopBlink() {
        if (blinkTimer != null) blinkTimer.stop();
    }

    private void startBlink() {
        // Does nothing until currentTimeView has been cached by showCurrentTime. The view is made
        // visible as the timer starts.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startPlayback(PlayMode playMode) {
        // Needs a valid track index. When the service is bound it first receives this playlist,
        // type 2 and resumable mode, so the TRACK_INDEX extra refers to this playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setResumable(true);
            }

            // Local and live items play directly. Cacheable items that are not stream-only play
            // from the cache when available, and otherwise stream or download depending on
            // playMode.
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem == null) return;

            // Decide whether to simply stream what's online, or to download first.
            if (audioItem.isLocal() || audioItem.isLive()) {
                Intent serviceIntent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
                // The seek bar position is sent as SEEK_TO and also stored in the cache, so both
                // start points agree.
                int seekTo = getSavedProgress();
                serviceIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", seekTo);
                if (cacheService != null) cacheService.setPosition(audioItem.url, seekTo); // Just in case.
                showCacheStatus(CacheItem.CacheStatus.PLAYING);
                startPlaybackService(serviceIntent);
            } else if (!audioItem.isStreamOnly() && audioItem.isCacheable()) {
                if (cacheService != null) {
                    // Cached file: the status shows STREAMING if the service is already streaming
                    // this file, and PLAYING otherwise.
                    if (cacheService.isAvailable(audioItem.url)) {
                        Intent serviceIntent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);

                        int seekTo = getSavedProgress();
                        serviceIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", seekTo);
                        cacheService.setPosition(audioItem.url, seekTo); // Just in case.

                        // Show desired status message before reaching preparation state.
                        CacheItem.CacheStatus status;
                        if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
                            status = CacheItem.CacheStatus.STREAMING;
                        } else {
                            status = CacheItem.CacheStatus.PLAYING;
                        }
                        showCacheStatus(status);

                        startPlaybackService(serviceIntent);
                    } else {
                        // Stream mode: PLAYING is shown when the service is already playing this
                        // file from the cache, and STREAMING otherwise.
                        if (playMode == PlayMode.STREAM) {
                            Intent serviceIntent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);

                            int seekTo = getSavedProgress();
                            serviceIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", seekTo);
                            cacheService.setPosition(audioItem.url, seekTo); // Just in case.

                            CacheItem.CacheStatus status;
                            if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingCached()) {
                                status = CacheItem.CacheStatus.PLAYING;
                            } else {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            showCacheStatus(status);

                            startPlaybackService(serviceIntent);
                        } else if (canDownload(audioItem.url)) {
                            // Download-first mode needs a downloadable status, a non-empty URL and
                            // available storage. The autoplay PendingIntent plays the item once
                            // the download completes.
                            if (audioItem.url != null && audioItem.url.length() > 0) {
                                if (NetworkChecker.isStorageAvailable()) {
                                    // Saving the position first lets the autoplay after the
                                    // download resume where the bar was.
                                    cacheService.setPosition(audioItem.url, getSavedProgress());
                                    boolean result = cacheService.requestDownload(audioItem.url, false, true, Podcast32718.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()));
                                    // A false result from requestDownload is reported with a
                                    // toast.
                                    if (result == false) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // Cacheable items cannot play while the cache service is unbound, so a toast
                    // reports it.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The service is started before binding, so it keeps playing after unbind. When already bound,
     * the seek bar is set up directly; otherwise the connection callback does it.
     */
    private void startPlaybackService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void pausePlayback() {
        // Only pauses when the service is on the displayed track. The cache status is marked
        // PAUSED before the pause intent is sent.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);

            Intent serviceIntent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Looks the bar up lazily. It returns null when the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

}
