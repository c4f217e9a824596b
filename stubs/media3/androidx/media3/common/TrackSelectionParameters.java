// Stand-in for androidx.media3.common.TrackSelectionParameters.
package androidx.media3.common;

import android.content.Context;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final Set<Integer> disabledTrackTypes;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder builder) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
        overrides = Collections.unmodifiableMap(new LinkedHashMap<>(builder.overrides));
    }

    public static TrackSelectionParameters getDefaults(Context context) {
        return DEFAULT;
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.disabledTrackTypes.addAll(disabledTrackTypes);
        builder.overrides.putAll(overrides);
        return builder;
    }

    public static final class Builder {
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();

        private Builder() {}

        /**
         * The context is ignored here, while the real builder reads caption language and viewport
         * size from device settings through it, so getDefaults in this stub always returns
         * DEFAULT.
         */
        public Builder(Context context) {}

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType);
            else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            overrides.values().removeIf(override -> override.getType() == trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
