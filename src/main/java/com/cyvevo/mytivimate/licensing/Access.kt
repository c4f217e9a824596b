/*
 * Lists access states; fullFeatures is true only for TRIAL and PAID.
 */
package com.cyvevo.mytivimate.licensing

enum class Access(val fullFeatures: Boolean) {
    TRIAL(true),
    PAID(true),
    EXPIRED(false),
    CONNECT(false),
    REVOKED(false),
    NOT_STARTED(false)
}
