/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one request at a time.
 * Each step is recorded as a PlaylistStatus, both in a field and in SharedPreferences, so the
 * static is/read helpers can report progress from any component. Results go out as local
 * broadcasts. A successful load or expand replaces the static currentPlaylist, which expand then
 * builds from and save writes out. AudioService is told when a playlist is loaded or expanded.
 * Cancel requests are handled on the main thread in onStartCommand and set volatile flags that the
 * worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast32720_PlaylistManager extends IntentService {

	/**
	 * Request action; createLoadIntent builds intents carrying it, with a filename and a zero max
	 * age.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "ae.mivotro.idreesabkarMp3.Podcast32720.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "ae.mivotro.idreesabkarMp3.Podcast32720.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "ae.mivotro.idreesabkarMp3.Podcast32720.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "ae.mivotro.idreesabkarMp3.Podcast32720.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process see them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "ae.mivotro.idreesabkarMp3.Podcast32720.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "ae.mivotro.idreesabkarMp3.Podcast32720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "ae.mivotro.idreesabkarMp3.Podcast32720.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "ae.mivotro.idreesabkarMp3.Podcast32720.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "ae.mivotro.idreesabkarMp3.Podcast32720.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear on both requests and broadcasts; EXTRA_STATUS
     * only on broadcasts.
     */
    private static final String EXTRA_FILENAME = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file holding the persisted status; getPrefix appends a dot to
     * it.
     */
    private static final String PREFS_NAME = "ae.mivotro.idreesabkarMp3.Podcast32720.PlaylistManager";
    public static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance and is shared with callers in the process;
	 * replaced by a successful load, a successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus; sendErrorBroadcast and the not-loaded
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

	public Podcast32720_PlaylistManager() {
		super("Podcast32720_PlaylistManager");
	}


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Status is read from preferences rather than the field, so it works without a service
	 * instance and may reflect an earlier process; with no stored key the result is UNKNOWN, and a
	 * stored name matching no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS)) {
                String statusName = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName); // Enum string to enum value
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy with an earlier request; the cancel intent is still passed to super and later
     * reaches onHandleIntent, which matches no action for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (storage != null) {
                    // Marks the file being read or written as cancelled; loadPlaylist and
                    // onHandleIntent see this through isCancelled.
                    storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            	if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * An active read or write is cancelled unless the status is SAVING, so a save in progress is
     * left alone; the expander is cancelled only while pending or running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isReading() || storage.isWriting()) {
                    storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expander != null ) {
            if (expander.isPending() ||
                    expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent the age limit is one day; a zero value turns the age check
                // off in loadPlaylist.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // By default, max age is 24 hours
                // A null or empty filename skips loading and reports ERROR_LOADING; a null
                // filename is left out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel arrived is discarded and currentPlaylist keeps its old value.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // loadPlaylist set the reason (STALE, NOT_FOUND or ERROR_LOADING).
                        // EXTRA_STATUS carries it so
                        // receivers can tell these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding requires a playlist already loaded or installed; without one the
                // status becomes ERROR_EXPANDING and the error broadcast carries neither filename
                // nor id.
                Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // A missing extra gives 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for id 0, so all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables the save; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Early exit before any resources are read, leaving the expander field
                    // untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null,originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel or onDestroy can stop it mid-build;
                            // the new playlist keeps the original id, title, station, image URL,
                            // stream title and homepage, and its tracks come from four parallel
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id,originalPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.station = originalPlaylist.station;
                                builder.imageUrl = originalPlaylist.imageUrl;
                                builder.streamTitle = originalPlaylist.streamTitle;
                                builder.homepage = originalPlaylist.homepage;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build, so a cancel during addTracks or build reports
                    // CANCELLED_EXPANDING with the original id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null,playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist; currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(playlist); // Tell the audio service that the playlist has been expanded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same worker call, so the status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING, and the saved broadcast follows the
                        // expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null,playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null,null);
                }
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist a load, expand or setCurrentPlaylist left last;
                // savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
		}
	}

    /**
     * Updates the field and the stored value together: broadcasts read the field, the static
     * helpers read preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name()); // This persistent key/value pair survives to application restarts
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException while writing all end in
     * ERROR_SAVING; success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename !=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Put in the shared field so a cancel request can mark this write as cancelled.
            storage = new Playlist.PlaylistFile(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS is the current field value, so callers set the failure status before calling
     * this; filename and id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

	/**
	 * Returns the playlist only when the file opened, was not cancelled or failed, and passed the
	 * age check; otherwise it returns null with the reason left in status. A cancelled open sets
	 * no status here, leaving LOADING until onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		storage = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (storage != null) {
			try {
                // Taken before opening, so the age is measured from the start of the load.
                final long now = System.currentTimeMillis();
				storage.open(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) { // The load has been neither cancelled nor failed
                    final long age = now - storage.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a file stamped 90,000,000
                    // ms before now, age exceeds the limit and the result is STALE; a timestamp
                    // later than now gives a negative age, also STALE; a limit of 0 or less
                    // accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // Age of the loaded playlist file is negative or over the maximum
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
				} else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Installs a playlist without loading it, so a later expand or save can work on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist= playlist;
    }

    /**
     * Explicit intent naming this service class, to be passed to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent launchIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast32720_PlaylistManager.class);
        launchIntent.putExtra(EXTRA_FILENAME, filename);
        launchIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L); // A loaded playlist file will be always used, independently of its age
        return launchIntent;
    }

    /**
     * Returns the preferences file name followed by a dot.
     */
    public static String getPrefix() {
        return PREFS_NAME+".";
    }
}
