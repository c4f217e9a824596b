// Stand-in for androidx.media3.common.Format.
package androidx.media3.common;

/**
 * Format has no equals or hashCode here, so two Formats built from the same values compare
 * unequal, unlike Media3's Format, which compares their fields.
 */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String label;
    public final String language;
    public final String sampleMimeType;
    public final String containerMimeType;
    public final String codecs;
    public final int averageBitrate;
    public final int peakBitrate;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int selectionFlags;

    private Format(Builder builder) {
        id = builder.id;
        label = builder.label;
        // The language is kept exactly as given, unlike Media3's Format, which normalizes the
        // language code when it builds.
        language = builder.language;
        sampleMimeType = builder.sampleMimeType;
        containerMimeType = builder.containerMimeType;
        codecs = builder.codecs;
        averageBitrate = builder.averageBitrate;
        peakBitrate = builder.peakBitrate;
        bitrate = peakBitrate != NO_VALUE ? peakBitrate : averageBitrate;
        width = builder.width;
        height = builder.height;
        frameRate = builder.frameRate;
        selectionFlags = builder.selectionFlags;
    }

    public static final class Builder {
        private String id;
        private String label;
        private String language;
        private String sampleMimeType;
        private String containerMimeType;
        private String codecs;
        private int averageBitrate = NO_VALUE;
        private int peakBitrate = NO_VALUE;
        private int width = NO_VALUE;
        private int height = NO_VALUE;
        private float frameRate = NO_VALUE;
        private int selectionFlags;

        public Builder() {}

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setContainerMimeType(String containerMimeType) {
            this.containerMimeType = containerMimeType;
            return this;
        }

        public Builder setCodecs(String codecs) {
            this.codecs = codecs;
            return this;
        }

        public Builder setAverageBitrate(int averageBitrate) {
            this.averageBitrate = averageBitrate;
            return this;
        }

        public Builder setPeakBitrate(int peakBitrate) {
            this.peakBitrate = peakBitrate;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFrameRate(float frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setSelectionFlags(int selectionFlags) {
            this.selectionFlags = selectionFlags;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
