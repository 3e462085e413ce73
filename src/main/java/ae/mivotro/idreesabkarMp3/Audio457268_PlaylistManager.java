/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status saved in private
 * SharedPreferences. onHandleIntent picks a path by action. Load reads a PlaylistFile, checks its
 * age and stores the result as the static current playlist. Expand builds a larger playlist from
 * four string-array resources on top of the current playlist and may then save it. Save writes the
 * current playlist to a file. Cancel requests arrive in onStartCommand on the main thread, which
 * flags the playlistFile and expander that the worker checks after each step.
 */
package ae.mivotro.idreesabkarMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An Intent service for loading, saving, and expanding audio playlists
 */
public class Audio457268_PlaylistManager extends IntentService {

    /**
     * setStatus stores the status enum's name() under this file and key, and readStatus turns it
     * back into the enum with PlaylistStatus.valueOf.
     */
    private static final String PREFS_NAME = "ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    // Intent actions
    private static final String ACTION_PREFIX = "ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.";
    /**
     * Only these three actions do work in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand before the request is queued.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent extras
    private static final String EXTRA_PREFIX = "ae.mivotro.idreesabkarMp3.PlaylistManager.";
    /**
     * The resource-id extras are read with getIntExtra and default to 0 when absent.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Broadcast actions
    private static final String BROADCAST_PREFIX = "ae.mivotro.idreesabkarMp3.Audio457268.PlaylistManager.";
    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * Both fields are volatile because onStartCommand and onDestroy run on the main thread and
     * cancel them while onHandleIntent is still using them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The field is static, so it outlives any one service instance. Expand and save both start
     * from it, so a load or setCurrentPlaylist must come first; otherwise expand reports
     * ERROR_EXPANDING and save reports ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * This is the in-memory copy of the saved status; broadcastError sends its name, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and it sets it on the main thread; onHandleIntent reads it
     * before and after its work.
     */
    private volatile boolean cancelled;
    /**
     * This is obtained in onCreate, which runs before any onHandleIntent call, so every broadcast
     * path can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super becomes the name of the worker thread.
     */
    public Audio457268_PlaylistManager() {
        super("Audio457268_PlaylistManager");
    }

    /**
     * Load the playlist in a specified file
     * @param filename name of the file from which to load the playlist
     * @param maxAgeMillisecs maximum age of file that can be considered fresh enough to play
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // The method returns a playlist only when the file opens, is fresh enough and is read. The
        // stale, failed and exception paths record their error status through errorStatus and
        // return null.
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {

            try {
                // Skip loading if the saved playlist is older than the specified maximum age
                final long now = System.currentTimeMillis();
                // If open ends cancelled but not failed, neither branch below sets errorStatus.
                // The status stays LOADING, and the caller then reports CANCELLED_LOADING.
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long fileAgeMillisecs = now - playlistFile.timestamp;
                    // A max age of 0 or less turns the check off, and createLoadIntent passes 0.
                    // With one day (86,400,000 ms) as the limit, a file stamped 90,000,000 ms ago
                    // is STALE. A timestamp in the future gives a negative age and is also treated
                    // as stale.
                    final boolean skipLoading = maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs);
                    if (skipLoading) {
                        errorStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        // FRESH is written before the audio service is told, and before the caller
                        // stores currentPlaylist and broadcasts.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to map a missing file to NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // The stale, failed and both exception paths share this single status write.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // It returns UNKNOWN when no status has ever been stored. valueOf throws
        // IllegalArgumentException for a stored string that names no constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Tell the Playlist Manager service to load a playlist from the specified file
     * @param filename the file from which to load the playlist
     * @return the corresponding Intent to send to the Playlist Manager service
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The intent names this service class explicitly, so startService delivers it here.
        final Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio457268_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check in loadPlaylist. An intent without this extra
        // would instead get the one-day default in onHandleIntent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public static String getActionPrefix() {
        // All four action strings begin with this prefix, so callers can match any of this
        // service's actions by prefix.
        return ACTION_PREFIX;
    }

    /**
     * Explicitly set the value of the current playlist.
     * @param p the new value of the current playlist
     */
    static void setCurrentPlaylist(final Playlist p) {
        // Because the field is static, this replaces the playlist that every later expand or save
        // on any instance starts from.
        currentPlaylist = p;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING. The broadcast still carries the filename when it is not null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves the file operation running
            // instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);

                // Broadcast that the playlist was saved
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Broadcast error saving the playlist

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field serves this instance, and the saved copy serves the static readStatus helpers,
        // which other components can call without an instance.
        status = newStatus;
        putStatus(PREFS_STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus val) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as it stands at the call, so each caller sets the specific CANCELLED_
        // or ERROR_ status first. The filename and playlist-id extras are left out when null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tells if an expansion of some playlist is currently in progress
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // The status is read from preferences, so it shows the last status any instance wrote,
        // even when no service is running.
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells if a load or playlist expansion is currently in progress
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // It is true only for LOADING or EXPANDING; any final status such as FRESH, STALE or
        // EXPANDED reads as idle.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells if a save or playlist expansion is currently in progress
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // SAVING can also be set by an expand with save-after-expanding, which moves from EXPANDED
        // to SAVING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The local broadcast manager is bound to this service's context for the life of the
        // instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel file operations still in progress unless a save is running
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        // The expander is cancelled only while it is pending or running, whatever the status is.
        if (expander != null
                && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is set before the filename is checked, so an empty filename still goes
            // LOADING, then ERROR_LOADING.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result. A cancel flag, a cancelled file or a
                    // cancelled expander left from an earlier expand gives CANCELLED_LOADING, even
                    // if a playlist was read. Here && binds tighter than ||.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Broadcast that the playlist was not loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status that loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied once, so a setCurrentPlaylist call during the
                // build cannot change which base is used.
                final Playlist basePlaylist = currentPlaylist;
                String playlistId;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Missing resource ids stay 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for id 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still makes the first test true, so shouldSave follows the
                    // boolean extra alone. savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel received before the build returns early without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts with the base playlist's id and title, so the
                            // expanded playlist can keep the same id.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] types = resources.getStringArray(typesResId);
                                // The base playlist's class name, shuffle and repeat settings carry
                                // over to the expanded one.
                                expander.className = basePlaylist.className;
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                // The four arrays are passed in files, titles, descriptions, types
                                // order, matching the resource ids read above.
                                playlist = expander.addTracks(filenames, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // The cancel check comes after build, because onStartCommand can cancel the
                    // expander while addTracks or build is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (playlist != null) {
                        // The order is EXPANDED, then the audio service is told, then
                        // currentPlaylist is replaced and the broadcast sent, then the optional
                        // save, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the expansion
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that the playlist was expanded
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // This is reached when the build gave no playlist, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No base playlist is loaded, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation actions are handled at the onStartCommand and onDestroy callbacks.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel any operation in progress and stop the service
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel reaches the
            // job already running on the worker thread.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the expander if it is still pending
                // or running.
                stopSelf();
            }
        }
        // super queues every intent, including the cancel, for onHandleIntent, where the cancel
        // action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
