/*
 * Shows one podcast playlist as a list and lets the user play, download, share and set its
 * episodes as sounds, by working with separate playback, cache and playlist manager services.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager to load or
 * expand it. The manager answers by local broadcast, and PlaylistManagerReceiver swaps in the new
 * list, syncs it into the playback service and refreshes the adapter. onStart binds the playback
 * and cache services and registers four broadcast receivers; onStop saves, unbinds and unregisters
 * them again. Once a service connects, its playlist is reconciled with this one and a
 * CacheRefreshTask updates each item's cache status on a worker thread, while track info goes
 * through two managed dialogs, id 3 waiting for a lookup and id 2 showing the result held in the
 * trackInfo fields.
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
 * The row adapter calls back into this activity through the implemented listener interfaces, and
 * the layout's transport buttons reach onClick. Most handlers need audioService, audioCacheService
 * and playlist, any of which may be null until the matching service connects or the playlist
 * manager answers, so most handlers check them first.
 */
public class Podcast32719 extends AndromoActivity implements PlaylistAdapter.EpisodeOpenListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdapterPlayListener,
        PlaylistAdapter2.AdapterCacheListener, View.OnClickListener {
    // Enables the download entries of the context menu
    private static boolean downloadsAllowed;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable() asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Last status or error text shown in the track title view; onSaveInstanceState keeps it and
     * onCreate puts it back on screen through onSetStatus.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and null until the first bind finishes;
     * onServiceDisconnected only clears the bound flag, and onDestroy drops the reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBinding goes true in onStart before bindService and stays true after the
     * connection arrives; together with cacheServiceBound it keeps onStart from binding twice, and
     * onStop resets both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent cache refresh; startCacheRefresh cancels the older one before replacing it, and
     * onStop cancels and clears it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated body of the track info dialog (id 2); onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved across recreation and set back to 0
     * whenever fresh track info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog. setTrackInfo or a track info
     * listener fills them, onPrepareDialog hides each section whose string is null or empty, and
     * all are saved in the instance state so a recreated activity can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the wait dialog (id 3) is fetching; onPrepareDialog reads it to choose the
     * lookup, and it is saved as a parcelable so onCreate can tell that track info was still in
     * progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup, kept so the wait dialog's cancel listener and onDestroy can cancel it; null
     * when no lookup runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against stream URLs by isNewUrl: a stream whose URL equals it gets no metadata
     * lookup and its info is shown from the item alone. Kept across recreation in the instance
     * state.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable says the track resources need expanding; the playlist then
     * comes from the manager service (load, expand, save) instead of being built in onCreate, and
     * onRestart and onStop do their manager work only in that case.
     */
    private boolean playlistIsExpandable;
    private boolean playFirstTrack;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is expanded while the manager expands the playlist; null
     * before the menu is created or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can start it once the item exists; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up; its OK and cancel listeners clear it,
     * onPrepareDialog fills the dialog only when it is set, and onCreate reads it when choosing
     * the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. Replaced by the manager's list on LOADED and EXPANDED
     * broadcasts, and by the service's own instance in onServiceConnected when both describe the
     * same list, so the two then share index and state.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; the blink timer toggles its visibility.
     */
    private TextView timeCurrentView;
    /**
     * Found lazily by onSetStatus; playTrack and onStop set it to null so the next status update
     * looks the view up again.
     */
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Item id of this screen, -1 until onCreate resolves it from the class name; the share actions
     * use it to name the app item when there is no track text.
     */
    int appItemId = -1;
    /**
     * Ringtone request (1 ringtone, 2 notification sound, 3 alarm) and list position waiting for a
     * permission answer, -1 when none. They survive the rationale dialog, the system write
     * settings screen and the permission callback, and the paths that end a request set both back
     * to -1.
     */
    private int pendingRingtoneRequest = -1;
    private int pendingPosition = -1;
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so a new repeat message replaces the text of the shown
     * one instead of queueing another toast.
     */
    private Toast toast = null;
    private int titleTextColor = 0xDFFFFFFF;
    private int subtitleTextColor = 0xDFFFFFFF;
    /**
     * Same pair as the cache flags, for the playback service: onStart and playTrack set the
     * binding flag before bindService, the connection sets the bound flag, and onStop unbinds when
     * either is set and resets both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches: the three sound flags gate the ringtone, notification and alarm context
     * actions, allowShare gates the share entry, and shareInActionBar pins the share item in the
     * toolbar instead of removing it.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = false;
    private boolean shareInActionBar = false;
    /**
     * Next visibility the blink timer applies to the time view; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; lookup callbacks use it to touch
     * dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. onServiceConnected
     * or refreshAdapter consumes it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen's playlist with the playback service once the bind completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs on the main thread once the bind finishes. The binder is the app's ServiceBinder,
            // which holds a reference to the running service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // Three cases: the service already holds this same list, so its instance is adopted;
            // it holds a different non-empty list, which is left untouched; or it holds none or an
            // empty one, so it is given this list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service already plays this playlist, use its instance
                        playlist = servicePlaylist;
                        // playerType is set to 2 beside every setPlaylist call in this class, and
                        // the intents from build() carry the same value.
                        audioService.playerType = 2;
                        audioService.setResumable(true);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setResumable(true);
                }
                // Runs after the playlist is settled, so the refresh sees which item the service
                // plays.
                startCacheRefresh();
                // A requested autoplay track wins over playFirstTrack; unlike refreshAdapter, this
                // path plays without checking the service's current state. Both requests are
                // cleared so each runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu re-decides whether the
            // go-to-current-track item shows.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service's shared file is loaded first, then mergeAndDelete is called with
            // this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast32719_cache.dat");
            // Resumable is set again only when the service plays this same list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setResumable(true);
            }
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                // With the cache attached, the rows can show each item's download state.
                adapter.setCache(audioCacheService);
            }
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Detaches the cache from the adapter; audioCacheService itself is cleared only in
            // onStop.
            cacheServiceBound = false;
            audioCache = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick applies blinkVisible to the time view and flips it, so the time alternates between
     * shown and hidden; ticks before the view has been looked up do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the playback position into the seek bar and time text, then reposts itself one second
     * later only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 means the service has none and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(FormatUtil.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps build() in a PendingIntent for the playback service. The caller passes a fresh request
     * code because PendingIntent matching ignores extras: with flags 0, a second call with the
     * same code and an equal intent would return the earlier PendingIntent, still carrying the
     * earlier track index.
     */
    static PendingIntent create(Context context, Playlist playlist, int track, String title, int requestId) {
        return PendingIntent.getService(context, requestId, build(context, playlist, track, title), 0);
    }

    /**
     * Builds a PLAY intent the playback service can act on without this activity: track index,
     * player type 2, playlist id, manager prefix, an optional title, and a PendingIntent asking
     * the playlist manager to load this screen's playlist file.
     */
    private static Intent build(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", track);
        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32719_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TITLE", title);
        }

        // Make sure an updated playlist is loaded
        Intent requestLoadIntent = Podcast32719_PlaylistManager.createLoadIntent(context,
                "Podcast32719_playlist.json");
        // The nested load request gets its own fresh request code for the same reason as in
        // create().
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                requestLoadIntent, 0);
        intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Builds share text as the title, then album, artist and date in parentheses where present,
     * then the item URL, all placed in the listening_to string. For title Ep 1, no album, artist
     * Host and a date, the text is Ep 1 (Host, <date>) <url>; with only a date it is Ep 1 (<date>)
     * <url>. Without a title only the URL is used, and a null item gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.pubDate;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasDate) {
                            // Dates are parsed from the item's text form and printed as an
                            // abbreviated date without time.
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasArtist) {
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + artist;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + item.url;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first because every asynchronous path below reads the pending fields
     * later. Without the storage permission it shows a rationale dialog when the system asks for
     * one, or requests the permission directly, using the ringtone request number as the
     * permission request code so onRequestPermissionsResult can switch on the same 1, 2 or 3. With
     * the permission it sets the sound now and clears the pending values.
     */
    private void setRingtoneWithPermission(int ringtoneRequest, int position) {
        this.pendingRingtoneRequest = ringtoneRequest;
        this.pendingPosition = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The response is handled in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Podcast32719.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneRequest);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneRequest = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }

                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneRequest = -1;
                        pendingPosition = -1;
                    }

                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
                return;
            }

            // The response is handled in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneRequest);
            return;
        }

        // Have permission
        switch (ringtoneRequest) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRingtoneRequest = -1;
        this.pendingPosition = -1;
    }

    /**
     * The manager service reads the playlist JSON and answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. maxAgeMs is passed on unchanged; onCreate() uses a day.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.action.LOAD", null,
                this, Podcast32719_PlaylistManager.class);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", "Podcast32719_playlist.json");
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem track, final StreamMetadata streamMetadata) {
        // The lookup is over, so task and item are dropped before the dialog swap is posted to the
        // main thread, where the wait dialog is removed and the info dialog shown.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(track, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(track.url);
                }
            });
        }
    }

    /**
     * The TrackDataLoader form, for Podcast32719_StreamTrackCallback: StreamMetadata is the one kind
     * of TrackData, and null (no data) shows the item's own data.
     */
    void showTrackInfo(AudioItem track, TrackData trackData) {
        showTrackInfo(track, (StreamMetadata) trackData);
    }

    /** The lookup has ended: closing the wait dialog then finds no task to cancel. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** The item of the ended lookup is dropped, so a saved state does not start it again. */
    void clearTrackInfoItem() {
        gettingTrackInfoItem = null;
    }

    /** The track info dialog opens scrolled to its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * With metadata other than StreamMetadata.empty(), the title gets the current song after a
     * blank line, and the stream status text lists online state, current and unique listeners,
     * peak, maximum and bitrate on separate lines. For track Radio and song Tune the title is
     * Radio, an empty line, then Tune; an empty song title leaves just the track title. Artist,
     * album and year are blanked so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem track, StreamMetadata streamMetadata) {
        String trackInfoShoutcast;
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                    ? track.title + newline + newline + streamMetadata.getSongTitle() : track.title;
            trackInfoShoutcast =
                    getString(streamMetadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners,
                                    streamMetadata.currentListeners, streamMetadata.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        } else {
            this.trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }

        this.trackInfoShoutcast = trackInfoShoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
     * a named preferences file with a synchronous commit, and shows the message when one is given.
     * Menu items pass null and change the mode silently; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("ae.mivotro.idreesabkarMp3.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button argument; the
     * cancel listener covers the dialog being cancelled without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists on disk. The cache refresh task calls this from its worker
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for null and for the URL remembered as lastBadUrl, which makes the track info lookup
     * skip its metadata request.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the request, then asks whether to open the system screen that lets this package
     * change system settings. That screen returns through onActivityResult with request code 50,
     * which checks the grant again and, on success, resumes with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int ringtoneRequest, int position) {
        this.pendingRingtoneRequest = ringtoneRequest;
        this.pendingPosition = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ae.mivotro.idreesabkarMp3"));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneRequest = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneRequest = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    // Moves the playing position of the service to the matching track of the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no list it is
        // simply given the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's list is not equal to this screen's but is the same playlist,
                // the playing position is carried over: the service list's current index is reused
                // while it still points at the playing item, otherwise the playing item is
                // searched in the new list, by item and then by URL. For example, with that index
                // at -1 and the playing episode at index 5 of the new list, the new list's current
                // index becomes 5. A service list for another playlist returns without changes.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when the item is missing,
                    // leaves its current index alone.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied whenever the service has a list, so the rows show the
                // right play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and writes it into the track title view, looked up on
     * first use.
     */
    private void onSetStatus(String status) {
        this.statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }
    }

    /**
     * The playlist's current index is set first so the service sees it when the list is handed
     * over. Nothing is sent unless both the adapter row and the service exist.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(track);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setResumable(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", track);

            // A saved cache position of 0 or more travels as SEEK_TO so an episode resumes where
            // it was left; a negative value means none is saved.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getPosition(item.url);
                if (seekTo >= 0) {
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_TO", seekTo);
                }
            }

            // The service is started before binding so it keeps running after this screen unbinds
            // in onStop.
            startService(intent);
            this.trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid position with an item, that
     * the item is not a live stream, and, for ringtones only, a phone radio. Each failure shows
     * its own toast; success hands item, folder and type to SetRingtoneService, whose broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Names the sound type for error toasts; callers pass only the three RingtoneManager types,
     * and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    id = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    id = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            id = R.string.alarm_sound;
        }
        return getString(id);
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist built with this screen's id and settings but without the track
     * arrays, then asks it to expand the four resource arrays into it and save the result to the
     * playlist file. Refresh progress starts here and ends when PlaylistManagerReceiver gets
     * EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast32719_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast32719/podcast_playlist_2";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "ae.mivotro.idreesabkarMp3.Podcast32719_Episode";
        Podcast32719_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast32719_track_files);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast32719_track_titles);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast32719_track_descriptions);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast32719_track_types);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME",
                "Podcast32719_playlist.json");
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use with this activity as its listener arguments, or later
     * swaps the playlist into the existing one and attaches the cache once bound; then restores
     * the saved scroll position and handles a pending autoplay.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        // Create adapter if one does not exist, else refresh data
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this,
                    this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast32719));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Start playback if requested
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Autoplay runs while the service is stopped, or when
                // it is paused on another playlist. It does not run while the service is playing.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when playback was skipped, so the intent's request is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack) {
                    return;
                }

                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex, written by savePlayerState, from this activity's private preferences; 0
     * when nothing is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Looks the time view up on first use; a missing view leaves the text unset.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current index.
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
     * such as with an empty list, and that is stored as 0. commit writes synchronously, so the
     * values are on disk when this returns.
     */
    private void savePlayerState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23) the app needs the user's explicit grant to change system settings
     * such as the ringtone; earlier versions have no such runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean allow;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        } else {
            allow = true;
        }

        return allow;
    }

    /**
     * A new task starts on each call, and an earlier one still pending or running is cancelled, as
     * the new one does all its work again. The field holds the latest one so onStop() can cancel it.
     */
    private void startCacheRefresh() {
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on devices without a
     * phone radio, returns false and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and removed states return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Progress is shown by expanding the refresh item's action view.
     */
    private void startRefreshProgress() {
        final MenuItem menuItem = this.refreshMenuItem;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
            this.startProgressWhenActionReady = false;
        } else {
            // Started as soon as the menu item exists
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the deferred flag so a menu built later does not start progress again.
     */
    private void stopRefreshProgress() {
        final MenuItem menuItem = this.refreshMenuItem;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static current-playlist slot just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.action.SAVE", null,
                this, Podcast32719_PlaylistManager.class);
        intent.putExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME", "Podcast32719_playlist.json");
        Podcast32719_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeOpen(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast32719_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast32719_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                // Set the context menu header
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrentItem = true;
                // A cacheable remote item not yet in the cache gets the download and stream
                // entries; every other item gets the play, pause, stop and delete entries.
                if (item != null &&
                        item.isCacheable() &&
                        !item.isLocal() &&
                        !audioCacheService.isAvailable(item.url)) {
                    // Download options
                    if (downloadsAllowed) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing; while it streams only the plain download shows,
                        // not download-and-play.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                // Download and play
                                menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                            }

                            // Download
                            menu.add(12, pos, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
                        // Cancel download
                        menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        // Play or stream
                        menu.add(14, pos, 0, R.string.audio_context_menu_stream);
                    }

                    // The row is the current item only when the service plays this list and the
                    // row is its active index, so audioService is non-null whenever isCurrentItem
                    // stays true, which the calls below rely on.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isActiveIndex(pos)) {
                        isCurrentItem = false;
                    }
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(item.url) > 0) {
                        // Rewind the saved position of a track that is not playing
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isActiveIndex(pos)) {
                        isCurrentItem = false;
                    }
                    // This branch reads the play state from the playlist, which
                    // syncServicePlaylist copies from the service, rather than asking the service.
                    AudioService.PlayerState playState = playlist.playerState;

                    // Play shows for any row except the current one while it plays; pause shows
                    // while it plays or prepares, and stop in any state but Stopped.
                    if (!isCurrentItem || playState != AudioService.PlayerState.Playing) {
                        // Play
                        menu.add(15, pos, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentItem) {
                        if (playState == AudioService.PlayerState.Playing ||
                                playState == AudioService.PlayerState.Preparing) {
                            // Pause
                            menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                        }
                        if (playState != AudioService.PlayerState.Stopped) {
                            // Stop
                            menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind needs a live position above 0 for the current row, or a saved
                        // cache position above 0 for any other row.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(item.url) > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for an item whose file the cache reports as available.
                    if (item != null && audioCacheService.isAvailable(item.url)) {
                        // Delete cached file
                        menu.add(19, pos, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (allowShare) {
                // Share
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32719_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        if (reqCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneRequest != -1 &&
                        this.pendingPosition != -1) {
                    setRingtoneWithPermission(this.pendingRingtoneRequest,
                            this.pendingPosition);
                }
            } else {
                this.pendingRingtoneRequest = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
        Event handler for Playlist buttons clicked
    */
    @Override
    public void onClick(View view) {
        // Play sends the service a PLAY intent for the list's current index, or 0 without a list.
        // Previous and next go through the service only when it plays this list; otherwise they
        // move this list's own cursor and redraw the rows.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.TriggerType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE on this list only; it is neither
                // stored nor sent to the service here.
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; setRepeatMode passes
                // each step to the service, stores it and shows the message. Without a list the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*
        Event handler for Playlist context menu item clicked
    */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set by populateContextMenu; -1 marks an item not
        // built there, which goes to the superclass.
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows the wait dialog; onPrepareDialog for id 3 then starts
        // the lookup for it.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackPosition);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent;
        switch (groupId) {
            // The three sound requests share a path: without the right to change system settings
            // the user is first sent to grant it, and setRingtoneWithPermission then handles the
            // storage permission.
            case 1:
                // Check if this is allowed
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackPosition);
                    } else {
                        requestWriteSettingsPermission(1, trackPosition);
                    }
                }
                break;

            case 2:
                // Check if this is allowed
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackPosition);
                    } else {
                        requestWriteSettingsPermission(2, trackPosition);
                    }
                }
                break;

            case 3:
                // Check if this is allowed
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackPosition);
                    } else {
                        requestWriteSettingsPermission(3, trackPosition);
                    }
                }
                break;

            // Share text comes from buildNowPlayingText for the row's item, with the app item's
            // name as fallback when it is empty.
            case 4:
                if (allowShare) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ItemIdHelper.getItemName(this, appItemId));
                            }

                            // Launch the share chooser
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only non-stream cacheable items are downloaded. A PendingIntent for playing this
            // row, with a fresh request code, goes to the cache service, through its bound
            // instance or, when it is not bound, inside a DOWNLOAD intent with AUTOPLAY set. A
            // null PendingIntent shows an error toast instead.
            case 11:
                // Download and play item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        int playIntentRequestId = RequestCodes.next();
                        PendingIntent pendingIntent = create(this, playlist, trackPosition,
                                audioItem.title, playIntentRequestId);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.url, false, true,
                                        pendingIntent);
                            } else {
                                intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", audioItem.url);
                                intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", true);
                                intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download goes through the bound cache service, or a DOWNLOAD intent with
            // AUTOPLAY false when it is not bound.
            case 12:
                // Download item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", audioItem.url);
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownloadDefault(audioItem.url, false);
                        }
                    }
                }
                break;

            // Cancel works only through a bound cache service; without one the selection does
            // nothing.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Stream and play both go through playTrack, which also sends any saved position to
            // seek to.
            case 14:
            case 15:
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's active track of this list;
            // otherwise the selection does nothing.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isActiveIndex(trackPosition)) {
                    audioService.playerType = 2;
                    audioService.setResumable(true);

                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isActiveIndex(trackPosition)) {
                    audioService.playerType = 2;
                    audioService.setResumable(true);

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // For the row playing now, the service seeks to 0 and the saved position is reset; for
            // any other row only the saved position is reset, which playTrack later sends as
            // SEEK_TO 0. The rows are redrawn after either.
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean didRewind = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isActiveIndex(trackPosition)) {
                        audioService.playerType = 2;
                        audioService.setResumable(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(trackPosition), 0);
                        }
                        didRewind = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUrl(trackPosition), 0);
                        didRewind = true;
                    }
                    if (didRewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32719_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once; a value already set is kept.
        if (appItemId == -1) {
            appItemId = ItemIdHelper.getItemId(this, getClass().getName());
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A lookup still pending at save time also counts as restoring track info.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                onSetStatus(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;

        if (!Podcast32719_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Podcast32719_track_types,
                    R.array.Podcast32719_track_files);
            if (playlistIsExpandable) {
                // Expandable playlist - the playlist manager sets up playlist and adapter
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to a day old. While
                // track info is shown or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast32719/podcast_playlist_2";
                Playlist.PlaylistBuilder playlistBuilder = builder.withResources(this,
                        R.array.Podcast32719_track_files,
                        R.array.Podcast32719_track_titles,
                        R.array.Podcast32719_track_descriptions,
                        R.array.Podcast32719_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.className = "ae.mivotro.idreesabkarMp3.Podcast32719_Episode";
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // Without a bundle the expandable and refresh flags are derived from the resources;
            // with one they were restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast32719_track_types,
                        R.array.Podcast32719_track_files);
            }

            if (Podcast32719_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }

                };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;

            case 3:
                // Waiting for track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener waitCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait stops the running lookup and forgets its item; with
                        // no task running it does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                };
                progressDialog.setOnCancelListener(waitCancelListener);
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // done marks the item as handled; unhandled items, and repeat or shuffle items without a
        // list, go to the superclass.
        boolean done = false;
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the current track only when the service plays this
                // list and the list has an index; otherwise a toast says there is no current
                // track. Either way the item counts as handled.
                if (playlist != null &&
                        audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (playing && position != -1) {
                        intent = new Intent(this, Podcast32719_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast32719_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        done = true;
                    }
                }
                if (!done) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                done = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                done = true;
                break;

            case R.id.refresh:
                // The scroll row is stored before the refresh so refreshAdapter can restore it
                // afterwards.
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.share:
                // Share the current track information with other apps.
                {
                    String source = "";
                    // With an active service the text is its now-playing text, unless that equals
                    // the no_track string, followed by the current item's URL; otherwise the text
                    // comes from this list's current item. An empty result names the app item
                    // instead.
                    if (audioService != null &&
                            audioService.isActive()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null &&
                                title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {
                            source = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (source.length() > 0) {
                                source += " ";
                            }
                            source += currentItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        source = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (source.length() == 0) {
                        source = getString(R.string.listening_to, ItemIdHelper.getItemName(this, appItemId));
                    }

                    // Launch the share chooser
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, source);
                    startActivity(intent);
                    done = true;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                        done = true;
                    }
                    break;
                }

            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                        done = true;
                    }
                    break;
                }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                // Counts as handled even when no service is bound.
                done = true;
                break;

            default:
                break;
        }

        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // For id 2, each of the artist, album, year, stream status and description sections
            // shows its heading, divider line and text when its string is non-empty, and is fully
            // hidden otherwise. The title falls back to track_has_no_title. Nothing is filled
            // unless showingTrackInfo is set and the view exists.
            case 2:
                if (showingTrackInfo &&
                        trackInfoView != null) {

                    TextView view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the dialog
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // For id 3 the lookup depends on the item: a stream with a new URL loads stream
                // metadata, a stream whose URL equals lastBadUrl shows the item's own data at
                // once, an asset reads tags from the packaged file, and anything else reads them
                // by URL. Each started task is stored in trackInfoTask so cancelling the wait can
                // stop it.
                final AudioItem track = gettingTrackInfoItem;
                if (track != null) {
                    if (track.type.isStream()) {
                        if (isNewUrl(track.url)) {
                            gettingTrackInfoItem = track;
                            StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(StreamMetadata streamMetadata) {
                                    showTrackInfo(track, streamMetadata);
                                }
                            };
                            StreamMetadataTask metadataTask = new StreamMetadataTask(new Podcast32719_StreamTrackCallback(this, track));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{track.url});
                            return;
                        }
                        // Show track info without any metadata information
                        handler.post(new Podcast32719_ShowTrackInfoTask(this, track));
                        return;
                    }

                    gettingTrackInfoItem = track;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist,
                                                      final String year) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = track.url;
                            String folder = playlist.folder;
                            // Joins the list folder and item URL: folder podcast and URL ep1.mp3
                            // give podcast/ep1.mp3; with no folder the URL is used alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Show what is known without the file tags
                                        removeDialog(3);
                                        setTrackInfo(track, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Podcast32719_TrackInfoLoadedCallback(this, track));
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{track.url});
                    return;
                }
                // With no item to look up, the failure task runs on the main thread.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            new Podcast32719_TrackInfoFailedTask(Podcast32719.this).run();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean show = false;
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (playing && position != -1) {
                    show = true;
                }
            }
            menuItem.setVisible(show);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneRequest = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Podcast32719_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound &&
                !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound &&
                !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // BIND_IMPORTANT asks the system to raise the cache service to this client's
            // foreground priority.
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.loadFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast32719_cache.dat");
        }

        // Register for Audio Cache service broadcasts
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Register for Audio Service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for Ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for Playlist Manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Podcast32719_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // The binding flag counts too, so a bind still in progress is undone.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Disconnect the cache service from the adapter
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Asks the cache service to save its entries before the binding goes; the reference passed
        // is null when the cache never connected.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // UI objects may not exist anymore
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"ae.mivotro.idreesabkarMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ae.mivotro.idreesabkarMp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoplay = true;
            if ("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoplay = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast32719_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load the file, the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
                return;
            }
            if ("ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoplay = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Podcast32719_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
                return;
            }
            // An ERROR broadcast carries a PlaylistStatus name; ERROR_EXPANDING stops the refresh
            // progress. valueOf throws IllegalArgumentException for a name that is not one of its
            // constants.
            if (!"ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("ae.mivotro.idreesabkarMp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws the rows; LOADED of either cache file reruns the cache refresh and
         * redraws; DELETED shows a toast only when the URL belongs to this list; ERROR shows its
         * message when one is given.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        playlist != null &&
                        playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast32719.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast32719_cache.dat"))) {
                    startCacheRefresh();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED".equals(action)
                    && "ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
                if (msg != null &&
                        msg.length() > 0) {
                    Toast.makeText(Podcast32719.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time text to the
         * sent position (0 when missing), and ERROR writes the message into the track title view
         * through onSetStatus.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are global, only handle those of this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("ae.mivotro.idreesabkarMp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.STATE");
                intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("ae.mivotro.idreesabkarMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("ae.mivotro.idreesabkarMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(FormatUtil.formatTime(position));
                }
            } else if ("ae.mivotro.idreesabkarMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"ae.mivotro.idreesabkarMp3.broadcast.TRACK_CHANGED".equals(action)
                    && "ae.mivotro.idreesabkarMp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    onSetStatus(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        /**
         * Runs on a worker thread on copies of the activity fields taken at its start, which the
         * main thread may clear or replace meanwhile. The loop checks isCancelled() on each item
         * so onStop() can end it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = Podcast32719.this.playlist;
            final AudioCacheService audioCacheService = Podcast32719.this.audioCacheService;
            final AudioService audioService = Podcast32719.this.audioService;
            boolean modified = false;
            if (playlist != null && audioCacheService != null) {
                // Storage and network state are read once per run and used for every item.
                boolean storage = NetworkChecker.isStorageAvailable();
                boolean isOnline = NetworkChecker.isOnline();

                if (audioService != null) {
                    boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row matches as playing.
                    AudioItem currentAudioItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isPlaying = audioItem.isSameItem(currentAudioItem);

                            if (audioCacheService.hasEntry(fromUri)) {
                                // The downloaded file may have been deleted
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // A kept item stays kept only on mounted storage with its file on disk. A
                                // DOWNLOADED item with its file on mounted storage becomes kept;
                                // otherwise its status goes back to NONE.
                                if (cacheItem.keep) {
                                    if (!(storage && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setKeepFlag(fromUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storage && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setKeepFlag(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // A QUEUED item is requested again only while online; a PLAYING or
                                // STREAMING item that is not the service's current item becomes
                                // STOPPED.
                                if (isOnline && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Queue the download again
                                    if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                        audioCacheService.requestDownloadDefault(audioItem.url, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!isPlayingList || !isPlaying)) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current item then gets its live state: STREAMING or PLAYING
                            // while the service plays, PAUSED while paused, and no change when
                            // stopped. For example, a row left at STREAMING that the service now
                            // holds paused ends as PAUSED.
                            if (isPlayingList && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the keep and download checks run; items needing no
                    // change skip ahead with continue, so modified stays false for them.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;

                            if (audioCacheService.hasEntry(fromUri)) {
                                // The downloaded file may have been deleted
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.keep) {
                                    if (storage && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setKeepFlag(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storage && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setKeepFlag(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only when the worker changed some
            // cache entry.
            Boolean modified = (Boolean) result;
            if (!isCancelled() &&
                    modified &&
                    recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
