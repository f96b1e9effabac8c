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

/**
 * Formats the OS version: "Android <release> (API <sdkInt>)".
 */
fun formatOsVersion(release: String, sdkInt: Int): String {
    // Release "14" with sdkInt 34 gives "Android 14 (API 34)".
    return "Android $release (API $sdkInt)"
}

/**
 * Formats a device tag: manufacturer + model, with no spaces at either end.
 */
fun formatModel(manufacturer: String, model: String): String {
    // An empty manufacturer leaves a leading space, so trim drops it; inner spaces stay.
    return "$manufacturer $model".trim()
}
