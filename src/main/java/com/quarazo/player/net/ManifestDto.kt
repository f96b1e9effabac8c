/*
 * Describes a serialized manifest: version and items, plus optional shuffle, schedule, orientation
 * and zones.
 */
package com.quarazo.player.net

import kotlinx.serialization.Serializable

/**
 * Decoding requires version and items; any other missing field takes its default.
 */
@Serializable
data class ManifestDto(
    val version: String,
    val items: List<ManifestItemDto>,
    val shuffle: Boolean = false,
    val schedule: ScheduleManifestDto? = null,
    val orientation: Int? = null,
    val zones: List<ZoneManifestDto>? = null,
)
