/*
 * Keeps one in-memory map of cached audio items keyed by URI, and runs downloads and the loading,
 * saving and merging of named cache files by starting other services and reacting to their local
 * broadcasts. Public methods such as requestDownload, loadFile, mergeAndDelete, deleteCachedFile
 * and cancelDownload send intents. Four inner receivers, registered in onCreate, apply each
 * outcome to the active map and re-broadcast it as an AudioCache event. The string fields
 * currentFile, loadingFile, savingFile and queuedFile track which cache file is active, loading,
 * saving or waiting. The lastChangeTime and lastSaveTime stamps decide whether a save is due.
 * foregroundCount holds the download notification until every counted download has ended; the
 * cache is then saved if it changed.
 */
package ae.mivotro.idreesabkarMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the AudioCache that bound clients use; every accessor reads from the map
 * currently in the cache field.
 */
public class AudioCacheService extends Service
    implements AudioCache {

    /**
     * Capacity given to each AudioCacheMap this service builds: at field setup, in switchCache and
     * in onCreate.
     */
    static int defaultCapacity()    { return 1024; }

    /**
     * File name that the active map belongs to, or "" before one is chosen. It goes out as
     * AUDIO_CACHE_FILENAME on download and cancel intents, and receivers compare it with incoming
     * events to decide whether an event concerns the active map.
     */
    private String currentFile = "";
    /**
     * Name handed to AudioCacheLoader and not yet finished; startLoader skips a repeat request for
     * the same name, and the loader receiver reports cancels and errors only for this name. It is
     * null until onCreate registers the loader receiver.
     */
    private String loadingFile;
    /**
     * Name handed to AudioCacheSaver and not yet finished; startSaver skips a second save of the
     * same name, and the saver receiver acts only on events for it.
     */
    private String savingFile;
    /**
     * Name of a cache file to load once a save ends. Each saver outcome starts it and clears it,
     * and startLoader clears it when it loads that name itself.
     */
    private String queuedFile = "";
    /**
     * Set only when a save succeeds. Both stamps start at 0, so nothing counts as unsaved until a
     * change sets lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Set by every status change from the map and after a load or merge; a value greater than
     * lastSaveTime means unsaved changes.
     */
    private long lastChangeTime;
    /**
     * URIs whose download this service counts toward foregroundCount. The set is created lazily
     * and reset to null whenever it empties, so every reader must treat null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Assigned in onCreate; used to create the channel and to post progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * Each receiver stays null until onCreate registers it, and onDestroy unregisters it and nulls
     * it again.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Number of downloads holding the foreground notification. Each started download raises it,
     * and each counted end event lowers it. Every decrement site clamps it to 0, and reaching 0
     * triggers saveIfChanged and stopForeground.
     */
    private int foregroundCount;
    /**
     * Called after each status broadcast when not null.
     */
    private StatusListener externalListener;

    /**
     * Every call uses the same notification id, so repeated downloads share one notification while
     * the count still goes up once per call.
     */
    private void showForegroundNotification(Notification notification) {
            foregroundCount += 1;
            startForeground(R.id.audio_download_notification, notification);
        }

    /**
     * With a running instance this saves directly, and only if there are changes. Otherwise it
     * starts the service with SAVE_CACHE and ONLY_IF_CHANGED and no FILENAME, so onStartCommand
     * falls back to currentFile and returns without saving when that is empty.
     */
    static void requestSave(Context context, AudioCacheService service) {
            if (service != null) {
                service.saveIfChanged();
                return;
                }
            // The action string is the one onStartCommand checks for SAVE_CACHE.
            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }

    /**
     * Process-wide registry of maps by cache file name, shared by every service instance and by
     * findCache callers. It is created on first registration. ConcurrentHashMap rejects null keys
     * and values, so registerCache turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A non-null map replaces any earlier entry for that name,
     * and a null map removes the entry.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
            if (filename == null || filename.length() <= 0)
                    return;
            if (cacheMaps == null)
                    cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps == null)
                    return;
            // Passing null is the way to unregister a name.
            if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
        }

    /**
     * Single builder reused for the start notification and every progress update; each use sets
     * its own content text before build, so old text does not carry over.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate. All receivers and broadcasts here go through this local manager, so events
     * stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Installed on every map the service makes active, so file deletions reported by the map
     * become DELETED broadcasts. When the map reports the file was not removed, the callback sends
     * an ERROR broadcast with the formatted message instead.
     */
    private AudioCacheMap.DeleteListener fileDeleteCallback =
        new AudioCacheMap.DeleteListener() {
            @Override
            public final void onFileDeleted(String key, String path, boolean removed) {
                    if (removed)
                            broadcastDeleted(key, path);
                        else
                            broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, path));
                }
            };
    /**
     * Active map. It is replaced by loads, merges and switchCache. onDestroy sets it to null,
     * which is why every accessor below checks for null.
     */
    private AudioCacheMap cache =
        new AudioCacheMap(defaultCapacity(), fileDeleteCallback);

    /**
     * Stores a lasting flag under "notfound_" plus the file name in the private preferences file
     * "AudioCacheService"; apply writes it in the background. Null or empty names are not stored.
     */
    private static void markNotFound(Context context, String key) {
            if (key == null || key.length() <= 0)
                    return;
            SharedPreferences preferences =
                context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (preferences == null)
                    return;
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null)
                    return;
            // The "notfound_" prefix keeps these flags apart from any other keys in the same
            // preferences file.
            editor.putBoolean("notfound_" + key, true);
            editor.apply();
        }

    /**
     * Returns false for a null or empty name and for any name that was never flagged.
     */
    private static boolean isNotFound(Context context, String key) {
            boolean notFound = false;
            if (key != null && key.length() > 0) {
                    SharedPreferences preferences =
                        context.getSharedPreferences("AudioCacheService",
                            MODE_PRIVATE);
                    if (preferences != null)
                            notFound = preferences.getBoolean("notfound_" + key, false);
                }
            return notFound;
        }


    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra separates a merge of another
     * file from a normal load of the current one, and the two take different branches.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        @SuppressWarnings("ConstantConditions")
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A LOADED event without a file name is dropped before any state changes.
                if ("ae.mivotro.idreesabkarMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) { // loaded cache
                        String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                        if (key == null || key.length() <= 0)
                                return;
                        // False when the extra is absent, so a normal load is assumed.
                        boolean merge =
                            intent.getBooleanExtra("ae.mivotro.idreesabkarMp3.extra.MERGE_AND_DELETE", false);
                        boolean reload = false;
                        if (merge) {
                                // A merge never loads the current file. mergeAndDelete refuses it, and
                                // a LOADED broadcast for it in merge mode is ignored here.
                                if (key == null || key.length() <= 0
                                    || key.equals(currentFile))
                                        ;
                                    else {
                                        // The loaded map is looked up in the static registry by
                                        // file name. When no map is registered there, nothing
                                        // changes and no LOADED broadcast is sent.
                                        AudioCacheMap local = findCache(key);
                                        if (local == null)
                                                ;
                                            else {
                                                if (local != null) {
                                                        local.deleteListener = fileDeleteCallback;
                                                        local.statusListener = AudioCacheService.this.statusChangeListener;
                                                        // Entries of the active map are merged into the
                                                        // loaded map, which then becomes active. Skipping
                                                        // the merge when both are the same object avoids
                                                        // merging a map into itself.
                                                        if (local != cache
                                                            && cache != null)
                                                                local.merge(cache);
                                                        // The merged map is registered under currentFile,
                                                        // not under the merged file's name, so the active
                                                        // file now points at it.
                                                        cache = local;
                                                        registerCache(currentFile, cache);
                                                    }
                                                // Cache files live in the app's private files
                                                // directory. The source file is deleted in the
                                                // background, and the result is ignored.
                                                File file = getFileStreamPath(key);
                                                String path =
                                                    file.getAbsolutePath();
                                                if (file.exists())
                                                        //noinspection deprecation
                                                        new DeleteFileTask(new DeleteFileTask.ResultListener() {
                                                            public void onResult(boolean deleted) { }
                                                            }).execute(path);
                                                // The merged file is marked not found and dropped
                                                // from the registry, so later mergeAndDelete calls for
                                                // the same name are skipped.
                                                markNotFound(AudioCacheService.this, key);
                                                // With the registry entry removed, findCache no
                                                // longer returns the merged map for this name.
                                                if (key != null && key.length() > 0
                                                    && cacheMaps != null)
                                                        cacheMaps.remove(key);
                                                // Signals that the active map changed, so the shared
                                                // tail below stamps the change and broadcasts
                                                // LOADED.
                                                reload = true;
                                            }
                                    }
                            }
                        else { // check current file
                                // A LOADED event for a file that is no longer current, because
                                // loadFile switched again in the meantime, is dropped.
                                if (!key.equals(currentFile))
                                        ;
                                    else {
                                        // loadingFile is cleared only after this call. If no map
                                        // is registered for key, switchCache creates one and calls
                                        // startLoader(key), which returns at once because
                                        // loadingFile still equals key, so the same file is not
                                        // loaded twice.
                                        switchCache(key, true);
                                        if (key.equals(queuedFile))
                                                queuedFile = "";
                                        loadingFile = "";
                                        reload = true;
                                    }
                            }
                        // Stamping lastChangeTime makes the next saveIfChanged write the loaded or
                        // merged state.
                        if (reload) {
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(key);
                            }
                        return;
                    }
                // Reported only for the file in loadingFile. Merge loads never pass through
                // startLoader, so their cancel events do not match here unless the same name is
                // loading.
                if ("ae.mivotro.idreesabkarMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { // cancelled
                        String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                        if (key == null || !key.equals(loadingFile))
                                ;
                            else {
                                broadcastCancelled(key);
                                loadingFile = "";
                            }
                        return;
                    }
                // Unlike the loader ERROR branch, a missing merge source is remembered, so
                // mergeAndDelete will not request it again.
                if ("ae.mivotro.idreesabkarMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        // file not found
                        String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                        boolean merge =
                            intent.getBooleanExtra("ae.mivotro.idreesabkarMp3.extra.MERGE_AND_DELETE", false);
                        // A merge source that does not exist is flagged in preferences so
                        // mergeAndDelete will not try it again. Only a failed load of the file in
                        // loadingFile is reported as an error.
                        if (merge) // merge file not found
                                markNotFound(AudioCacheService.this, key);
                            else {
                                if (key == null || !key.equals(loadingFile))
                                        ;
                                    else {
                                        broadcastError();
                                        loadingFile = "";
                                    }
                            }
                        return;
                    }
                // Merge errors are ignored here and do not mark the file, so a later
                // mergeAndDelete for that name is attempted again.
                if ("ae.mivotro.idreesabkarMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) { // error
                        String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                        boolean merge =
                            intent.getBooleanExtra("ae.mivotro.idreesabkarMp3.extra.MERGE_AND_DELETE", false);
                        if (merge)
                                ;
                            else {
                                if (key == null || !key.equals(loadingFile))
                                        ;
                                    else {
                                        broadcastError();
                                        loadingFile = "";
                                    }
                            }
                    }
            }
    }

    /**
     * Handles AudioCacheSaver outcomes. Each branch acts only for the name in savingFile,
     * broadcasts the outcome, clears savingFile and then starts any queued load. A waiting load
     * therefore runs whether the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("ae.mivotro.idreesabkarMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) { // saved cache
                        String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                        if (key == null || !key.equals(savingFile))
                                ;
                            else {
                                // Only a successful save moves lastSaveTime. After a cancel or
                                // error, hasUnsavedChanges stays true and the next saveIfChanged
                                // tries again.
                                lastSaveTime = System.currentTimeMillis();
                                broadcastSaved(key);
                                savingFile = "";
                                // startLoader also clears queuedFile when it loads that name; the
                                // clear after it keeps the name from being reused either way.
                                if (queuedFile == null || queuedFile.length() <= 0)
                                        ;
                                    else {
                                        startLoader(queuedFile);
                                        queuedFile = "";
                                    }
                            }
                        return;
                    }
                // Same tail as SAVED, but without updating lastSaveTime.
                if ("ae.mivotro.idreesabkarMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) { // cancelled
                        String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                        if (key == null || !key.equals(savingFile))
                                ;
                            else {
                                broadcastCancelled(key);
                                savingFile = "";
                                if (queuedFile == null || queuedFile.length() <= 0)
                                        ;
                                    else {
                                        startLoader(queuedFile);
                                        queuedFile = "";
                                    }
                            }
                        return;
                    }
                // An error for this save is reported with an empty message and no file name.
                if ("ae.mivotro.idreesabkarMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) { // error
                        String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                        if (key == null || !key.equals(savingFile))
                                ;
                            else {
                                broadcastError();
                                savingFile = "";
                                if (queuedFile == null || queuedFile.length() <= 0)
                                        ;
                                    else {
                                        startLoader(queuedFile);
                                        queuedFile = "";
                                    }
                            }
                    }
            }
    }

    /**
     * Handles FileDownloader events. A download started for the current cache file (isCurrent) is
     * always applied. A download started for another file is applied to the active map only when
     * the map holds its URI, and on completion it is also written into its own cache file through
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Carries currentFile as it was when requestDownload or cancelDownload sent the
                // intent.
                String cacheFileName =
                    intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.AUDIO_CACHE_FILENAME");
                // Example: a download started while currentFile was "a" finishes after
                // loadFile("b"), so isCurrent is false and only an entry for the URI in b's map is
                // updated here.
                boolean isCurrent =
                    (cacheFileName != null
                        && cacheFileName.equals(currentFile));
                // Marks the item DOWNLOADING and pending, then re-broadcasts the event as
                // AudioCache DOWNLOADING with the same URI and path.
                if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // downloading started
                        String uri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                        if (uri == null || uri.length() <= 0)
                                return;
                        if (!isCurrent) {
                                if (!cache.contains(uri))
                                        return;
                            }
                        String path = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        addPending(uri);
                        Intent notifyintent = new Intent();
                        notifyintent.setAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADING");
                        notifyintent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", uri);
                        notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(notifyintent);
                    }
                // On completion the item is marked downloaded, autoplay runs if requested, the
                // pending entry and its foreground slot are released, and DOWNLOADED is broadcast.
                // A download for another cache file is then handed to AudioCacheUpdater.
                if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) { // downloaded file
                        boolean saved = false;
                        String uri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                        if (uri == null || uri.length() <= 0)
                                ;
                            else {
                                if (isCurrent || cache.contains(uri)) {
                                        String path = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.TO_PATH");
                                        cache.setDownloaded(uri, true);
                                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                                        // The PendingIntent is sent only when AUTOPLAY is true.
                                        // CanceledException is swallowed because its target may
                                        // already be gone.
                                        if (!intent.getBooleanExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false)) { }
                                            else {
                                                PendingIntent autoplayIntent =
                                                    intent.getParcelableExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT");
                                                if (autoplayIntent != null)
                                                    try { autoplayIntent.send(); }
                                                    catch (PendingIntent.CanceledException ignored)
                                                    { }
                                            }
                                        // Read before the URI leaves pendingUrls; removing it
                                        // first would make isPending false and the foreground slot
                                        // would never be released.
                                        saved = isCurrent || isPending(uri);
                                        if (pendingUrls != null) {
                                                pendingUrls.remove(uri);
                                                if (pendingUrls.isEmpty())
                                                        pendingUrls = null;
                                            }
                                        broadcastDownloaded(uri, path);
                                        // Lowers foregroundCount once per counted download. When
                                        // it reaches 0, the cache is saved if changed and the
                                        // notification is removed.
                                        if (saved) {
                                                foregroundCount -= 1;
                                                if (foregroundCount <= 0) {
                                                        foregroundCount = 0;
                                                        saveIfChanged();
                                                        stopForeground(true);
                                                    }
                                            }
                                    }
                                // For the current file, the map update above is all that is
                                // needed.
                                if (isCurrent)
                                        return;
                                String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.AUDIO_CACHE_FILENAME");
                                String path = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.TO_PATH");
                                // Without a cache file name, URI or path, the other file cannot be
                                // updated.
                                if (key == null || key.length() <= 0
                                    || uri == null || uri.isEmpty()
                                    || path == null || path.isEmpty())
                                        ; // no key, url or path
                                    else {
                                        // AudioCacheUpdater gets every original extra plus the
                                        // cache file name, KEY and PATH. Its outcome arrives in
                                        // AudioCacheUpdaterReceiver.
                                        Intent updaterIntent =
                                            new Intent("ae.mivotro.idreesabkarMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                getApplicationContext(), AudioCacheUpdater.class);
                                        // Copying the extras passes AUTOPLAY and AUTOPLAY_INTENT
                                        // on to the updater.
                                        if (intent != null)
                                                updaterIntent.putExtras(intent.getExtras());
                                        updaterIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUDIO_CACHE_FILENAME", key);
                                        updaterIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.KEY", uri);
                                        updaterIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.PATH", path);
                                        ContextCompat
                                            .startForegroundService(AudioCacheService.this, updaterIntent);
                                    }
                            }
                        return;
                    }
                // Progress updates the shared notification only; the map is not touched.
                if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.PROGRESS".equals(action)) { // progress
                        String uri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                        if (uri == null || uri.length() <= 0)
                                return;
                        if (!isCurrent) {
                                if (!cache.contains(uri))
                                        return;
                            }
                        // A missing extra reads as 0. Both values are cast to int for setProgress.
                        long progress =
                                      intent.getLongExtra("ae.mivotro.idreesabkarMp3.extra.PROGRESS_BYTES", 0),
                                total = intent.getLongExtra("ae.mivotro.idreesabkarMp3.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.TO_PATH");
                        // Takes the last path segment after '/' or, failing that, '\\'; for
                        // example "/files/cache/track.mp3" becomes "track.mp3". A path with no
                        // separator is used whole.
                        String name = ""; // get filename
                        if (path != null) {
                                name = path;
                                int pos = name.lastIndexOf('/');
                                if (pos < 0)
                                        pos = name.lastIndexOf('\\');
                                if (pos >= 0)
                                        name = name.substring(pos + 1);
                            }
                        Notification notification =
                            getNotificationBuilder()
                                            .setContentText(name)
                                            .setProgress((int)total, (int)progress, false)
                                            .build();
                        // Uses the same id as startForeground, so progress replaces the content of
                        // the foreground notification.
                        notificationManager.notify(
                            R.id.audio_download_notification, notification);
                        return;
                    }
                // Marks the item CANCELLED and, if the download was counted, releases its pending
                // entry and foreground slot.
                if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.CANCELLED".equals(action)) { // cancelled
                        String uri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                        if (uri == null || uri.length() <= 0)
                                return;
                        if (isCurrent || cache.contains(uri)) {
                                cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                                if (isCurrent || isPending(uri)) {
                                        if (pendingUrls != null) {
                                                pendingUrls.remove(uri);
                                                if (pendingUrls.isEmpty())
                                                        pendingUrls = null;
                                            }
                                        // Pre-decrement, then clamp; the same pattern as
                                        // DOWNLOADED.
                                        if (--foregroundCount <= 0) {
                                                foregroundCount = 0;
                                                saveIfChanged();
                                                stopForeground(true);
                                            }
                                    }
                            }
                        return;
                    }
                // Marks the item ERROR, reports the error and releases a counted download like
                // CANCELLED does.
                if ("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                        String uri = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                        if (uri == null || uri.length() <= 0)
                                return;
                        if (isCurrent || cache.contains(uri)) {
                                cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                                String error = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE");
                                // Without a message, a generic ERROR goes out with an empty
                                // message and no file. With a message, the URI is sent as FILE.
                                if (error == null || error.length() <= 0)
                                        broadcastError();
                                    else
                                        broadcastErrorMessage(uri, error);
                                if (isCurrent || isPending(uri)) {
                                        if (pendingUrls != null) {
                                                pendingUrls.remove(uri);
                                                if (pendingUrls.isEmpty())
                                                        pendingUrls = null;
                                            }
                                        if (--foregroundCount <= 0) {
                                                foregroundCount = 0;
                                                saveIfChanged();
                                                stopForeground(true);
                                            }
                                    }
                            }
                    }
            }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that belonged to another cache file. Each
     * branch releases the foreground slot only if the URI is still pending. That check keeps the
     * count from dropping twice when FileDownloaderReceiver already released the URI because the
     * active map also held it.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Every SAVED event with a key broadcasts DOWNLOADED, even when the URI was not
                // pending here.
                if ("ae.mivotro.idreesabkarMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                        boolean saved = false;
                        String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.KEY");
                        if (key == null || key.length() <= 0)
                                ; // unknown key
                            else {
                                String path = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.PATH");
                                // Autoplay uses the PendingIntent copied from the downloader's
                                // extras.
                                if (intent.getBooleanExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false)) {
                                        PendingIntent autoplayIntent =
                                            intent.getParcelableExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT");
                                        if (autoplayIntent != null)
                                                try { autoplayIntent.send(); }
                                                catch (PendingIntent.CanceledException ignored)
                                                { }
                                    }
                                // Checked before removal, for the same reason as in the DOWNLOADED
                                // branch.
                                if (isPending(key)) {
                                        saved = true;
                                        if (pendingUrls != null) {
                                                pendingUrls.remove(key);
                                                if (pendingUrls.isEmpty())
                                                        pendingUrls = null;
                                            }
                                    }
                                broadcastDownloaded(key, path);
                                if (!saved) { }
                                    else if (--foregroundCount <= 0) {
                                        foregroundCount = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                            }
                        return;
                    }
                // A cancelled update only releases a pending slot; nothing is broadcast.
                if ("ae.mivotro.idreesabkarMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                        boolean saved = false;
                        String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.KEY");
                        if (key == null || key.length() <= 0) { }
                            else {
                                // Same release logic as SAVED.
                                if (isPending(key)) {
                                        saved = true;
                                        if (pendingUrls != null) {
                                                pendingUrls.remove(key);
                                                if (pendingUrls.isEmpty())
                                                        pendingUrls = null;
                                            }
                                    }
                                if (!saved) { }
                                    else if (--foregroundCount <= 0) {
                                        foregroundCount = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                        }
                            }
                        return;
                    }
                // An update error also only releases a pending slot, with no broadcast.
                if ("ae.mivotro.idreesabkarMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        boolean saved = false;
                        String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.KEY");
                        if (key == null || key.length() <= 0) { }
                            else {
                                if (isPending(key)) {
                                        saved = true;
                                        if (pendingUrls != null) {
                                                pendingUrls.remove(key);
                                                if (pendingUrls.isEmpty())
                                                        pendingUrls = null;
                                            }
                                    }
                                if (!saved) { }
                                    else if (--foregroundCount <= 0) {
                                        foregroundCount = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                            }
                    }
            }
    }

    /**
     * Returns a new ServiceBinder holding this service on each bind.
     */
    @Override
    public IBinder onBind(Intent unused) {
            return new ServiceBinder<>(this);
        }

    /**
     * Each setter forwards to the active map and does nothing once onDestroy has cleared it.
     */
    public final void setPosition(String key, int position) {
            if (cache != null)
                    cache.setPosition(key, position);
        }

    public final void setPositionAndStatus(String key, int position, CacheItem.CacheStatus status) {
            if (cache != null)
                    cache.setPositionAndStatus(key, position, status);
        }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
            if (cache != null)
                    cache.setStatus(key, status);
        }

    /**
     * Returns -1 when no map is active.
     */
    @Override
    public final int getPosition(String key) {
            return cache != null ? cache.getPosition(key) : -1;
        }

    /**
     * Never overwrites and passes no autoplay PendingIntent.
     */
    public final boolean requestDownloadDefault(String key, boolean autoplay) {
            return requestDownload(key, false, autoplay, null);
        }

    /**
     * Returns true when the URI is already pending, already cached, or a download was started.
     * Returns false for a null or empty key, no active map, or unavailable storage.
     */
    public final boolean requestDownload(String key, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
            // A second request for a pending URI starts nothing and raises no count.
            if (isPending(key))
                    return true;
            if (cache != null && key != null && key.length() > 0) {
                    // An item marked downloaded whose file is missing falls through and is
                    // downloaded again.
                    if (!overwrite && cache.isDownloaded(key)) {
                            String path = cache.getPath(key);
                            // Example: a downloaded item whose file exists becomes READY and
                            // ALREADY_IN_CACHE is broadcast, without any download or foreground
                            // notification.
                            if (new File(path).exists()) {
                                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastAlreadyCached(key, path);
                                    return true;
                                }
                        }
                    if (NetworkChecker.isStorageAvailable()) {
                            cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                            // The result is ignored; the directory may already exist.
                            new File(cache.getDirectory()).mkdirs();
                            // The new name is stored before getPath is read, so TO_PATH points at
                            // the new file.
                            String fileName = cache.createFileName(key);
                            cache.setFileName(key, fileName);
                            Intent downloadIntent = new Intent(this, FileDownloader.class);
                            downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", key);
                            downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.TO_PATH", cache.getPath(key));
                            downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.ACCEPT_HEADER", "audio/*");
                            downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", autoplay);
                            // Ties the download to the file active now; later events are matched
                            // against currentFile through this value.
                            downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                            downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null)
                                    downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            downloadIntent.putExtra("ae.mivotro.idreesabkarMp3.extra.OVERWRITE", overwrite);
                            // Passed to FileDownloader as the MIME types it should refuse.
                            ArrayList<String> unacceptable = new ArrayList<>();
                            unacceptable.add("text/html");
                            downloadIntent.putStringArrayListExtra("ae.mivotro.idreesabkarMp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                            // Shown only for a download that starts, whose end event lowers
                            // foregroundCount again; the returns above leave it as it was.
                            showForegroundNotification(getNotificationBuilder().setContentText("").build());
                            // The foreground notification and count are raised before the service
                            // starts. The URI becomes pending so later events count it.
                            startService(downloadIntent);
                            addPending(key);
                            return true;
                        }
                }
            return false;
        }

    /**
     * Returns "" when no map is active.
     */
    public final String getCacheDirectory() {
            return cache != null ? cache.getDirectory() : "";
        }

    /**
     * Full path of a file name in the cache directory, e.g. the fileName of a CacheItem.
     */
    public final String getFilePath(String fileName) {
            return new File(getCacheDirectory(), fileName).getPath();
        }

    /**
     * Makes newFile's map active. A registered map is reused and only gets listeners. With no
     * registered map, a new one is made, registered and filled by starting the loader. When delete
     * is true, the current entries are merged into the target map.
     */
    private void switchCache(String newFile, boolean delete) {
            // The registry is checked first, so a map kept from an earlier switch is reused
            // without reloading.
            AudioCacheMap map = findCache(newFile);
            if (map == null) {
                    map = new AudioCacheMap(defaultCapacity(), fileDeleteCallback);
                    // With delete set, the entries gathered so far go into the new map too.
                    if (delete && cache != null)
                            map.merge(cache);
                    cache = map;
                    cache.statusListener = statusChangeListener;
                    registerCache(newFile, cache);
                    startLoader(newFile);
                }
            else {
                    // A reused map may have been created elsewhere, so both listeners are set
                    // again.
                    map.deleteListener = fileDeleteCallback;
                    map.statusListener = statusChangeListener;
                    if (delete && cache != null && map != cache)
                            map.merge(cache);
                    cache = map;
                }
            // Set last; nothing above reads currentFile.
            currentFile = newFile;
        }

    /**
     * Saves the active map under the given name, which need not be currentFile.
     */
    private void saveFile(String filename) {
            startSaver(filename, cache);
        }

    /**
     * Returns NONE when no map is active.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
            return cache != null
                ? cache.getStatus(key)
                : CacheItem.CacheStatus.NONE;
        }

    /**
     * Returns false when no map is active.
     */
    public final boolean hasEntry(String key) {
            return cache != null ? cache.contains(key) : false;
        }

    /**
     * Reflects the downloaded flag, which setKeepFlag also writes.
     */
    public final boolean isAvailable(String key) {
            return cache != null ? cache.isDownloaded(key) : false;
        }

    /**
     * Returns "" when no map is active.
     */
    public final String getPath(String key) {
            return cache != null ? cache.getPath(key) : "";
        }

    public final String getFileName(String key) {
            return cache != null ? cache.getFileName(key) : "";
        }

    /**
     * Returns true once the request is accepted (map present, key, storage, item marked
     * downloaded), before the background deletion finishes. An empty path returns true with no
     * change.
     */
    public final boolean deleteCachedFile(final String key) {
            if (cache != null && key != null && key.length() > 0
                && NetworkChecker.isStorageAvailable() && cache.isDownloaded(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                    // The deletion runs in the background. On success the item is
                                    // unflagged and set READY, and DELETED is broadcast. On
                                    // failure only an error message is sent and the flags are
                                    // kept.
                                    new DeleteFileTask(new DeleteFileTask.ResultListener() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                                if (deleted) {
                                                        cache.setDownloaded(key, false);
                                                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                                                        broadcastDeleted(key, path);
                                                        return;
                                                    }
                                                broadcastErrorMessage(key,
                                                        getString(R.string.unable_to_delete_file, path));
                                            }
                                        }).execute(path);
                                }
                            else {
                                    // A file that is already gone is unflagged right away, without
                                    // any broadcast.
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                                }
                        }
                    // Returned whether or not a file was actually deleted.
                    return true;
                }
            return false;
        }

    /**
     * Sends a cancel only for items QUEUED or DOWNLOADING. The later CANCELLED broadcast from the
     * downloader does the cleanup.
     */
    public final void cancelDownload(String key) {
            if (cache != null && key != null && key.length() > 0) {
                    CacheItem.CacheStatus status = cache.getStatus(key);
                    // Any other status, including DOWNLOADED or NONE, makes this a no-op.
                    if (status == CacheItem.CacheStatus.QUEUED
                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                            Intent intent = new Intent("ae.mivotro.idreesabkarMp3.FileDownloader.action.CANCEL", null,
                                    getApplicationContext(), FileDownloader.class);
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", key);
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.TIMESTAMP", System.currentTimeMillis());
                            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                            startService(intent);
                        }
                }
        }

    /**
     * Returns CacheItem.empty() when no map is active.
     */
    public final CacheItem getItem(String key) {
            return cache != null
                ? cache.getItem(key)
                : CacheItem.empty();
        }

    /**
     * The keep flag is stored as the item's downloaded flag, so isAvailable and requestDownload's
     * cache check follow it.
     */
    public final void setKeepFlag(String key, boolean flag) {
            if (cache != null)
                    cache.setDownloaded(key, flag);
        }

    // loads another cache file to merge it into the current one and delete it afterwards
    public final void mergeAndDelete(String filename) {
            // Skips empty names, names already flagged not found and the current file. The result
            // comes back as a LOADED broadcast with MERGE_AND_DELETE set.
            if (filename.length() > 0 && !isNotFound(this, filename)
                && !filename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME", filename);
                    intent.putExtra("ae.mivotro.idreesabkarMp3.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
        }

    /**
     * Example: with currentFile "" and three entries in the map, loadFile("a") merges them into
     * a's map. With currentFile "b", b is saved first and a's map starts without b's entries.
     */
    public final void loadFile(String filename) {
            // An empty name does nothing.
            if (filename.length() > 0) {
                    if (cache != null) {
                            if (filename.equals(currentFile))
                                    return;
                            // The first file chosen takes over entries gathered before any file
                            // was active.
                            if (currentFile == null || currentFile.length() <= 0) {
                                    switchCache(filename, true);
                                    return;
                                }
                            // Registers the map under its name and saves it before the field is
                            // replaced, so the old map stays reachable.
                            saveCurrent();
                        }
                    // Also reached when no map is active, which skips saving.
                    switchCache(filename, false);
                }
        }

    /**
     * Safe with a null set or null key.
     */
    final boolean isPending(String key) {
            return pendingUrls != null && key != null && pendingUrls.contains(key);
        }

    /**
     * ArraySet keeps the usually small set compact.
     */
    private void addPending(String key) {
            if (pendingUrls == null)
                    pendingUrls = new ArraySet<>();
            pendingUrls.add(key);
        }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    /**
     * Registration comes first so that, after switchCache replaces the field, findCache still
     * returns this map for its name.
     */
    private void saveCurrent() {
            registerCache(currentFile, cache);
            saveFile(currentFile);
        }

    /**
     * Used whenever downloads finish and in onDestroy; it writes only when something changed since
     * the last successful save.
     */
    private void saveIfChanged() {
            if (!hasUnsavedChanges())
                    return;
            saveFile(currentFile);
        }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap findCache(String filename) {
            return filename != null && filename.length() > 0
                && cacheMaps != null
                ? cacheMaps.get(filename)
                : null;
        }

    /**
     * Built once on channel "audio_cache", which onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
            if (notificationBuilder == null) {
                    // Ongoing and alert-once, so progress updates neither re-alert nor let the
                    // user swipe the notification away.
                    notificationBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
                }
            return notificationBuilder;
        }

    /**
     * DOWNLOADED, DELETED and ALREADY_IN_CACHE all carry FROM_URI and TO_PATH.
     */
    final void broadcastDownloaded(String fromuri, String path) {
            Intent notifyintent = new Intent();
            notifyintent.setAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DOWNLOADED");
            notifyintent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", fromuri);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(notifyintent);
        }

    /**
     * Sent both from the map's delete callback and from deleteCachedFile.
     */
    final void broadcastDeleted(String fromuri, String path) {
            Intent notifyintent = new Intent();
            notifyintent.setAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.DELETED");
            notifyintent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", fromuri);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(notifyintent);
        }

    /**
     * Tells listeners the file is already there, so no download events will follow.
     */
    private void broadcastAlreadyCached(String fromuri, String path) {
            Intent notifyintent = new Intent();
            notifyintent.setAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            notifyintent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI", fromuri);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(notifyintent);
        }

    /**
     * Each status change reported by the active map stamps lastChangeTime. That stamp makes the
     * save after a download or in onDestroy actually write.
     */
    private AudioCache.StatusListener statusChangeListener =
        new AudioCache.StatusListener() {
            public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
                    // Stamped before broadcasting, so a listener reacting to the broadcast already
                    // sees unsaved changes.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(key, status);
                    if (externalListener != null)
                            externalListener.onStatusChanged(key, status);
                }
            };

    /**
     * SAVED, LOADED and CANCELLED carry only the cache file name in FILENAME.
     */
    private void broadcastSaved(String key) {
            Intent notifyintent = new Intent();
            notifyintent.setAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.SAVED");
            notifyintent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME", key);
            broadcastManager.sendBroadcast(notifyintent);
        }

    /**
     * Sent after both normal loads and merges.
     */
    final void broadcastLoaded(String key) {
            Intent notifyintent = new Intent();
            notifyintent.setAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.LOADED");
            notifyintent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME", key);
            broadcastManager.sendBroadcast(notifyintent);
        }

    /**
     * Used for both loader and saver cancellations, so listeners cannot tell them apart from the
     * action alone.
     */
    final void broadcastCancelled(String key) {
            Intent notifyintent = new Intent();
            notifyintent.setAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.CANCELLED");
            notifyintent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME", key);
            broadcastManager.sendBroadcast(notifyintent);
        }

    /**
     * The status is sent as its enum name, so receivers can turn it back with valueOf; the item
     * key goes in FILE.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
            Intent notifyintent = new Intent();
            notifyintent.setAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.STATUS_CHANGE");
            notifyintent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.STATUS", status.name());
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.FILE", key);
            broadcastManager.sendBroadcast(notifyintent);
        }

    /**
     * Sends the error together with the key it concerns in FILE.
     */
    final void broadcastErrorMessage(String key, String error) {
            Intent notifyintent = new Intent();
            notifyintent.setAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR");
            notifyintent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE", error);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.FILE", key);
            broadcastManager.sendBroadcast(notifyintent);
        }

    /**
     * Same action without FILE, for errors not tied to one item.
     */
    private void broadcastErrorMessage(String error) {
            Intent notifyintent = new Intent();
            notifyintent.setAction("ae.mivotro.idreesabkarMp3.AudioCache.broadcast.ERROR");
            notifyintent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyintent.putExtra("ae.mivotro.idreesabkarMp3.extra.ERROR_MESSAGE", error);
            broadcastManager.sendBroadcast(notifyintent);
        }

    /**
     * Sends an empty message rather than none.
     */
    final void broadcastError() { broadcastErrorMessage(""); }

    /**
     * Sets up the broadcast manager, the notification channel and the active map before
     * registering the four receivers. The map and channel must exist before any receiver can
     * deliver events.
     */
    @Override
    public void onCreate() {
            super.onCreate();
            // Must come before the receivers are registered and before any broadcast is sent.
            broadcastManager = LocalBroadcastManager.getInstance(this);
            notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel is needed on API 26 and later before the first foreground notification; it
            // is low importance, hidden on the lock screen, and without badge, lights or
            // vibration.
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                    new NotificationChannel(
                        "audio_cache",
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
                }
            // The field initializer normally set the map already; it is replaced here only when
            // null or the EMPTY instance.
            if (cache == null || cache == AudioCacheMap.EMPTY)
                    cache = new AudioCacheMap(defaultCapacity(), fileDeleteCallback);
            cache.statusListener = statusChangeListener;
            // Each receiver is registered only if it is not already held, so a repeated onCreate
            // on the same instance does not register twice.
            if (downloaderReceiver != null)
                    ;
                else {
                    // Each filter needs CATEGORY_DEFAULT because every broadcast these services
                    // send adds that category.
                    IntentFilter filter =
                        new IntentFilter(
                            "ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.DOWNLOADED");
                    filter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.DOWNLOADING");
                    filter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.PROGRESS");
                    filter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.CANCELLED");
                    filter.addAction("ae.mivotro.idreesabkarMp3.FileDownloader.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaderReceiver = new FileDownloaderReceiver();
                    if (downloaderReceiver != null)
                            broadcastManager.registerReceiver(downloaderReceiver, filter);
                }
            if (saverReceiver != null)
                    ;
            else {
                    IntentFilter filter =
                        new IntentFilter("ae.mivotro.idreesabkarMp3.AudioCacheSaver.broadcast.SAVED");
                    filter.addAction("ae.mivotro.idreesabkarMp3.AudioCacheSaver.broadcast.CANCELLED");
                    filter.addAction("ae.mivotro.idreesabkarMp3.AudioCacheSaver.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    saverReceiver = new AudioCacheSaverReceiver();
                    if (saverReceiver != null) {
                            broadcastManager.registerReceiver(saverReceiver, filter);
                            // Cleared once the receiver exists, so no stale name blocks the first
                            // save.
                            savingFile = "";
                        }
                }
            if (loaderReceiver != null)
                    ;
                else {
                    IntentFilter filter =
                        new IntentFilter(
                            "ae.mivotro.idreesabkarMp3.AudioCacheLoader.broadcast.LOADED");
                    filter.addAction("ae.mivotro.idreesabkarMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                    filter.addAction("ae.mivotro.idreesabkarMp3.AudioCacheLoader.broadcast.CANCELLED");
                    filter.addAction("ae.mivotro.idreesabkarMp3.AudioCacheLoader.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    loaderReceiver = new AudioCacheLoaderReceiver();
                    if (loaderReceiver != null) {
                            broadcastManager.registerReceiver(loaderReceiver, filter);
                            // Same for loadingFile: startLoader compares against it, and null
                            // would never match.
                            loadingFile = "";
                        }
                }
            // The last block uses an early return instead of an else.
            if (updaterReceiver != null)
                    return;
            IntentFilter filter =
                new IntentFilter("ae.mivotro.idreesabkarMp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("ae.mivotro.idreesabkarMp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                    broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service for these
     * commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // START only brings the service up and does nothing else.
            String action = intent.getAction();
            if (!action.equals("ae.mivotro.idreesabkarMp3.AudioCache.action.START")) { }
                else {
                    return START_NOT_STICKY;
                }
            if (!"ae.mivotro.idreesabkarMp3.AudioCache.action.SAVE_CACHE".equals(action)) { }
                else {
                    // Without FILENAME, currentFile is saved. With neither, nothing happens.
                    String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                    if (key == null || key.length() <= 0) {
                            if (currentFile != null && currentFile.length() > 0)
                                    key = currentFile;
                                else
                                    return START_NOT_STICKY;
                        }
                    // requestSave sets this so that a save happens only when there are unsaved
                    // changes.
                    boolean onlyIfChanged =
                        intent.getBooleanExtra("ae.mivotro.idreesabkarMp3.extra.ONLY_IF_CHANGED", false);
                    if (onlyIfChanged && !hasUnsavedChanges())
                            return START_NOT_STICKY;
                    saveFile(key);
                    return START_NOT_STICKY;
                }
            if (!"ae.mivotro.idreesabkarMp3.AudioCache.action.LOAD_CACHE".equals(action)) { }
                else {
                    // Same fallback to currentFile as SAVE_CACHE.
                    String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME");
                    if (key == null || key.length() <= 0) {
                            if (currentFile != null && currentFile.length() > 0)
                                    key = currentFile;
                                else
                                    return START_NOT_STICKY;
                        }
                    // Starts the loader without switching maps. The LOADED branch then acts only
                    // if this name is still currentFile.
                    startLoader(key);
                    return START_NOT_STICKY;
                }
            // SET_ITEM is accepted but changes nothing.
            if (!"ae.mivotro.idreesabkarMp3.AudioCache.action.SET_ITEM".equals(action)) { }
                else { // set item
                    return START_NOT_STICKY;
                }
            if (!"ae.mivotro.idreesabkarMp3.AudioCache.action.DOWNLOAD".equals(action)) { }
                else { // download file
                    // Same path as a bound client calling requestDownload.
                    String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                    boolean overwrite =
                        intent.getBooleanExtra("ae.mivotro.idreesabkarMp3.extra.OVERWRITE", false);
                    boolean autoplay =
                        intent.getBooleanExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent =
                        intent.getParcelableExtra("ae.mivotro.idreesabkarMp3.extra.AUTOPLAY_INTENT");
                    requestDownload(key, overwrite, autoplay, autoplayIntent);
                    return START_NOT_STICKY;
                }
            // Returns through deleteCachedFile; its accept or reject result is dropped.
            if (!"ae.mivotro.idreesabkarMp3.AudioCache.action.DELETE".equals(action)) { }
                else { // delete file
                    String key = intent.getStringExtra("ae.mivotro.idreesabkarMp3.extra.FROM_URI");
                    deleteCachedFile(key);
                    return START_NOT_STICKY;
                }
            // Unknown actions are ignored.
            return START_NOT_STICKY;
        }

    /**
     * Starts AudioCacheSaver for one name at a time. Null names, empty names, a null map and a
     * name already saving are skipped.
     */
    private void startSaver(String key, AudioCacheMap map) {
            if (key == null || key.length() <= 0)
                    return;
            // A second save of the name already in progress is dropped, not queued.
            if (map == null || key.equals(savingFile))
                    return;
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts.
            registerCache(key, map);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME", key);
            // Set before the saver starts, so the saver receiver matches its result.
            savingFile = key;
            // On API 26 and later, startForegroundService requires the started service to call
            // startForeground soon after it starts.
            ContextCompat
                .startForegroundService(AudioCacheService.this, intent);
        }

    /**
     * Starts AudioCacheLoader unless the same name is already loading, and marks the name as
     * loading.
     */
    final void startLoader(String key) {
            if (key == null || key.length() <= 0)
                    return;
            // Also lets switchCache's call return early while a LOADED event for this name is
            // being handled.
            if (key.equals(loadingFile))
                    return;
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("ae.mivotro.idreesabkarMp3.extra.FILENAME", key);
            // Set before startService, so a quick result still matches.
            loadingFile = key;
            startService(intent);
            // Clears queuedFile only when it names the file just started.
            if (!key.equals(queuedFile))
                    return;
            queuedFile = "";
        }

    /**
     * Leaves the default task-removed handling unchanged.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
            super.onTaskRemoved(rootIntent);
        }

    /**
     * Unregisters every receiver, saves if there are changes and detaches the map's listeners
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
            // Receivers go first, so no event arriving during teardown touches the map.
            if (downloaderReceiver != null) {
                    broadcastManager.unregisterReceiver(downloaderReceiver);
                    downloaderReceiver = null;
                }
            if (saverReceiver != null) {
                    broadcastManager.unregisterReceiver(saverReceiver);
                    saverReceiver = null;
                    savingFile = "";
                }
            if (loaderReceiver != null) {
                    broadcastManager.unregisterReceiver(loaderReceiver);
                    loaderReceiver = null;
                    loadingFile = "";
                }
            if (updaterReceiver != null) {
                    broadcastManager.unregisterReceiver(updaterReceiver);
                    updaterReceiver = null;
                }
            // The save starts after the saver receiver is gone, so this instance never sees its
            // result.
            saveIfChanged();
            if (cache != null) {
                    // A map that stays in the static registry then no longer calls back into this
                    // destroyed service.
                    cache.statusListener = null;
                    cache.deleteListener = null;
                }
            // Every accessor checks for null, so calls after this point return defaults.
            cache = null;
            super.onDestroy();
        }

    /**
     * Adds nothing to the base handling; no cache memory is released here.
     */
    @Override
    public void onLowMemory() {
            super.onLowMemory();
        }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
            return true;
        }
}
