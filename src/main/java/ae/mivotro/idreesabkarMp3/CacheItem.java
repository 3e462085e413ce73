package ae.mivotro.idreesabkarMp3;

import android.content.Context;

/** A track's entry in the audio cache. */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int label;

        CacheStatus(int label) {
            this.label = label;
        }

        /** The text of the status line. */
        public String getLabel(Context context) {
            return context.getString(label);
        }
    }

    /** Bare name of the downloaded file in the cache directory. */
    public String fileName;
    public CacheStatus status = CacheStatus.NONE;
    /** Downloaded to keep, not only for playing (the cache map's downloaded flag). */
    public boolean keep;
    /** Where playback resumes, in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
