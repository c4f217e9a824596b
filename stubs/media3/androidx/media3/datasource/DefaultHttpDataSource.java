// Stand-in for androidx.media3.datasource.DefaultHttpDataSource.
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource implements HttpDataSource {
    private static final int MAX_REDIRECTS = 20;

    public static final class Factory implements HttpDataSource.Factory {
        private String userAgent;
        private boolean allowCrossProtocolRedirects;

        public Factory() {}

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent, allowCrossProtocolRedirects);
        }
    }

    private final String userAgent;
    private final boolean allowCrossProtocolRedirects;
    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream input;
    private long bytesToRead;
    private long bytesRead;

    private DefaultHttpDataSource(String userAgent, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    /**
     * The listener is dropped here, while the real class reports transfer start, progress and end
     * to it.
     */
    @Override
    public void addTransferListener(TransferListener transferListener) {}

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        int responseCode;
        try {
            connection = connect(dataSpec);
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            closeConnection();
            if (e instanceof HttpDataSourceException) throw e;
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        // A 416 answer always throws here, while the real class opens an empty source for it when
        // the position equals the document size taken from Content-Range.
        if (responseCode < 200 || responseCode > 299) {
            String message = connection.getResponseMessage();
            byte[] body = new byte[0];
            InputStream error = connection.getErrorStream();
            if (error != null) {
                try (InputStream in = error) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
                    body = out.toByteArray();
                } catch (IOException ignored) {
                }
            }
            java.util.Map<String, java.util.List<String>> headers = connection.getHeaderFields();
            closeConnection();
            throw new InvalidResponseCodeException(responseCode, message, null, headers, dataSpec, body);
        }
        // A server that ignores Range answers 200 from the start, so the bytes before the position are skipped.
        long skip = responseCode == 200 ? dataSpec.position : 0;
        long contentLength = connection.getContentLengthLong();
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            bytesToRead = contentLength >= 0 ? contentLength - skip : C.LENGTH_UNSET;
        }
        try {
            input = connection.getInputStream();
            while (skip > 0) {
                long skipped = input.skip(skip);
                if (skipped <= 0) {
                    if (input.read() == -1) throw new IOException("Position out of range");
                    skipped = 1;
                }
                skip -= skipped;
            }
        } catch (IOException e) {
            closeConnection();
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        return bytesToRead;
    }

    private HttpURLConnection connect(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setInstanceFollowRedirects(false);
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) range += dataSpec.position + dataSpec.length - 1;
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A redirect code without a Location header falls through and is returned as a normal
            // response, which open then rejects by code; the real class throws a "Null location
            // redirect" exception at this point.
            if ((code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && location != null) {
                connection.disconnect();
                URL next = new URL(url, location);
                if (!next.getProtocol().equals(url.getProtocol()) && !allowCrossProtocolRedirects) {
                    throw new HttpDataSourceException("Disallowed cross-protocol redirect (" + url.getProtocol() + " to "
                            + next.getProtocol() + ")", null, dataSpec, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                            HttpDataSourceException.TYPE_OPEN);
                }
                url = next;
                continue;
            }
            return connection;
        }
        throw new HttpDataSourceException("Too many redirects: " + (MAX_REDIRECTS + 1), null, dataSpec,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_OPEN);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            length = (int) Math.min(length, remaining);
        }
        InputStream in = input;
        int count;
        try {
            if (in == null) throw new IOException("Closed");
            count = in.read(buffer, offset, length);
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (count == -1) return C.RESULT_END_OF_INPUT;
        bytesRead += count;
        return count;
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public void close() {
        closeConnection();
    }

    private void closeConnection() {
        InputStream in = input;
        HttpURLConnection current = connection;
        input = null;
        connection = null;
        // Disconnecting first keeps close from draining an endless live response.
        if (current != null) current.disconnect();
        if (in != null) {
            // Errors from closing the stream are ignored here, while the real class rethrows them
            // as an HttpDataSourceException of TYPE_CLOSE.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
