package com.quarazo.player.playback

// Receives zone outage/recovery reports; ZoneEventReporter is the persisting
// implementation.
interface ZoneEventSink {
    /**
     * Lets callers report outages without depending on DeviceStore directly.
     */
    fun zoneUnavailable(zoneKey: String)

    fun zoneRecovered(zoneKey: String)
}
