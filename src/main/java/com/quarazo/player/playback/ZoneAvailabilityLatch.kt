package com.quarazo.player.playback

// Once-per-outage reporting for a zone: one "unavailable" on the first
// unavailable-class error, one "recovered" when the outage is cleared by an
// item being shown or a fresh manifest.
class ZoneAvailabilityLatch {
    /**
     * True while an outage is open for this zone.
     */
    private var latched = false

    // Returns true exactly when an "unavailable" event should be emitted.
    fun onPlaybackError(zoneKey: String?, errorCode: Int): Boolean {
        // Null zone keys, other error codes and repeat errors during an open outage all report
        // nothing.
        if (zoneKey == null || latched || !ZoneFailure.isUnavailable(errorCode)) return false
        latched = true
        return true
    }

    // Returns true exactly when a "recovered" event should be emitted.
    fun onItemShown(): Boolean = clear()

    // Ends the outage AND returns true, exactly when one was open; false inert.
    fun onFreshManifest(): Boolean = clear()

    // Single latch-reset point: onItemShown + onFreshManifest share it.
    private fun clear(): Boolean {
        // With no open outage nothing is reported, so each shown item doesn't emit another
        // recovery.
        if (!latched) return false
        latched = false
        return true
    }
}
