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
 * Loads, expands and saves playlists in the background.
 */
public class Podcast32718_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name below, with a trailing dot so suffixes like
     * "action.LOAD" can be appended directly.
     */
    private static final String PLAYLISTMANAGER_PACKAGE = "ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager.";

    /**
     * Name of the shared preferences that hold the status.
     */
    private static final String PREFS_NAME = "ae.mivotro.idreesabkarMp3.Podcast32718.PlaylistManager";

    /**
     * Key of the status in the shared preferences.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Action to load the playlist.
     */
    private static final String ACTION_LOAD = PLAYLISTMANAGER_PACKAGE + "action.LOAD";

    /**
     * Action to expand the playlist.
     */
    private static final String ACTION_EXPAND = PLAYLISTMANAGER_PACKAGE + "action.EXPAND";

    /**
     * Action to save the playlist.
     */
    private static final String ACTION_SAVE = PLAYLISTMANAGER_PACKAGE + "action.SAVE";

    /**
     * Action to cancel loading, expanding or saving the playlist.
     */
    private static final String ACTION_CANCEL = PLAYLISTMANAGER_PACKAGE + "action.CANCEL";

    /**
     * Extra in intent that contains the name of the file to load/save the playlist to/from.
     */
    private static final String EXTRA_FILENAME =
            "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME";

    /**
     * The load operation is considered to be 'stale' and should not be done if the file is older
     * than this many milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra in intent that contains the resource id of the string array with the track files.
     */
    private static final String EXTRA_FILES_RES_ID =
            "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra in intent that contains the resource id of the string array with the track titles.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra in intent that contains the resource id of the string array with the track
     * descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra in intent that contains the resource id of the string array with the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra in the intent that contains the boolean to tell if the playlist should be saved after
     * expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra in the intent response messages that contains the ID for the playlist that is loaded or
     * expanded.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra in the intent response messages that contains the current status of the PlaylistManager.
     */
    private static final String EXTRA_STATUS =
            "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.STATUS";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every response goes out as an app-local broadcast through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The PlaylistFile used to load or save a playlist, stored here so it can be cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Kept in a field, like playlistFile, so a cancel in onStartCommand can reach the builder
     * while onHandleIntent is using it on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set only by a cancel request and never cleared in this class, so it lasts for the life of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Every change goes through setStatus, which also writes it to the shared preferences that
     * readStatus uses.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast32718_PlaylistManager() {
        super("Podcast32718_PlaylistManager");
    }

    /**
     * Lets receivers build their IntentFilter actions, e.g. getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return PLAYLISTMANAGER_PACKAGE;
    }

    /**
     * Loads the playlist via the PlaylistFile. If the file is "stale", don't load it.
     * @return the playlist that was loaded, or null if no playlist was loaded.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return playlist;
        }

        try {
            // Taken before the read, so the time spent reading does not add to the file's age.
            long now = System.currentTimeMillis();

            playlistFile.open(this, filename);

            // Returns null without changing the status; onHandleIntent then reports the cancel.
            if (playlistFile.isCancelled()) {
                return playlist;
            }

            if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Check whether the playlist file is "stale" and not to be loaded
            long age = now - playlistFile.timestamp;
            // A maxAgeMillis of 0 or less turns the check off. A negative age means the file's
            // timestamp is later than now, and that also counts as stale. Example: with a max of
            // 86400000 (24 h), a file written 25 h ago has an age of 90000000, so it is STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The status is FRESH before AudioService is told, and both happen before the loaded
            // broadcast is sent from onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // This catch must stay before IOException because FileNotFoundException is a subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Builds the intent needed to load a playlist.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Podcast32718_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the staleness check. If the extra were left out, onHandleIntent would use
        // its one-day default.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Static, so it is shared by every instance and outlives this service. The loaded and expanded
     * broadcasts replace it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist via the PlaylistFile.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Null or empty input fails before any file is touched, and the filename is still echoed
        // when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing: onDestroy leaves the file alone while the status is SAVING, so a
        // write in progress is not cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is cancelled on destroy, but a save is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // extract params from the intent
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the default is one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // check params valid before loading files
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // do the load
            Playlist playlist = loadPlaylist(filename, maxAge);

            // send back the response
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                (playlistBuilder != null && playlistBuilder.isCancelled())) {
                // A cancel seen anywhere takes priority over a loaded playlist. Any result is
                // dropped and the cancel is reported as an error.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            }
            else {
                broadcastPlaylistNotLoaded(filename);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Copied once, because the static field can be replaced while this runs.
            Playlist initialPlaylist = currentPlaylist;
            if (initialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = initialPlaylist.id;

            // extract some params from the intent
            int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // All four ids must be real string-array resources. For a missing extra the default is
            // 0, and Resources.getStringArray(0) throws NotFoundException.
            int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, and savePlaylist then fails with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // check playlist stuff valid before loading files
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, initialPlaylist.id);
                return;
            }
            else if (initialPlaylist != null) {

                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before building starts, so a cancel arriving during
                    // addTracks/build can reach it.
                    playlistBuilder = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
                    if (playlistBuilder != null) {
                        String[] filesArray = resources.getStringArray(filesArrayId);
                        String[] titlesArray = resources.getStringArray(titlesArrayId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);

                        playlistBuilder.description = initialPlaylist.description;
                        playlistBuilder.author = initialPlaylist.author;
                        playlistBuilder.imageUrl = initialPlaylist.imageUrl;
                        playlistBuilder.homepage = initialPlaylist.homepage;

                        playlist = playlistBuilder.addTracks(filesArray, titlesArray,
                                                             descriptionsArray, trackTypesArray).build();
                    }
                }
            }

            // send back the response unless cancelled
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                // The broadcast goes out before the save, so listeners learn of the expansion even
                // if the save then fails.
                broadcastPlaylistExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // extract params from the intent
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // do the save
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Cancel requests are handled as soon as they arrive instead of being queued for
     * onHandleIntent.
     * @param intent    the intent with the operation, cancel.
     * @param flags     the flags.
     * @param startId   the start ID.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread while onHandleIntent may be busy on the worker thread,
        // which is why the fields it touches are volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Stops the service regardless of start ids still queued. onDestroy then cancels any
            // work still running.
            stopSelf();
        }

        // Cancel intents still pass to super and get queued, so they also reach onHandleIntent,
        // where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }

        Intent intent;
        intent = new Intent();
        intent.setAction(PLAYLISTMANAGER_PACKAGE + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is not sent in the broadcast; it is kept as the current playlist instead.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(PLAYLISTMANAGER_PACKAGE + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets the receiver tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent intent;
        intent = new Intent();
        intent.setAction(PLAYLISTMANAGER_PACKAGE + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is not sent in the broadcast; it is kept as the current playlist instead.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(PLAYLISTMANAGER_PACKAGE + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction(PLAYLISTMANAGER_PACKAGE + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the current status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus value) {
        // The field is set first, so broadcasts built right after see the new value.
        status = value;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null == prefs) {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (null == prefsEditor) {
            return;
        }

        prefsEditor.putString(key, value.name());
        // commit() writes synchronously, so readStatus sees the value as soon as this returns.
        prefsEditor.commit();
    }

    /**
     * Reads the stored status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus dflt = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null == prefs) {
            return dflt;
        }

        // A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        if (!prefs.contains(PREF_STATUS)) {
            return dflt;
        }

        // Since this was generated by converting a valid enum value to string with name(), it should
        // be safe to convert back with valueOf()
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Reads the persisted status, which survives the process. If the process dies mid-operation,
     * this still reports the last value written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

}
