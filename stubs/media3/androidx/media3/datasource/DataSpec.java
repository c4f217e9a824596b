// Stand-in for androidx.media3.datasource.DataSpec.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public final long length;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET);
    }

    /**
     * A negative position or a zero length is stored as given, unlike Media3's DataSpec, which
     * throws IllegalArgumentException.
     */
    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.position = position;
        this.length = length;
    }
}
