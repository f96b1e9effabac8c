/*
 * Picks the playlist block that applies now. Without a schedule it uses the manifest's own items.
 * Otherwise it takes the first entry whose day bitmask and half-open minute window contain the
 * moment, and falls back to the schedule's defaults when none does.
 */
package com.quarazo.player.playback

import com.quarazo.player.net.ManifestDto
import com.quarazo.player.net.ManifestItemDto

object ScheduleEvaluator {
    data class ActiveBlock(val items: List<ManifestItemDto>, val shuffle: Boolean)

    /**
     * Resolves which block is live. `dayOfWeekMondayZero` = bit index (0=Mon..6=Sun);
     * `minuteOfDay` = device-local minutes since midnight.
     */
    fun active(manifest: ManifestDto, dayOfWeekMondayZero: Int, minuteOfDay: Int): ActiveBlock {
        val schedule = manifest.schedule ?: return ActiveBlock(manifest.items, manifest.shuffle)

        /**
         * Wednesday (2) gives bit 4, so an entry with daysOfWeek 31 matches it.
         */
        val currentDayBit = 1 shl dayOfWeekMondayZero
        val match = schedule.entries.firstOrNull { entry ->
            (entry.daysOfWeek and currentDayBit) != 0 &&
                minuteOfDay >= entry.startMinute &&
                minuteOfDay < entry.endMinute
        }

        return if (match != null) {
            ActiveBlock(match.items, match.shuffle)
        } else {
            ActiveBlock(schedule.defaultItems, schedule.defaultShuffle)
        }
    }
}
