/*
 * Serializable schedule manifest; any field missing from the input decodes as false or an empty
 * list.
 */
package com.quarazo.player.net

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleManifestDto(
    val defaultShuffle: Boolean = false,
    val defaultItems: List<ManifestItemDto> = emptyList(),
    val entries: List<ScheduleEntryManifestDto> = emptyList(),
)
