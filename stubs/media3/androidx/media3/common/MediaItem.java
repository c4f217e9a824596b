// Stand-in for androidx.media3.common.MediaItem.
package androidx.media3.common;

import android.net.Uri;
import java.util.Objects;

public final class MediaItem {
    public final String mediaId;
    public final LocalConfiguration localConfiguration;
    public final LiveConfiguration liveConfiguration;

    private MediaItem(String mediaId, LocalConfiguration localConfiguration, LiveConfiguration liveConfiguration) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.liveConfiguration = liveConfiguration;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public Builder buildUpon() {
        Builder builder = new Builder().setMediaId(mediaId).setLiveConfiguration(liveConfiguration);
        if (localConfiguration != null) {
            builder.setUri(localConfiguration.uri).setMimeType(localConfiguration.mimeType).setTag(localConfiguration.tag);
        }
        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItem)) return false;
        MediaItem other = (MediaItem) o;
        return mediaId.equals(other.mediaId) && Objects.equals(localConfiguration, other.localConfiguration)
                && liveConfiguration.equals(other.liveConfiguration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mediaId, localConfiguration, liveConfiguration);
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private String mimeType;
        private Object tag;
        private LiveConfiguration liveConfiguration = LiveConfiguration.UNSET;

        public Builder() {}

        public Builder setMediaId(String mediaId) {
            // A null id becomes the empty string here, while the real builder throws
            // NullPointerException for it.
            this.mediaId = mediaId == null ? "" : mediaId;
            return this;
        }

        public Builder setUri(String uri) {
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLiveConfiguration(LiveConfiguration liveConfiguration) {
            // A null configuration becomes UNSET here, while the real builder throws
            // NullPointerException for it.
            this.liveConfiguration = liveConfiguration == null ? LiveConfiguration.UNSET : liveConfiguration;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId, uri == null ? null : new LocalConfiguration(uri, mimeType, tag), liveConfiguration);
        }
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final Object tag;

        private LocalConfiguration(Uri uri, String mimeType, Object tag) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.tag = tag;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LocalConfiguration)) return false;
            LocalConfiguration other = (LocalConfiguration) o;
            return uri.equals(other.uri) && Objects.equals(mimeType, other.mimeType) && Objects.equals(tag, other.tag);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uri, mimeType, tag);
        }
    }

    public static final class LiveConfiguration {
        public static final LiveConfiguration UNSET = new Builder().build();

        public final long targetOffsetMs;
        public final float minPlaybackSpeed;
        public final float maxPlaybackSpeed;

        private LiveConfiguration(Builder builder) {
            targetOffsetMs = builder.targetOffsetMs;
            minPlaybackSpeed = builder.minPlaybackSpeed;
            maxPlaybackSpeed = builder.maxPlaybackSpeed;
        }

        public Builder buildUpon() {
            Builder builder = new Builder();
            builder.targetOffsetMs = targetOffsetMs;
            builder.minPlaybackSpeed = minPlaybackSpeed;
            builder.maxPlaybackSpeed = maxPlaybackSpeed;
            return builder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LiveConfiguration)) return false;
            LiveConfiguration other = (LiveConfiguration) o;
            return targetOffsetMs == other.targetOffsetMs && minPlaybackSpeed == other.minPlaybackSpeed
                    && maxPlaybackSpeed == other.maxPlaybackSpeed;
        }

        @Override
        public int hashCode() {
            return Objects.hash(targetOffsetMs, minPlaybackSpeed, maxPlaybackSpeed);
        }

        public static final class Builder {
            private long targetOffsetMs = C.TIME_UNSET;
            private float minPlaybackSpeed = -Float.MAX_VALUE;
            private float maxPlaybackSpeed = -Float.MAX_VALUE;

            public Builder() {}

            public Builder setTargetOffsetMs(long targetOffsetMs) {
                this.targetOffsetMs = targetOffsetMs;
                return this;
            }

            public Builder setMinPlaybackSpeed(float minPlaybackSpeed) {
                this.minPlaybackSpeed = minPlaybackSpeed;
                return this;
            }

            public Builder setMaxPlaybackSpeed(float maxPlaybackSpeed) {
                this.maxPlaybackSpeed = maxPlaybackSpeed;
                return this;
            }

            public LiveConfiguration build() {
                return new LiveConfiguration(this);
            }
        }
    }
}
