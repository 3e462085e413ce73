/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every status change is written both
 * to a field and to shared preferences, so the static helpers can tell other components whether
 * loading, expanding or saving is under way. The playlist is shared through a static field:
 * loading and expanding set it, while expanding and saving read it, so they act on whatever an
 * earlier load or setCurrentPlaylist left there. A cancel request is handled in onStartCommand,
 * which runs before the request is queued, and sets flags that the worker checks after loading or
 * expanding.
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

public class Podcast32719_PlaylistManager extends IntentService {
    
    // Static ...........................................................................................
    private static final String ACTION_PREFIX = "ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager.";
    /**
     * Key under which setStatus stores the status name in the preferences file named by PREF_NAME.
     */
    private static final String STATUS = "STATUS";
    /**
     * Drops the trailing dot of the prefix, giving
     * "ae.mivotro.idreesabkarMp3.Podcast32719.PlaylistManager" as the preferences file name.
     */
    private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    
    // Intent actions
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Intent broadcasts
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    // Intent extras
    private static final String EXTRA_FILES_RES_ID = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "ae.mivotro.idreesabkarMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Fields ...........................................................................................
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy and broadcastError; setStatus keeps it in
     * step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save so that a cancel from onStartCommand or onDestroy reaches the
     * file currently in use.
     */
    private volatile Playlist.PlaylistFile playlistIo;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only onStartCommand sets this, always to true, so once a cancel arrives every later load or
     * expand in this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    
    // Constructor ......................................................................................
    public Podcast32719_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Podcast32719_PlaylistManager");
    }
    
    // Static methods ...................................................................................
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    // Status methods
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been stored yet; a stored value is the enum
        // name written by storeStatus, which valueOf maps back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Each helper rereads the preferences, so it sees the latest committed status, including one
     * written by a service instance that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;        
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    // Intent methods
    /** 
     * Create intent to load a playlist from a file.
     * Sends broadcast BROADCAST_PLAYLIST_LOADED to indicate success, with the extra data 
     * EXTRA_PLAYLIST_ID, EXTRA_FILENAME, or broadcast BROADCAST_PLAYLIST_NOT_LOADED to indicate 
     * failure, with the extra data EXTRA_FILENAME and EXTRA_STATUS containing the error status.
     * @param context The app context.
     * @param filename The file to load the playlist from.
     * @return the Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service whose action selects the load branch of
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32719_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the stored playlist whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,  0L);
        return intent;
    }
    
    
    /**
     * Plain static access with no locking; the worker thread and callers on other threads read and
     * write the same reference.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Members ......................................................................................
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // A new file object for each load, so the cancel checks below and in onStartCommand apply
        // to this read only.
        playlistIo = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (null != playlistIo) {
            try {
                // The time is taken before the file is opened, so the time spent opening does not
                // add to the playlist's age.
                long timeNow = System.currentTimeMillis();
                
                playlistIo.open(this, filename);
                // If the header read was cancelled, the status stays LOADING and null is returned;
                // a failed read gives ERROR_LOADING.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long ageMillis = timeNow - playlistIo.timestamp;
                    // With a max age of one day, 86,400,000 ms, a timestamp two days old gives an
                    // age of 172,800,000 ms, so the result is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also STALE. A max age of
                    // zero or less skips the check.
                    if (maxAgeMs > 0  && (ageMillis < 0 || ageMillis > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistIo.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service too
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * With a null playlist or a null or empty filename, the status never goes to SAVING; it goes
     * straight to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistFile(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the filename as given, which may be null, and no
            // playlist id.
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field read by broadcasts and the preference
     * read by the static helpers always agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status); 
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to broadcast or do further work.
                prefEdit.commit();
            }
        }
    }

    /**
     * Sends an error broadcast carrying the current status. The filename and the playlist id
     * are only added when they are not null.
     * 
     * @param filename The filename of the playlist, or null.
     * @param playlistId The playlist id, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so it carries whatever setStatus stored
        // just before.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    
    // Lifecycle ....................................................................................
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any intent reaches onHandleIntent, so every
        // broadcast method finds it set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels reading and expanding that are still in progress; a save is left to finish.
     */
    @Override
    public void onDestroy() {
        // A file that is being read or written is marked cancelled unless the status is SAVING, so
        // a save in progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && (playlistIo != null && (playlistIo.isReading() || playlistIo.isWriting())))
            playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (expander != null) {
            // Only a builder that is pending or running is cancelled; a finished one is left
            // alone.
            if ((expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /** 
     * This method runs on a worker thread.  
     * Responds to an intent, performing the action requested and setting the service status for future
     * calls to the intent service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time in arrival order, so an expand queued after a load
        // sees the playlist that load stored.
        if (intent != null) {
            final String action = intent.getAction();
      
            if (ACTION_LOAD.equals(action)) {
                
                // LOADING is stored before the filename is checked, so the static helpers report
                // loading even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the maximum age is one day; createLoadIntent always
                // passes 0, which turns the age check off.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && ! "".equals(filename)) {
                    
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    
                    // A cancel may be seen in three places: the service flag, the file object, or
                    // a builder left from an earlier expand. If any of them is set, the branch
                    // below reports a cancelled load.
                    if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // If cancelled, status is changed below
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so a receiver
                                // that calls getCurrentPlaylist gets the one just loaded.
                                Podcast32719_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            
                        } else {
                           // The status sent here can be STALE, NOT_FOUND or ERROR_LOADING.
                           Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This replaces whatever status loadPlaylist stored, such as FRESH or
                        // STALE.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename; the error broadcast then carries no
                    // filename when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
                
            } else  if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from the current one plus four string arrays
                // whose resource ids come from the intent, each defaulting to 0.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Podcast32719_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypeResId = 0;
                
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                
                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);    
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    if (! "".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                }
                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    // A cancel that arrived before the expansion started ends the request here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Show nothing, but provide playlistId
                        broadcastError(null, playlist.id);
                        return;

                    } else  {
                        
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // A new builder for each expansion, so onStartCommand and
                                // onDestroy cancel the one now in use.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    // The files, titles, descriptions and track type arrays are
                                    // read separately and given to addTracks in that order.
                                    String[] files =  res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypeNames = res.getStringArray(trackTypeResId);
                                    
                                    // Carry the playlist's own settings over to the expanded playlist
                                    expander.homepage = playlist.homepage;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.category = playlist.category;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
                                }
                            }
                        }
                    }
                    
                    // Builder cancellation is checked first, so a cancelled expansion is reported
                    // as cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Show nothing, but provide playlistId
                        broadcastError(null, playlistId);
    
                    } else  if (expandedPlaylist != null) {
                        // EXPANDED is stored before the audio service call and the broadcast; a
                        // save that follows then moves the status on to SAVING and SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast32719_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saves the expanded playlist, not the one the expansion started from.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        
                    } else {
                       setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Show nothing, but provide playlistId
                       broadcastError(null, playlistId);
                    }
                }


            } else  if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its arguments, so bad arguments go
                // from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever the static field holds at this moment; if it is null, the result
                // is ERROR_SAVING.
                final Playlist playlist = Podcast32719_PlaylistManager.getCurrentPlaylist();  
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);

            
            } else  if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /** 
    * Cancels any reading or expanding in progress and stops the service.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so a cancel takes effect
        // while the worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
               // The flag, the file state and the builder are all set, because onHandleIntent
               // checks each of them after loading or expanding.
               cancelled = true;
               if (playlistIo != null) {
                   playlistIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
               }
               if (expander != null) {
                   expander.cancel();
               }
               // stopSelf with no start id stops the service, which then runs onDestroy.
               stopSelf();
            }
        }
       // The cancel intent is still passed to the superclass, which queues it for the worker;
       // onHandleIntent takes no action for it.
       return super.onStartCommand(intent, flags, startId);
   }

} // End class PlaylistManager
