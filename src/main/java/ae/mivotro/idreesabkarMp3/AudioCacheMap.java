/*
 * Keeps one record per track url in insertion order; entry() creates a record on first write, and
 * the LinkedHashMap's eviction runs inside that same put. Getters answer unknown urls with
 * defaults and never add records. write and read share one binary layout. The loader, saver and
 * updater services use the map on their worker threads, while AudioService reads it.
 */
package ae.mivotro.idreesabkarMp3;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache table: one CacheItem per track url, with the download directory its files live in.
 * At most capacity entries are kept; the oldest one is dropped beyond that, and its downloaded
 * file is deleted and reported to the DeleteListener. Its file format is read and written by
 * read/write here alone. The map is used from several threads, so its members lock it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /**
         * removed is what File.delete returned, so false means the file is still on disk.
         */
        void onFileDeleted(String key, String path, boolean removed);
    }

    /**
     * With capacity 0, each record entry() adds is dropped at once, so setters on EMPTY keep
     * nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first by write and checked first by read; any other value makes read fail.
     */
    private static final int FORMAT = 0x41434d31;

    public DeleteListener deleteListener;
    /**
     * Read without the lock and called outside it, so a listener may run on any thread that sets a
     * status.
     */
    public AudioCache.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert, so size() already counts the new record; replacing an
                // existing url never evicts.
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                String path = pathOf(item);
                // Only records marked downloaded own their file; other records are dropped without
                // touching the disk.
                if (item.keep && new File(path).exists()) {
                    boolean removed = new File(path).delete();
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(eldest.getKey(), path, removed);
                }
                return true;
            }
        };
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "audio_cache").getPath();
    }

    private String pathOf(CacheItem item) {
        // An empty string, not a path, when the record names no file.
        return item.fileName == null || item.fileName.isEmpty() ? "" : getDirectory() + "/" + item.fileName;
    }

    /**
     * Callers hold the lock; this insert can evict the oldest record as a side effect.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so reading an unknown url leaves the map unchanged.
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        // Unchanged statuses return early, so listeners hear each change once; the listener call
        // stays outside the lock.
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.status == status)
                return;
            item.status = status;
        }
        AudioCache.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).keep = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).keep;
    }

    public synchronized void setPosition(String key, int position) {
        entry(key).position = position;
    }

    public void setPositionAndStatus(String key, int position, CacheItem.CacheStatus status) {
        // Two separate locks, so a reader can see the new position with the old status in between.
        setPosition(key, position);
        setStatus(key, status);
    }

    public synchronized int getPosition(String key) {
        CacheItem item = items.get(key);
        // Unlike the other getters, an unknown url gives -1.
        return item != null ? item.position : -1;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        String fileName = getItem(key).fileName;
        return fileName != null ? fileName : "";
    }

    public synchronized String getPath(String key) {
        return pathOf(getItem(key));
    }

    /**
     * The url's last path part ("a/b/sura.mp3?x=1" gives "sura.mp3"), made unique in the map by a
     * prefix from the url's hash when another entry has that name.
     */
    public synchronized String createFileName(String key) {
        String name = key.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty())
            name = "audio";
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            if (name.equals(e.getValue().fileName) && !e.getKey().equals(key))
                return Integer.toHexString(key.hashCode()) + "_" + name;
        return name;
    }

    /** Takes the other map's entries; where both have a url, the other map's entry wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copies the other map under its lock, then puts under this one, so neither thread holds
        // both locks at once. Urls already here keep their place in the order, and putAll can
        // evict records past capacity.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Layout: format int, record count, then per record the url, file name ("" for none), status
     * name, position and downloaded flag. It flushes but leaves the stream open for the caller.
     */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(FORMAT);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeUTF(item.status.name());
            data.writeInt(item.position);
            data.writeBoolean(item.keep);
        }
        data.flush();
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readInt() != FORMAT)
            throw new IOException("Not a cache file");
        // With no listener set yet, records beyond the default capacity are evicted while the file
        // is read, and none of those deletions is reported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = map.entry(data.readUTF());
            item.fileName = data.readUTF();
            try {
                item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, so the loader answers ERROR.
                throw new IOException(e);
            }
            item.position = data.readInt();
            item.keep = data.readBoolean();
        }
        return map;
    }
}
