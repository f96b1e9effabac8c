/*
 * Serializable schedule entry; a missing shuffle decodes as false and missing items as an empty
 * list.
 */
package com.quarazo.player.net

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleEntryManifestDto(
    val daysOfWeek: Int,
    val startMinute: Int,
    val endMinute: Int,
    val shuffle: Boolean = false,
    val items: List<ManifestItemDto> = emptyList(),
)
