/*
 * Holds one zone's decoded manifest data: key, four required doubles, flags, items and an optional
 * schedule.
 */
package com.quarazo.player.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of the first five fields is missing, while the others fall back to their
 * defaults.
 */
@Serializable
data class ZoneManifestDto(
    val zoneKey: String,
    val xPct: Double,
    val yPct: Double,
    val widthPct: Double,
    val heightPct: Double,
    val hasAudio: Boolean = false,
    val items: List<ManifestItemDto> = emptyList(),
    val shuffle: Boolean = false,
    val schedule: ScheduleManifestDto? = null,
)
