/*
 * Shows one podcast playlist in a RecyclerView and controls playback, downloads and ringtone
 * setting for its episodes through background services. onStart binds an audio service and a cache
 * service and registers four local broadcast receivers; onStop saves the playlist, cancels the
 * cache sync task, unbinds both services and unregisters the receivers. An expandable playlist
 * comes from a playlist-manager service, which loads a saved JSON copy or expands the feed and
 * answers by broadcast; otherwise resource arrays build it. When a service connects or the cache
 * file loads, a background task reconciles cache entries with disk files and the player's current
 * item.
 */
package ae.mivotro.idreesabkarMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Receives row callbacks from the playlist adapters, such as opening an episode and filling a
 * context menu, and serves as the click listener for the playback controls handled in onClick.
 */
public class Podcast32718
        extends AndromoActivity
        implements PlaylistAdapter.EpisodeOpenListener,
                   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter2.AdapterPlayListener,
                   PlaylistAdapter2.AdapterCacheListener,
                   View.OnClickListener
{
    // Views
    protected RecyclerView     recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up once in onCreate from the class name through ItemIdHelper; -1 means not yet
     * resolved. The share actions use it to name the app item when no track text is available.
     */
    int appItemId = -1;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Gates the two download entries (groups 11 and 12) in populateContextMenu; while it is false,
     * those entries are left out of every row menu.
     */
    private static boolean downloadEnabled;

    private AudioService audioService;

    /**
     * audioBound becomes true only once onServiceConnected runs, while audioBindRequested is set
     * as soon as bindService is called. onStart checks both so that a bind still in flight is not
     * requested twice, and onStop unbinds when either one is set.
     */
    private boolean           audioBound = false;
    private boolean           audioBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Same pairing as the audio flags: requested is set on bindService, bound is set on
     * connection, and onStop clears both together.
     */
    private boolean           cacheBound;
    private boolean           cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver   ringtoneReceiver;
    /**
     * These flags gate context-menu actions. The three tone flags allow groups 1 to 3 in
     * onContextItemSelected, shareEnabled adds and allows the per-row share entry, and
     * shareVisible decides in onCreateOptionsMenu whether the toolbar share item is pinned or
     * removed.
     */
    private boolean               canSetRingtone = false;
    private boolean               canSetNotification = false;
    private boolean               canSetAlarm = false;
    private boolean               shareEnabled = false;
    private boolean               shareVisible = false;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text put into the track title view by setStatusText; it is saved in onSaveInstanceState
     * and shown again in onCreate after recreation.
     */
    private String statusText;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has run with needRefreshAction set.
     * progressWhenReady remembers a request to show refresh progress that arrived before that item
     * existed, so onCreateOptionsMenu can replay it. Both booleans and playlistExpandable survive
     * recreation through the saved state bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private Playlist playlist;
    private AudioCache audioCache;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Flipped on every blinkTimer tick so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    private int swatchColor;

    /**
     * Hold the tone kind (1 to 3) and the track index across the rationale dialog, the runtime
     * permission request and the system settings screen, each of which answers asynchronously. -1
     * in either field means nothing is pending, and onActivityResult resumes only when both are
     * set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Cleared in onCreate, then consumed and cleared again by refreshList or onServiceConnected;
     * when it is set and no explicit track is pending, track 0 starts.
     */
    private boolean autoPlayFirst;

    /**
     * Only the most recently started sync task is kept here. onStop cancels it and drops the
     * reference, so the task stops iterating once the services are released.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences on every onStart, so a change made on the preferences
     * screen takes effect when this screen comes back.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created lazily and reused by setRepeatMode, so tapping repeat several times replaces the
     * text of the visible toast instead of queuing new ones.
     */
    private Toast toast = null;


    // Current item metadata dialog

    boolean showingTrackInfo;
    /**
     * These fields hold what the track info dialog (id 2) shows. onSaveInstanceState writes them
     * out and onCreate reads them back, so the dialog can be rebuilt with the same text and scroll
     * offset after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Stream URL whose last metadata request returned null. isNewUrl compares against it so the
     * dialog skips a second request for the same stream. volatile makes a write made on one thread
     * visible to reads on another.
     */
    volatile String lastBadUrl;
    /**
     * Item whose info is being fetched while progress dialog 3 is shown, and null otherwise. It is
     * parceled into the saved state, and a non-null value at onCreate makes the playlist load with
     * a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata or tag task, kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    private int titleTextColor = 0xDFFFFFFF;
    private int subtitleTextColor = 0xDFFFFFFF;

    // Permission request codes, one per tone kind
    private final static int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * These values equal the context-menu group ids 1 to 3 and the kinds passed to
     * setToneWithPermission. That method uses the kind itself as the runtime permission request
     * code, so onRequestPermissionsResult can tell which tone to set.
     */
    private final static int RINGTONE_TYPE_NOTIFICATION = 2;
    private final static int RINGTONE_TYPE_ALARM = 3;

    /**
     * Wraps the play intent in a service PendingIntent; case 11 of onContextItemSelected hands it
     * to a download request with autoplay set. With flags 0, a PendingIntent matching an existing
     * intent and request code is reused with the old extras, so each caller passes a fresh
     * RequestCodes.next() value to keep its own track's extras.
     */
    static PendingIntent buildPlayPendingIntent(
            Context context, Playlist playlist,
            int trackIndex, String title, int requestCode)
    {
        PendingIntent retValue;

        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        retValue = PendingIntent.getService(context, requestCode, intent, 0);

        return retValue;
    }

    /**
     * Builds the PLAY action for AudioService. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix, and a title only when it
     * is non-empty. It also carries a nested PendingIntent that starts the playlist manager's load
     * for the same JSON file this screen saves to.
     */
    private static Intent buildPlayIntent(
            Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32718_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
        {
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TITLE", title);
        }

        Intent loadIntent = Podcast32718_PlaylistManager.buildLoadIntent(context, "Podcast32718_playlist.json");

        // Each call draws a new request code, so load PendingIntents built for different play
        // requests stay distinct.
        PendingIntent loadPlaylistIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);

        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

        return intent;
    }

    /**
     * Returns "podcast_event": the lowercase form of "Podcast" followed by "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for five audio-service actions and unregistered in onStop. Every
     * broadcast is dropped unless the service currently holds this screen's playlist, so playback
     * of another list never moves this screen's seek bar or rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;

            if ("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATE");
                intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);

                // A state change can alter any row's play or pause indicator, so the whole list is
                // redrawn rather than one row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only while a seek bar is attached. The elapsed-time view
                // is looked up on first use and cached in timeCurrentView.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                    {
                        timeCurrentView = findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText(FormatUtil.formatTime(position));
                    }
                }
            }
            else if ("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {

            }
            else if ("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("ae.mivotro.idreesabkarMp3.broadcast.ERROR".equals(action))
            {
                // Player errors are written into the track title line through setStatusText, which
                // also keeps the text for the saved state.
                String errorMessage = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives cache-service broadcasts while the activity is started. Status changes redraw the
     * list, and the delete of one of this playlist's URLs shows a toast. An error message is
     * toasted, and loading either cache file starts a new sync task.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    // indexOf gives -1 for a URL that is not in this playlist, so deletions made
                    // for other screens raise no toast here.
                    int position = playlist.indexOf(fromUri);
                    if (position != -1)
                    {
                        Toast.makeText(Podcast32718.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                if (filename != null)
                {
                    // These are the two names the cache connection passes to loadFile and
                    // mergeAndDelete; a load of any other file is ignored here.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast32718_cache.dat"))
                    {
                        // AsyncTask.execute runs on the default serial executor, so a task started
                        // while another is running waits for it instead of running alongside it.
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
                // Empty messages are skipped so that no blank toast appears.
                if (error != null && error.length() > 0)
                {
                    Toast.makeText(Podcast32718.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
     * one, keeps the shuffle order and resets repeat to OFF. It then takes over the service's
     * position through syncState and redraws the list. A load that finds nothing triggers an
     * expansion, and an expansion error clears the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list. Example: a service with no playlist gives true, while one
                // holding a list that isSamePlaylist rejects gives false.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is reset to OFF on every reload, while shuffle comes from
                // getPlaybackOrder.
                Playlist.RepeatMode existingRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode existingShuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast32718_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    // syncState runs before refreshList so that the adapter first sees the current
                    // index and player state copied from the service.
                    syncState(playlist);

                    refreshList();

                    // Only the LOADED branch saves here. The expand request already carries
                    // SAVE_AFTER_EXPANDING, and the EXPANDED branch does not save again.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilding the options menu lets onPrepareOptionsMenu re-check
                    // goto_current_track against the new playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist and save it
                expandPlaylist();
            }
            else if ("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode existingRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode existingShuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast32718_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    syncState(playlist);

                    refreshList();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Called even when getCurrentPlaylist returns null, so the refresh progress never
                // stays up after an expansion reply.
                hideRefreshProgress();
            }
            else if ("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant of the enum. Only ERROR_EXPANDING leads to an action.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(statusString);
                    switch (loadStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation, for every item of the current playlist, between the cache
     * service's entries, the files on storage and the player's live state. doInBackground returns
     * a Boolean that is true when any entry was changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // onStop and onDestroy null these fields, so the loop works on the ones it started with.
            final AudioCacheService audioCacheService = Podcast32718.this.audioCacheService;
            final AudioService audioService = Podcast32718.this.audioService;
            boolean retValue = false;

            // Nothing is reconciled until both a playlist and a bound cache service exist; until
            // then the result stays false.
            if (playlist != null && audioCacheService != null)
            {
                // Storage and network are checked once per run, not per item. Unavailable storage
                // makes every file check below fail.
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean isOnline = NetworkChecker.isOnline();

                if (audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, the current item is AudioItem.empty(), so no item of
                    // this list is treated as the one playing.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLength = playlist.size();

                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop at the next item.
                    for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.url;
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            if (audioCacheService.hasEntry(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // Keep-flag rule: a kept entry whose file is missing loses the
                                // flag. A downloaded entry that is not yet kept gains the flag
                                // when its file exists and drops back to NONE when it does not.
                                // Example: a DOWNLOADED entry whose file was removed from storage
                                // becomes NONE, and the run reports a change.
                                if (cacheItem.keep)
                                {
                                    // The chained && stops at the first false test, so getFilePath
                                    // is reached only with a non-empty file name, and unavailable
                                    // storage alone counts as a missing file.
                                    boolean fileExists = storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        audioCacheService.setKeepFlag(fromUri, false);
                                        retValue = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                    {
                                        audioCacheService.setKeepFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    retValue = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Entries queued while offline are started here once the device is
                                // online, but only for cacheable items that are not live streams.
                                // Queuing a download does not count as a change.
                                if (isOnline && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    // Auto download

                                    boolean isDownloadableStream = item.isCacheable() &&
                                            !item.type.isStream();
                                    if (isDownloadableStream)
                                    {
                                        audioCacheService.requestDownloadDefault(
                                                item.url, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!isSamePlaylist || !isCurrentItem))
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    retValue = true;
                                }
                            }

                            // The current item takes its status from the player: STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused. A stopped
                            // player leaves the status as it was. This step runs whether or not
                            // the item had a cache entry.
                            if (isSamePlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    CacheItem.CacheStatus status;
                                    if (audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheStatus.STREAMING;
                                        audioCacheService.setStatus(fromUri, status);
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheStatus.PLAYING;
                                        audioCacheService.setStatus(fromUri, status);
                                    }
                                    retValue = true;

                                }
                                else if (audioService.isPaused())
                                {
                                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                                    audioCacheService.setStatus(fromUri, status);
                                    retValue = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run; queued downloads are not
                    // started and playing statuses are left alone.
                    int playlistLength = playlist.size();

                    for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;

                            if (audioCacheService.hasEntry(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.keep)
                                {
                                    boolean fileExists = storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                    {
                                        // A kept entry with its file in place needs no change, so
                                        // the rest of this item's checks are skipped.
                                        continue;
                                    }
                                    else
                                    {
                                        audioCacheService.setKeepFlag(fromUri, false);
                                        retValue = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = storageAvailable &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                    {
                                        audioCacheService.setKeepFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    retValue = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioCacheService service = audioCacheService;
                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return retValue;
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean retValue = (Boolean) o;

            // AsyncTask calls onCancelled instead of onPostExecute after a cancel, and the
            // isCancelled test guards this path as well. The list redraws only when the run
            // changed an entry.
            if (!isCancelled() && retValue && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * Binding to the audio service. On connect it decides which playlist object the screen and the
     * service share, starts a cache sync and plays any track requested at launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist newPlaylist = audioService.getPlaylist();

                    // Three cases. A service with no playlist, or an empty one, takes this
                    // playlist. A service already holding the same playlist keeps its object,
                    // which this screen and its adapter adopt so both show the service's index and
                    // state. A service playing a different non-empty list is left alone.
                    if (newPlaylist == null || newPlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setResumable(true);
                    }
                    else
                    {
                        if (playlist.isSamePlaylist(newPlaylist))
                        {
                            playlist = newPlaylist;
                            audioService.playerType = 2;
                            audioService.setResumable(true);

                            PlaylistAdapter2 adapter =
                                    (PlaylistAdapter2)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    }

                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }

                    // A launch request for a specific track wins over autoPlayFirst, and both are
                    // cleared so that playback starts once. Unlike refreshList, this path does not
                    // check whether the service is already playing. Example: launched with
                    // AutoPlayTrack 3 before the bind completes, refreshList skips the request
                    // because audioService is null, and track 3 starts here.
                    if (pendingAutoPlayIndex >= 0)
                    {
                        playTrack(pendingAutoPlayIndex);
                        pendingAutoPlayIndex = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Menu items that depend on the service, such as goto_current_track, are re-checked
            // now that it is available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it loads the cache files, hands the service to the
     * list adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is loaded first, then this screen's own file is passed to
            // mergeAndDelete. The receiver's LOADED handling reacts to either name.
            audioCacheService.loadFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast32718_cache.dat");

            if (audioService != null && playlist != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // The service is marked resumable only when it already holds this screen's
                // playlist.
                if (playlist.isSamePlaylist(activePlaylist))
                {
                    audioService.setResumable(true);
                }
            }

            // Before the adapter exists, refreshList passes audioCacheService into the adapter's
            // constructor instead.
            PlaylistAdapter2 adapter =
                    (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }
            // Syncing here covers the case where the audio service connected first, when its own
            // sync found no cache service to work with.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioCache and the adapter's cache are cleared so rows stop reading from a service
            // that has gone away.
            cacheBound = false;
            audioCache = null;

            PlaylistAdapter2 adapter =
                    (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible; until that view has
     * been looked up, ticks do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, which is the main thread, so tasks post
     * their results through it to update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service's position into the seek bar and elapsed-time view, then reschedules
     * itself one second later while the service reports playing. Once playback pauses or stops, or
     * the seek bar or service is gone, the loop ends until it is posted again. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setText(FormatUtil.formatTime(pos));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Display rotation recorded at creation time.
     */
    private int lastRotation = -1;

    /**
     * Opens the episode screen for a row; negative indexes are ignored. FLAG_ACTIVITY_CLEAR_TOP
     * brings back an existing episode screen in the task and closes anything above it, instead of
     * stacking another copy. The playlist is handed to the manager before launch, and the launch
     * goes through AdLoader with an ActivityLauncher.
     */
    @Override
    public final void onEpisodeOpen(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast32718_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        Podcast32718_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * True whenever the service holds this same playlist, whatever the player's state: playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always installs this playlist in the service, replacing whatever it
                    // held, and then starts the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex =
                            (playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
               // When the service holds this playlist, the service moves to the previous track.
               // Otherwise only the local cursor moves and the rows redraw; nothing starts
               // playing.
               if (isPlaylistPlaying())
               {
                   Intent intent = new Intent(
                                audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                   startService(intent);
               }
               else
               {
                   if (playlist != null)
                   {
                       playlist.previous();
                       RecyclerView.Adapter adapter = recyclerView.getAdapter();
                       if (adapter != null)
                       {
                           adapter.notifyDataSetChanged();
                       }
                   }
                   else
                   {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                   }
               }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service skips ahead when it holds this playlist, and
                // otherwise advance(MANUAL) moves only the local cursor.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.TriggerType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL becomes SEQUENTIAL, and SEQUENTIAL becomes
                // SHUFFLE. Only the playlist object changes; with no playlist, just the toast
                // appears.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaybackOrder();
                String message;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist it
                // starts from OFF, so the tap sets ONE_TRACK on the service and in preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast32718_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        // Parent class names come from a string array resource.
        String[] retValue = resources.getStringArray(
                R.array.activity_000_classes);
        return retValue;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Builds a row's long-press menu. Each entry's group id is the action code
     * onContextItemSelected switches on, and its item id is the track index. Entries depend on
     * whether the track is a remote, cacheable item not yet stored (download, cancel, stream) or
     * is playable now (play, delete). Both kinds add pause, stop and rewind according to player
     * state, and share is added whenever shareEnabled holds. Without a bound cache service, only
     * the header and share appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                boolean isPlayingAudioItem;

                if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.isLocal() &&
                        !audioCacheService.isAvailable(audioItem.url))
                {
                    if (Podcast32718.downloadEnabled)
                    {
                        String fromUri = audioItem.url;
                        CacheItem.CacheStatus itemStatus;
                        // itemStatus is assigned inside the first comparison and reused by the
                        // rest. The && chain allows a download unless the item is queued,
                        // downloading, downloaded or playing.
                        boolean canDownload = audioCacheService != null &&
                                (itemStatus = audioCacheService.getStatus(fromUri)) != CacheItem.CacheStatus.QUEUED &&
                                itemStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                itemStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                itemStatus != CacheItem.CacheStatus.PLAYING;

                        if (canDownload)
                        {
                            // Download-and-play is withheld while the item is streaming; plain
                            // download is still offered.
                            if (audioCacheService.getStatus(audioItem.url) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = audioItem.url;
                    boolean isDownloading =
                            audioCacheService != null &&
                                    audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;

                    if (isDownloading)
                    {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    fromUri = audioItem.url;
                    CacheItem.CacheStatus itemStatus;
                    // Stream is offered in the same states as download, except that a queued item
                    // may be streamed and a streaming one may not.
                    boolean canStream = audioCacheService != null &&
                            (itemStatus = audioCacheService.getStatus(fromUri)) != CacheItem.CacheStatus.STREAMING &&
                            itemStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            itemStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            itemStatus != CacheItem.CacheStatus.PLAYING;

                    if (canStream)
                    {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // In this branch the play state comes from the service itself; the other
                    // branch reads the copy kept in playlist.playerState.
                    isPlayingAudioItem = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isActiveIndex(trackIndex);

                    if (isPlayingAudioItem && audioService.isPlaying())
                    {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop and rewind need the track to be loaded in the player, and rewind also
                    // needs a position above 0. For any other track, rewind appears when the cache
                    // holds a resume position above 0.
                    if (isPlayingAudioItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getPosition(audioItem.url) > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    isPlayingAudioItem = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isActiveIndex(trackIndex);

                    // playerState is the copy that syncState takes from the service.
                    AudioService.PlayerState playerState = playlist.playerState;

                    // Play appears unless this exact track is playing. Example: with track 2 of
                    // this list paused at a non-zero position, its menu shows Play, Stop and
                    // Rewind but not Pause.
                    if (!isPlayingAudioItem ||
                            playerState != AudioService.PlayerState.Playing)
                    {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlayingAudioItem)
                    {
                        if (playerState == AudioService.PlayerState.Playing ||
                                playerState == AudioService.PlayerState.Preparing)
                        {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlayerState.Stopped)
                        {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getPosition(audioItem.url) > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache reports the file as available.
                    if (audioItem != null &&
                            audioCacheService.isAvailable(audioItem.url))
                    {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id set in
     * populateContextMenu. An index of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean retValue = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                    // Tone groups run only when their capability flag is set. Without permission
                    // to write system settings, the settings screen is requested first, and
                    // onActivityResult resumes the same kind and track. With that permission,
                    // setToneWithPermission goes on to the storage permission.
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            setToneWithPermission(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            setToneWithPermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            setToneWithPermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        // errorMessage 0 means no error; a missing playlist or item produces a
                        // toast and no share intent.
                        int errorMessage = 0;
                        String text = "";
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, ItemIdHelper.getItemName(this, appItemId));
                                }
                            }
                            else
                            {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            errorMessage = R.string.error_no_playlist;
                        }

                        Intent shareIntent = null;
                        if (errorMessage != 0)
                        {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Group 6 stores the item and opens progress dialog 3; onPrepareDialog starts the
                // actual fetch from gettingTrackInfo.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams can be downloaded.
                        if (downloadItem != null && downloadItem.isCacheable() &&
                                !downloadItem.type.isStream())
                        {
                            // A fresh request code keeps this PendingIntent apart from those made
                            // for other tracks.
                            int requestCode = RequestCodes.next();

                            PendingIntent pendingIntent = Podcast32718.buildPlayPendingIntent(
                                    this, playlist, trackIndex, downloadItem.title, requestCode);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the request goes through it
                                // directly. Otherwise the same download is sent as a
                                // started-service intent with the autoplay PendingIntent attached.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(
                                            downloadItem.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    String fromUri = downloadItem.url;

                                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI",
                                            fromUri);

                                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", true);
                                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isCacheable() &&
                                !downloadItem.type.isStream())
                        {
                            // Plain download goes through the bound service when one is available,
                            // and otherwise through an intent with AUTOPLAY false.
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownloadDefault(downloadItem.url, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                String fromUri = downloadItem.url;

                                intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI",
                                        fromUri);

                                intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null)
                    {
                        // Cancel has no fallback intent; it only works while the cache service is
                        // bound.
                        if (audioCacheService != null)
                        {
                            AudioItem downloadItem = playlist.getItem(trackIndex);
                            if (downloadItem != null)
                            {
                                audioCacheService.cancelDownload(downloadItem.url);
                            }
                        }
                    }
                    break;

                case 14:
                // Stream and play both go through playTrack, which adds a resume offset from the
                // cache when it has one.
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only on the track the service is playing from this list;
                    // for any other row the choice does nothing.
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isActiveIndex(trackIndex);

                        if (isCurrentTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setResumable(true);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isActiveIndex(trackIndex);
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setResumable(true);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean positionReset = false;
                        boolean isCurrentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isActiveIndex(trackIndex);
                        // Rewinding the loaded track seeks the player to 0 and also zeroes the
                        // cached position. For any other track only the cached position is zeroed,
                        // so the next playTrack sends SEEK_TO 0.
                        if (isCurrentTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setResumable(true);

                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getUrl(trackIndex), 0);
                            }
                            positionReset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUrl(trackIndex), 0);
                            positionReset = true;
                        }

                        // Rows show positions, so the list is redrawn after any reset.
                        if (positionReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null)
                        {
                            // Deletion goes through the bound service when possible, and otherwise
                            // through a DELETE intent. A DELETED broadcast for one of this list's
                            // URLs is what raises the toast in the cache receiver.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(deleteItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                String fromUri = deleteItem.url;
                                intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", fromUri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    retValue = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            retValue = super.onContextItemSelected(item);
        }

        return retValue;
    }

    /**
     * False for null and for the stream URL that last returned no metadata. Example: after a
     * stream has returned null once, opening its info again skips the network request and shows
     * the dialog without stream data.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Fills the dialog fields from the playlist item and optional stream metadata.
     * StreamMetadata.empty() is treated like null. Artist, album and year are always cleared here,
     * so a live stream never shows stale values.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata trackData)
    {
        String shoutcastInfo = "";

        if (trackData != null && trackData != StreamMetadata.empty())
        {
            String lineFeed = System.getProperty("line.separator");

            if (trackData.getSongTitle().length() > 0)
            {
                // Two line separators leave a blank line between the playlist title and the song
                // the stream reports.
                trackInfoTitle = item.title + lineFeed + lineFeed + trackData.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // The stream block has five lines: online or offline, then current/unique, peak and
            // maximum listeners, then bitrate. Any non-zero online counts as online.
            shoutcastInfo +=
                    getString((trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                            lineFeed + getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) +
                            lineFeed + getString(R.string.metadata_peak_listeners, trackData.peakListeners) +
                            lineFeed + getString(R.string.metadata_max_listeners, trackData.maxListeners) +
                            lineFeed + getString(R.string.metadata_bitrate, trackData.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task references at once, then on the UI thread removes progress dialog 3, fills
     * the fields, resets the scroll offset and shows dialog 2. removeDialog discards the cached
     * progress dialog, so the next request creates a fresh one and onPrepareDialog starts a new
     * fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata trackData)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    fillTrackInfo(item, trackData);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info, and id 3 is the spinner shown while
     * that info loads. Closing the info dialog with OK or cancelling it clears showingTrackInfo,
     * which stops onPrepareDialog from refilling the dialog and is saved with the instance state.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                final LayoutInflater factory =
                        LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill its child views and
                // onSaveInstanceState can read the scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                final AlertDialog dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                    .create();
                dialog = dlg;
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner stops work only when a task is running.
                                // cancel(true) may interrupt the task, and removeDialog forces a
                                // fresh spinner next time.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is about to be shown. For id 2 it copies the track-info
     * fields into the dialog views. For id 3 it starts the fetch for gettingTrackInfo, so opening
     * the spinner is what begins the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:

                if (showingTrackInfo) {

                    if (trackInfoView != null) {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(
                                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                            trackInfoTitle :
                                            getString(R.string.track_has_no_title));
                        }

                        // Each optional section (artist, album, year, stream info, description)
                        // has a heading, a divider and a text. All three show when the field has
                        // text and become GONE when it is null or empty, so missing sections take
                        // no space.
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its content. trackInfoScrollY is 0 for a fresh dialog
                                    // and the saved offset after recreation.
                                    scrollView.post(new Runnable() {
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Streams fetch live metadata unless their URL last returned none, in which case
                // the dialog opens at once without stream data. Files read their tags: assets
                // through an AssetFileDescriptor, anything else from its URL. Each path ends with
                // removeDialog(3) and showDialog(2) on the UI thread.
                AudioItem item = gettingTrackInfo;
                if (item != null) {
                    final AudioItem finalItem = item;
                    if (item.type.isStream()) {
                        if (isNewUrl(item.url)) {
                            this.gettingTrackInfo = item;

                            StreamMetadataTask.Listener urlListener = new StreamMetadataTask.Listener()
                            {
                                @Override
                                public void onMetadataLoaded(StreamMetadata metadata)
                                {
                                    // Remember a stream URL that returned no metadata
                                    if (metadata == null)
                                    {
                                        lastBadUrl = finalItem.url;
                                    }
                                    // A null result still opens the dialog; fillTrackInfo treats
                                    // it as having no stream data.
                                    showTrackInfo(finalItem, metadata);
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(urlListener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        this.gettingTrackInfo = item;

                        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album,
                                                    final String artist, final String year)
                            {
                                final String description = null; // A file's tags hold no description.
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            // An empty or missing tag title falls back to the
                                            // playlist title. Artist, album and year are shown
                                            // exactly as the tags give them, and a null value
                                            // hides its section.
                                            trackInfoTitle = title != null && title.length() > 0 ?
                                                    title : finalItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description != null && description.length() > 0 ?
                                                    description : finalItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoListener);
                            this.trackInfoTask = task;
                            try {
                                String fromFolder = item.url;
                                String folder = this.playlist.folder;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "audio" and url "ep1.mp3" open "audio/ep1.mp3";
                                // a null or empty folder leaves the url as it is.
                                if (folder != null && !"".equals(folder)) {
                                    fromFolder = folder + "/" + fromFolder;
                                }
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(
                                        fromFolder)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            fillTrackInfo(finalItem, StreamMetadata.empty());
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoListener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the spinner is removed and the status line is
                    // cleared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                setStatusText("");
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Handles toolbar actions. Items that open a screen set intent, which is launched at the end.
     * Anything not handled here, including a shuffle or repeat choice made without a playlist,
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue = false;
        final int itemId = item.getItemId();
        Intent intent = null;

        switch (itemId)
        {
            case R.id.share:
                String text = "";

                // While the service is active, the text is the formatted listening_to string for
                // its now-playing text, followed by a space and the current item's URL. A
                // now-playing text that is empty or equals no_track leaves only the URL. Otherwise
                // buildNowPlayingText describes the playlist's current item.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null)
                    {
                        if (nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                // The fallback names the app item when no track text could be built.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ItemIdHelper.getItemName(this, appItemId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                retValue = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                retValue = true;
                break;

            case R.id.shuffle_mode_on:
                {
                    // Shuffle choices change only the playlist object.
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null)
                    {
                        playlist.shuffleMode = shuffleMode;
                        retValue = true;
                    }
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null)
                    {
                        playlist.shuffleMode = shuffleMode;
                        retValue = true;
                    }
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    // Menu repeat choices pass no status text, so no toast is shown, unlike with
                    // the repeat button.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;

            case R.id.goto_current_track:
                // Uses the same test as onPrepareOptionsMenu: the service must hold this playlist,
                // and the playlist must have a current index. Otherwise a toast explains, and the
                // item still counts as handled.
                if (playlist != null && audioService != null)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentIndex != -1)
                    {
                        intent = new Intent(this, Podcast32718_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);

                        Podcast32718_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                retValue = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the forced expansion, because refreshList
                // restores it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retValue = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                retValue = true;
                break;

            default:
                break;
        }

        // Only goto_current_track and preferences set an intent.
        if (retValue && intent != null)
        {
            startActivity(intent);
        }

        return retValue || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Visible only when goto_current_track would succeed.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean isVisible = false;
            boolean isCurrentTrack = false;
            if (playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                isCurrentTrack = isSamePlaylist && currentIndex != -1;
            }

            isVisible = isCurrentTrack;

            item.setVisible(isVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu, then pins the share action with its icon when shareVisible is set,
     * or removes it. The refresh item is kept only when needRefreshAction is set, and a refresh
     * progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument overload, passing the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means no colour was found, so the previous swatch colour is kept.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
        }
    }

    /**
     * Sets up the list and restores the dialog and refresh state saved by onSaveInstanceState. It
     * reads an optional track to auto-play from the launch intent. It then obtains the playlist:
     * by asking the manager, by building it from resources, or, when the manager is already busy,
     * by waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32718_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appItemId == -1)
        {
            appItemId = ItemIdHelper.getItemId(this, getClass().getName());
        }

        boolean shouldFetchPlaylist = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // "LastBad7Html" is the same key that onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way when the activity was destroyed needs the playlist back
            // right away.
            if (gettingTrackInfo != null)
            {
                shouldFetchPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Defaults to -1, meaning no track was requested. refreshList or onServiceConnected
            // plays the track once both the playlist and the service are ready.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is requested from it and a plain one is
        // built here from resource arrays. When the manager is already loading or expanding, no
        // request is sent and the result arrives through the receiver; only a fresh launch works
        // out needRefreshAction again.
        if (!Podcast32718_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast32718_track_types,
                    R.array.Podcast32718_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is in milliseconds, so a saved list older than a
                // day is reloaded, and 0 forces a reload.
                loadPlaylistIfStale(showingTrackInfo || shouldFetchPlaylist ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Built with the same id, expand mode, repeat mode and class name as in
                // expandPlaylist, plus the track files, titles, descriptions and types from
                // resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast32718/podcast_playlist_1";
                builder = builder.withResources(this, R.array.Podcast32718_track_files,
                        R.array.Podcast32718_track_titles,
                        R.array.Podcast32718_track_descriptions,
                        R.array.Podcast32718_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = "ae.mivotro.idreesabkarMp3.Podcast32718_Episode";
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast32718_track_types,
                        R.array.Podcast32718_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast32718_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode retValue = Playlist.ShuffleMode.SEQUENTIAL;
        if (retValue == null)
        {
            if (playlist != null)
            {
                retValue = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                retValue = audioService.getShuffleMode();
            }
            else
            {
                retValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retValue;
    }

    /**
     * Applies a repeat mode to the service and to the playlist, then stores its name under
     * REPEAT_MODE in the named preferences file. commit writes synchronously. A non-empty status
     * text is shown in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("ae.mivotro.idreesabkarMp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use; afterwards it swaps in the current playlist and attaches
     * the cache service only when bound. It then restores the saved scroll position and, with both
     * a playlist and a service present, runs any pending auto-play once. Auto-play starts only
     * when the player is stopped, or paused on another list, so playback already going is never
     * interrupted. Example: launched with AutoPlayTrack 2 while the service plays this list, the
     * request is dropped.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast32718));
        }
        else
        {
            PlaylistAdapter2 adapter =
                    (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayIndex >= 0)
            {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Sends the manager a LOAD request for the saved JSON with a maximum age in milliseconds. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands the
     * playlist on the latter.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent intent = new Intent("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.action.LOAD",
                                null, this, Podcast32718_PlaylistManager.class);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", "Podcast32718_playlist.json");
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Moves the service's current track and player state into a newly loaded playlist, then
     * installs that playlist in the service. If the service holds a different playlist, it returns
     * early and leaves the service untouched. When the service has no playlist, the new one is
     * installed as it is.
     */
    private void syncState(Playlist podcastPlaylist)
    {
        if (audioService != null && podcastPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // isEqualTo() is stricter than isSamePlaylist(). When it holds, both objects already
                // agree on the current index, so only the player state is copied below.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(podcastPlaylist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise that item is searched for in the new
                    // playlist, first as an item and then by URL. Example: a service index of -1
                    // with a current item present uses that item's position in the new list.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = podcastPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = podcastPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own index.
                    if (podcastPlaylist.isValidIndex(trackIndex))
                    {
                        podcastPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Player state is copied in every case that reaches this point, including when the
                // two playlists are equal.
                podcastPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(podcastPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * When the refresh item exists, its action view is expanded to show progress and the pending
     * flag is cleared. Otherwise progressWhenReady is set so that onCreateOptionsMenu shows the
     * progress later.
     */
    private void showRefreshProgress()
    {
        boolean showingRefreshProgress;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);

            showingRefreshProgress = false;
        }
        else
        {
            showingRefreshProgress = true;
        }
        progressWhenReady = showingRefreshProgress;
    }

    /**
     * Collapses the refresh action view if it exists and always drops any pending request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to expand the feed from the resource arrays and save the result to the same
     * JSON file. First it seeds the manager's current playlist with one built from the id, expand
     * mode, shuffle, repeat and episode class but no track resources. Then it shows the refresh
     * progress that the EXPANDED or ERROR broadcast hides.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.action.EXPAND",
                                null, getApplicationContext(), Podcast32718_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast32718/podcast_playlist_1";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "ae.mivotro.idreesabkarMp3.Podcast32718_Episode";

        Podcast32718_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32718_track_files);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32718_track_titles);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32718_track_descriptions);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32718_track_types);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", "Podcast32718_playlist.json");
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks setting a
     * ringtone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setAsTone refuses to run unless this reports the external storage as mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, so callers must
     * pass the RingtoneManager constants rather than the tone kinds 1 to 3: kind 3 stands for
     * TYPE_ALARM, whose value is 4.
     */
    private String getToneTypeName(int ringtoneType)
    {
        String toneName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: toneName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: toneName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: toneName = getString(R.string.alarm_sound); break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return toneName;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-stream item
     * and, for ringtones only, a phone device; the first failure shows a toast and stops.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the tone
     * type, and ringtoneReceiver listens for its result actions.
     */
    private void setAsTone(int trackIndex, int type)
    {
        if (!isExternalStorageMounted())
        {
            String toneName = getToneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, toneName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }
            if (item != null)
            {
                if (item.type.isStream())
                {
                    String toneName = getToneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, toneName), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneDevice() &&
                        (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request first so the asynchronous answers can resume it. With storage permission
     * already granted, it maps the kind to a RingtoneManager type, sets the tone and clears the
     * pending state. Otherwise it either explains first in a dialog whose OK requests the
     * permission, or requests it at once. The kind itself is the request code that
     * onRequestPermissionsResult switches on.
     */
    private void setToneWithPermission(int ringtoneKind, final int trackIndex)
    {
        pendingRequestCode = ringtoneKind;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED)
        {
            // Kinds 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
            switch (ringtoneKind)
            {
                case 1:
                    setAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE: {
                                    // pendingRequestCode was set to the same kind at the top of
                                    // the method, so the request code matches the direct-request
                                    // path.
                                    ActivityCompat.requestPermissions(Podcast32718.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                  }
                                  break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneKind);
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button. Cancel
     * therefore clears the pending tone request, just as dismissing the dialog does through
     * cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog;
        dialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setNegativeButton(android.R.string.cancel, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * A request code of 1, 2 or 3 is the tone kind from setToneWithPermission. An empty
     * grantResults array, returned when the request is interrupted, counts as a denial. The
     * pending request is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_TYPE_RINGTONE:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    }
                }
                break;
            case RINGTONE_TYPE_ALARM:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 there is no runtime check, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean retValue = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            retValue = Settings.System.canWrite(this);
        }

        return retValue;
    }

    /**
     * Explains the need for the write-settings permission. OK opens the system screen for this
     * package with request code 50, and onActivityResult resumes the stored tone request when the
     * user returns. Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int ringtoneKind, final int trackIndex)
    {
        pendingRequestCode = ringtoneKind;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:ae.mivotro.idreesabkarMp3"));
                            startActivityForResult(intent, 50);
                            }
                            break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * The system screen's answer is judged by canWriteSettings, not by resultCode. When writing is
     * allowed, the stored request restarts through setToneWithPermission, which may then ask for
     * storage permission too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setToneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the list scroll position and the current track state each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainedForConfigChange = false;
    }

    /**
     * On return from a stopped state, an expandable list is refreshed: an EXPANDED status starts a
     * new expansion, and a SAVED status requests a load with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Podcast32718_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves what onCreate reads back. The dialog scroll offset is written only while the info
     * dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each start refreshes the play mode, binds the audio and cache services unless a bind is
     * already pending or done, and registers the four receivers that onStop removes. The cache
     * service is started before binding, so it keeps running after onStop unbinds it, and
     * BIND_IMPORTANT raises its priority while bound. If the cache service is still bound, its
     * files are reloaded instead.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent(
                    "ae.mivotro.idreesabkarMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound)
        {
            if (audioCacheService != null)
            {
                audioCacheService.loadFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast32718_cache.dat");
            }
        }

        // Each receiver is registered only if its field is null. onStop unregisters and nulls all
        // of them, so every start gets exactly one set.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED");
            filter.addAction("ae.mivotro.idreesabkarMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Scrolls to the row saved under listIndex by savePlaybackState, or to 0 on first run.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollOffset = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollOffset);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, in the
     * activity's private preferences. It also stores the playlist's player state name and current
     * index there.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private boolean retainedForConfigChange;

    /**
     * Teardown mirrors onStart, in this order: save an expandable playlist unless the manager is
     * already saving or expanding, and cancel the sync task while its services still exist. Then
     * detach the cache from the adapter so rows stop querying it, ask the cache to save, and
     * unbind both services. Finally unregister all receivers, drop view references and close the
     * refresh progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast32718_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter2 adapter =
                (PlaylistAdapter2)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCache(null);
        }

        // Runs before the unbind so the service reference is still set; if the cache never
        // connected, null is passed.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels a running metadata task and drops the audio service reference; its binding was
     * already released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Hands the playlist to the manager through setCurrentPlaylist rather than as an extra, and
     * does so before starting the SAVE request for the JSON file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.action.SAVE",
                null, Podcast32718.this, Podcast32718_PlaylistManager.class);
        saveIntent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", "Podcast32718_playlist.json");
        Podcast32718_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the text for the saved state and shows it in the track title view, which is looked up
     * on first use.
     */
    private void setStatusText(String value)
    {
        statusText = value;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(value);
        }
    }

    /**
     * Track to auto-play, taken from the launch intent's AutoPlayTrack extra; -1 means none.
     */
    private int pendingAutoPlayIndex = -1;

    /**
     * Moves the playlist cursor. Then, when the row exists in the adapter and the service is
     * bound, it installs this playlist in the service and sends PLAY for that index. A cached
     * position of 0 or more is passed as SEEK_TO, so a partly heard episode resumes. Without a
     * bound service, only the cursor moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setResumable(true);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                int offset = audioCacheService.getPosition(audioItem.url);
                if (offset >= 0)
                {
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", offset);
                }
            }

            startService(intent);

            // Cleared so that setStatusText looks the view up again.
            trackTitleView = null;

            // If the binding has dropped, the play intent is reused to bind again.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the share text: the title, then a bracket with whichever of album, artist and
     * formatted date are present, then a space and the URL, all wrapped in listening_to. Example:
     * title "Ep 1", album "Season", no artist and no date give "Ep 1 (Season) " followed by the
     * URL. An untitled item uses only its URL, and a null item gives an empty description.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String itemDescription = "";
        if (item != null)
        {
            String itemTitle = item.title;
            String albumName;
            String albumArtist;
            String trackYear;

            boolean hasTitle = itemTitle != null && itemTitle.length() > 0;
            if (hasTitle)
            {
                albumName = item.album;
                albumArtist = item.artist;
                trackYear = item.pubDate;

                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = albumArtist != null && albumArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    itemTitle += " (";
                    if (hasAlbum)
                    {
                        itemTitle += albumName;
                        if (hasArtist)
                        {
                            itemTitle += ", " + albumArtist;
                        }
                        if (hasYear)
                        {
                            // A date that DateParser cannot read is left out.
                            Date date = DateParser.parse(trackYear);
                            if (date != null) itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasArtist)
                    {
                        itemTitle += albumArtist;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(trackYear);
                            if (date != null) itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    }
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(trackYear);
                        if (date != null) itemTitle += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    itemTitle += ")";
                }

                if (itemTitle.length() > 0)
                {
                    itemTitle += " ";
                }
                itemDescription = itemTitle + item.url;
            }
            else if (item.url != null && item.url.length() > 0)
            {
                itemDescription = item.url;
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }
}
