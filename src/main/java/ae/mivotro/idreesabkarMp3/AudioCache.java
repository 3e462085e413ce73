package ae.mivotro.idreesabkarMp3;

/** The cache's view of a track, by its url. */
public interface AudioCache {

    int getPosition(String key);

    CacheItem.CacheStatus getStatus(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
