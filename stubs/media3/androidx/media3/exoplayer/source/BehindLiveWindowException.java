// Stand-in for androidx.media3.exoplayer.source.BehindLiveWindowException.
package androidx.media3.exoplayer.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
    public BehindLiveWindowException() {}
}
