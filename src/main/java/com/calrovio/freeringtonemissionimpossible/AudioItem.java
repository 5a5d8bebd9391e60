package com.calrovio.freeringtonemissionimpossible;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset path or a web address. */
public class AudioItem implements Parcelable {
    /** What kind of source a track is. */
    public enum TrackType {
        AUDIO(false),
        STREAM(true);

        private final boolean liveStream;

        TrackType(boolean liveStream) {
            this.liveStream = liveStream;
        }

        public boolean isLiveStream() {
            return liveStream;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public String album;
    public String artist;
    public String year;
    public final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.AUDIO;
    }

    /** The placeholder item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Trims the address and drops a trailing slash, so two spellings of one address compare equal. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    private boolean isWebAddress() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Only a web address means something to whoever the track is shared with. */
    public boolean isShareable() {
        return isWebAddress();
    }

    /** A web file can be downloaded into the cache; a live stream never ends, so it cannot. */
    public boolean isCacheable() {
        return isWebAddress() && !type.isLiveStream();
    }

    /** An asset path has no scheme. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType type;

        public AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }
}
