/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from the loaded one plus string-array resources, and SAVE writes the loaded
 * playlist to a file. Each outcome goes through setStatus, which keeps the status in a field and
 * also persists it to private preferences, so the static readStatus helpers can answer without a
 * service instance. The static loadedPlaylist passes data between steps: LOAD and EXPAND set it,
 * and EXPAND and SAVE read it. Results reach listeners as local broadcasts, and a CANCEL intent is
 * acted on in onStartCommand rather than in the work queue.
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

public class Podcast32721_PlaylistManager extends IntentService {

    /**
     * Shared by the whole process and kept after any one service instance ends. While it is null,
     * EXPAND reports ERROR_EXPANDING and SAVE reports ERROR_SAVING.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel the current file or builder.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent. LOAD checks it after reading, and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager localBroadcastManager;

    private static final String STATUS_PREF = "STATUS";
    private static final String PREFS_NAME = "ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager";
    private static final String EXTRA_PREFIX = "ae.mivotro.idreesabkarMp3.";

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or in error. If the file
     * reports cancelled, the status is left at whatever the caller set, normally LOADING; an error
     * gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before open, so time spent opening the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;

                    // A max age of 0 or less turns the check off. Example with the one-day default
                    // of 86,400,000 ms: a file stamped 25 hours ago has an age of 90,000,000, so
                    // it is STALE. A timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation or broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, which is kept apart from
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so any component with a context can check it. Gives UNKNOWN when
     * nothing has been stored yet. Stored text comes from saveStatusPref through name(), which
     * valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREF)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(
                    STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Builds a LOAD request for this service. The max age of 0 turns off the staleness test in
     * loadPlaylist, so an existing file is read whatever its timestamp. Without this extra,
     * onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result;

        result = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Podcast32721_PlaylistManager.class);
        result.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME",
                filename);
        result.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return result;
    }

    public static String getActionPrefix() {
        return "ae.mivotro.idreesabkarMp3.Podcast32721.PlaylistManager.";
    }

    /**
     * IntentService needs a name for its worker thread. Status starts at UNKNOWN until the first
     * setStatus.
     */
    public Podcast32721_PlaylistManager() {
        super("Podcast32721_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Lets other code install the playlist that EXPAND and SAVE will use next.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING at once. Otherwise the
     * status moves from SAVING to SAVED, or to ERROR_SAVING if the write throws, with a matching
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     * Callers must set the status before calling broadcastError, because that sends the field's
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_PREF, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;

        intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME",
                filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String pref, PlaylistStatus newStatus) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, newStatus.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }

    }

    /**
     * Sends ERROR with the current status. A null filename or playlistId is left out of the extras
     * instead of being sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other is-checks, this reads the persisted status rather than the field, so it works
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, because every result and error broadcast goes
        // through it.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, an active read or write is marked CANCELLED so the file
        // code can stop. A pending or running expansion is cancelled too.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isReading() || playlistFile.isWriting()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAgeMillis;
        String filename;
        String playlistId;
        Playlist playlist = null;
        Playlist sourcePlaylist;
        boolean loaded;
        int titlesId;
        int filesId;
        int descriptionsId;
        int typesId;
        Resources resources;
        String[] podcastFiles;
        String[] trackTitles;
        String[] descriptions;
        String[] trackTypes;
        boolean saveAfterExpanding;

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename =
                        intent.getStringExtra(EXTRA_PREFIX
                                + "PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit. createLoadIntent always sends 0, which
                // removes the limit.
                maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX
                        + "PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                loaded = false;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // If any of the three cancel markers is set, the result becomes
                    // CANCELLED_LOADING, even when a playlist was read. The playlist is then not
                    // published.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // The STATUS extra says why: STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            Intent resultIntent;

                            resultIntent = new Intent();

                            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            resultIntent.putExtra(EXTRA_PREFIX
                                            + "PlaylistManager.extra.STATUS",
                                    status.name());

                            resultIntent.putExtra(EXTRA_PREFIX
                                            + "PlaylistManager.extra.FILENAME",
                                    filename);

                            localBroadcastManager.sendBroadcast(resultIntent);

                        } else {
                            loaded = true;
                        }

                        if (loaded && playlist != null) {
                            Intent resultIntent;

                            resultIntent = new Intent();

                            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Publishing the playlist before the broadcast lets receivers call
                            // getLoadedPlaylist straight away.
                            loadedPlaylist = playlist;

                            resultIntent.putExtra(EXTRA_PREFIX
                                            + "PlaylistManager.extra.FILENAME",
                                    filename);

                            resultIntent.putExtra(EXTRA_PREFIX
                                            + "PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only from the playlist already in memory. The intent supplies the
                // resource arrays and an optional save target.
                sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when absent and names a string array.
                    // addTracks receives the four arrays in the order files, titles, descriptions,
                    // types.
                    filesId = intent.getIntExtra(EXTRA_PREFIX
                            + "PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesId = intent.getIntExtra(EXTRA_PREFIX
                            + "PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsId = intent.getIntExtra(EXTRA_PREFIX
                            + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesId = intent.getIntExtra(EXTRA_PREFIX
                            + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename =
                            intent.getStringExtra(EXTRA_PREFIX
                                    + "PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_PREFIX
                                    + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL seen before building returns early with CANCELLED_EXPANDING, naming
                    // the source playlist by id.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        resources = getResources();
                        playlist = null;
                        if (sourcePlaylist != null && resources != null) {
                            // The new playlist keeps the source id and title and copies its
                            // author, category, description and image URL. Only the tracks come
                            // from resources.
                            expander = new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id,
                                    sourcePlaylist.title);

                            if (expander != null) {
                                podcastFiles = resources
                                        .getStringArray(filesId);
                                trackTitles = resources
                                        .getStringArray(titlesId);
                                descriptions = resources
                                        .getStringArray(descriptionsId);
                                trackTypes = resources
                                        .getStringArray(typesId);

                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;

                                playlist = expander.addTracks(podcastFiles,
                                        trackTitles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // The builder may have been cancelled from onStartCommand while addTracks ran.
                    // Its result is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent resultIntent;

                                resultIntent = new Intent();

                                resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // writes the expanded version.
                                loadedPlaylist = playlist;

                                resultIntent.putExtra(EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);

                                localBroadcastManager.sendBroadcast(resultIntent);
                            }

                            // Saving runs after the EXPANDED broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing was loaded, so the error carries neither a filename nor a playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix()
                    + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever loadedPlaylist holds now, which may be an expanded
                // playlist.
                playlist = loadedPlaylist;
                filename =
                        intent.getStringExtra(EXTRA_PREFIX
                                + "PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL")
                    .equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL")
                    .equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
