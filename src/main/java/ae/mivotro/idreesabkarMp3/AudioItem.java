package ae.mivotro.idreesabkarMp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its type, taken from a section's track-types array, tells the kinds of
 * track apart.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; a section's track-types array names them. */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** A remote file, which may be downloaded to the cache. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A podcast feed, which a playlist builder expands into its episodes. */
        PODCAST;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String pubDate;
    /** In seconds. */
    public int duration;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.LOCAL);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Played from a file at hand, never downloaded. */
    public boolean isLocal() {
        return type == Type.ASSET || type == Type.LOCAL;
    }

    public boolean isLive() {
        return type.isStream();
    }

    /** A remote track that can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == Type.FILE;
    }

    /** A remote track that can only be streamed, not downloaded. */
    public boolean isStreamOnly() {
        return !isLocal() && !isCacheable();
    }

    /** The url is a web address worth sharing. */
    public boolean isLink() {
        return !isLocal();
    }

    /** The same url and title; other may be null. */
    public boolean isSameItem(AudioItem other) {
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    /** As isSameItem; a may be null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
