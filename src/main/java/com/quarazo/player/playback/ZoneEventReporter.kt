package com.quarazo.player.playback

import com.quarazo.player.state.DeviceStore
import com.quarazo.player.state.PendingScreenEvent
import java.util.UUID

/** Buffers zone lifecycle events on [DeviceStore]. */
class ZoneEventReporter(
    private val store: DeviceStore,
    private val nowIso: () -> String = { isoUtc(System.currentTimeMillis()) },
) : ZoneEventSink {

    // Event type 14: zone unavailable.
    override fun zoneUnavailable(zoneKey: String) = enqueue(14, zoneKey)

    // Event type 15: zone recovered.
    override fun zoneRecovered(zoneKey: String) = enqueue(15, zoneKey)

    // type is 14 or 15, set by the overrides above.
    private fun enqueue(type: Int, zoneKey: String) {
        // Each event gets a fresh random id; nowIso can be swapped for a fixed clock.
        val event = PendingScreenEvent(
            UUID.randomUUID().toString(),
            type,
            zoneKey,
            nowIso(),
        )
        // Reads the stored list, appends and writes it back; beyond ScreenEventQueue.CAP the
        // oldest events drop.
        store.pendingScreenEvents = ScreenEventQueue.add(store.pendingScreenEvents, event)
    }
}
