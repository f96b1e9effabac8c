package com.quarazo.player.net

/**
 * Information about the local device. Every field is optional.
 */
data class DeviceInfo(
    val model: String?,
    val screenWidthPx: Int?,
    val screenHeightPx: Int?,
    val osVersion: String?,
)
