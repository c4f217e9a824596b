package com.cyvevo.mytivimate

import java.io.IOException

/** Signals that video which had been buffered is no longer available. */
class BufferedVideoExpiredException : IOException("Buffered video expired") {
    companion object {
        /** Looks for this exception in the first 16 links of the cause chain. */
        fun causedBy(error: Throwable): Boolean = generateSequence(error) { it.cause }
            .take(16)
            .any { it is BufferedVideoExpiredException }
    }
}
