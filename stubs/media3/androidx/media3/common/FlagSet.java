// Stand-in for androidx.media3.common.FlagSet.
package androidx.media3.common;

import java.util.BitSet;

public final class FlagSet {
    private final BitSet flags;

    private FlagSet(BitSet flags) {
        this.flags = flags;
    }

    public boolean contains(int flag) {
        return flags.get(flag);
    }

    public static final class Builder {
        private final BitSet flags = new BitSet();

        public Builder add(int flag) {
            flags.set(flag);
            return this;
        }

        /**
         * This stub lets build be called again and the builder be reused, unlike Media3, which
         * throws once build has been called.
         */
        public FlagSet build() {
            return new FlagSet((BitSet) flags.clone());
        }
    }
}
