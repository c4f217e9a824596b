// Stand-in for androidx.media3.datasource.TransferListener.
package androidx.media3.datasource;

public interface TransferListener {}
