// Stand-in for androidx.media3.datasource.DefaultDataSource.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import androidx.media3.common.C;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {
    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context) {
            this(context, new DefaultHttpDataSource.Factory());
        }

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override
        public DefaultDataSource createDataSource() {
            return new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        }
    }

    private final Context context;
    private final DataSource baseDataSource;
    private boolean useBase;
    private Uri uri;
    private InputStream input;
    private long remaining;

    private DefaultDataSource(Context context, DataSource baseDataSource) {
        this.context = context;
        this.baseDataSource = baseDataSource;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Only the base source gets the listener, so file and content reads report no transfers,
        // unlike the real class.
        baseDataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        close();
        String scheme = dataSpec.uri.getScheme();
        // Only file, content and scheme-less URIs are read locally here; the real class also
        // serves asset, data, raw resource, udp and rtmp URIs itself instead of passing them to
        // the base source.
        useBase = scheme != null && !scheme.equals("file") && !scheme.equals("content");
        if (useBase) return baseDataSource.open(dataSpec);
        uri = dataSpec.uri;
        long length;
        if (scheme == null || scheme.equals("file")) {
            File file = new File(dataSpec.uri.getPath());
            input = new FileInputStream(file);
            length = file.length();
        } else {
            input = context.getContentResolver().openInputStream(dataSpec.uri);
            if (input == null) throw new IOException("Could not open " + dataSpec.uri);
            length = C.LENGTH_UNSET;
        }
        long skip = dataSpec.position;
        while (skip > 0) {
            long skipped = input.skip(skip);
            if (skipped <= 0) {
                if (input.read() == -1) throw new IOException("Position out of range");
                skipped = 1;
            }
            skip -= skipped;
        }
        if (dataSpec.length != C.LENGTH_UNSET) remaining = dataSpec.length;
        else remaining = length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length - dataSpec.position;
        return remaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (useBase) return baseDataSource.read(buffer, offset, length);
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int count = input.read(buffer, offset, remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining));
        if (count == -1) return C.RESULT_END_OF_INPUT;
        if (remaining != C.LENGTH_UNSET) remaining -= count;
        return count;
    }

    @Override
    public Uri getUri() {
        return useBase ? baseDataSource.getUri() : uri;
    }

    @Override
    public void close() throws IOException {
        if (useBase) {
            useBase = false;
            baseDataSource.close();
            return;
        }
        InputStream in = input;
        input = null;
        uri = null;
        if (in != null) in.close();
    }
}
