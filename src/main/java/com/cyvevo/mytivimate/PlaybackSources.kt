package com.cyvevo.mytivimate

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.File

/** Factory for the ordinary, live transport, and live buffer playback paths. */
class PlaybackSources(
    private var dataSource: DataSource.Factory,
    private val cache: File,
) : MediaSource.Factory {

    /**
     * Read from the MediaItem's localConfiguration tag; LIVE_ADAPTIVE, untagged items and any
     * other tag take the ordinary path.
     */
    enum class Kind { LIVE_TRANSPORT, LIVE_BUFFER, LIVE_ADAPTIVE }

    private val ordinary = DefaultMediaSourceFactory(dataSource)
    private val live = DefaultMediaSourceFactory(xtreamLive(dataSource))

    /** Replaces the upstream factory for every path without changing how items are routed. */
    internal fun setDataSourceFactory(factory: DataSource.Factory) {
        // dataSource is replaced too because LiveBufferSource receives it at each
        // createMediaSource call.
        dataSource = factory
        ordinary.setDataSourceFactory(factory)
        // The new factory is wrapped again so live transport still reports no length.
        live.setDataSourceFactory(xtreamLive(factory))
    }

    override fun createMediaSource(item: MediaItem): MediaSource {
        // The tag can be any object; only LIVE_BUFFER and LIVE_TRANSPORT change the route.
        val kind = item.localConfiguration?.tag
        return when (kind) {
            // Buffered live playback goes through its own source backed by the cache directory.
            Kind.LIVE_BUFFER -> LiveBufferSource(item, dataSource, cache)
            // Live transport streams are read without a declared length.
            Kind.LIVE_TRANSPORT -> live.createMediaSource(item)
            else -> ordinary.createMediaSource(item)
        }
    }

    override fun getSupportedTypes(): IntArray = ordinary.supportedTypes

    /**
     * This provider is passed to ordinary and live only; items sent to LiveBufferSource do not
     * receive it.
     */
    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): MediaSource.Factory {
        ordinary.setDrmSessionManagerProvider(provider)
        live.setDrmSessionManagerProvider(provider)
        return this
    }

    /**
     * As with DRM, only ordinary and live receive this policy.
     */
    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory {
        ordinary.setLoadErrorHandlingPolicy(policy)
        live.setLoadErrorHandlingPolicy(policy)
        return this
    }

    /** Wraps each upstream source so an opened stream reports no declared total length. */
    private fun xtreamLive(factory: DataSource.Factory) = DataSource.Factory {
        // Each created source wraps a fresh upstream source from the current factory.
        StreamingDataSource(factory.createDataSource())
    }

    private class StreamingDataSource(private val source: DataSource) : DataSource {
        override fun open(dataSpec: DataSpec): Long {
            source.open(dataSpec)
            // The upstream's reported length is discarded; LENGTH_UNSET makes the player read
            // until end of input instead of stopping at a declared size.
            return C.LENGTH_UNSET.toLong()
        }
        override fun addTransferListener(transferListener: TransferListener) =
            source.addTransferListener(transferListener)
        override fun read(target: ByteArray, offset: Int, readLength: Int) =
            source.read(target, offset, readLength)
        override fun getUri() = source.uri
        override fun close() = source.close()
    }
}
