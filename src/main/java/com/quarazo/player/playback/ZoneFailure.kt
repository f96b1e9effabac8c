package com.quarazo.player.playback

import androidx.media3.common.PlaybackException

// Pure zone-failure decisions: which errors mean unavailable, whether airtime
// is recorded after an error, and how long to wait before retrying.
object ZoneFailure {
    // Fixed retry interval for a failed zone item.
    const val ZONE_RETRY_DELAY_MS = 5_000L

    // Error codes 4001 and 4002 mark a zone's content as unavailable; any
    // other code does not.
    fun isUnavailable(errorCode: Int): Boolean =
        errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED

    // Whether to record airtime for an item that ended via an error. Local
    // slots (no zone key) always record; a zone records ONLY when it actually
    // rendered.
    fun recordsAirtimeAfterError(zoneKey: String?, rendered: Boolean): Boolean =
        zoneKey == null || rendered

    // Retry interval before advancing past a failed item. Zone items use
    // ZONE_RETRY_DELAY_MS; local (full-screen) items advance immediately (0).
    fun retryDelayMillis(zoneKey: String?): Long =
        if (zoneKey == null) 0L else ZONE_RETRY_DELAY_MS
}
