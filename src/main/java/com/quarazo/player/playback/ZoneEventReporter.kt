/*
 * Turns zone outage and recovery reports into PendingScreenEvent records, each with a random id
 * and a nowIso timestamp. It appends them to the store's pending list through ScreenEventQueue,
 * which keeps only the newest 50.
 */
package com.quarazo.player.playback

import com.quarazo.player.state.DeviceStore
import com.quarazo.player.state.PendingScreenEvent
import java.util.UUID

/** Buffers zone lifecycle events on [DeviceStore]. */
class ZoneEventReporter(
    private val store: DeviceStore,
    private val nowIso: () -> String = { isoUtc(System.currentTimeMillis()) },
) : ZoneEventSink {

    override fun zoneUnavailable(zoneKey: String) = enqueue(PendingScreenEvent.ZONE_VIDEO_UNAVAILABLE, zoneKey)

    override fun zoneRecovered(zoneKey: String) = enqueue(PendingScreenEvent.ZONE_RECOVERED, zoneKey)

    // type is one of the codes set by the overrides above.
    private fun enqueue(type: Int, zoneKey: String) {
        val event = PendingScreenEvent(
            UUID.randomUUID().toString(),
            type,
            zoneKey,
            nowIso(),
        )
        // Read-modify-write of the stored list; the whole capped list is written back.
        store.pendingScreenEvents = ScreenEventQueue.add(store.pendingScreenEvents, event)
    }
}
