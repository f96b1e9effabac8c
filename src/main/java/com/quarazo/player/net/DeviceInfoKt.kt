@file:JvmName("DeviceInfoKt")

package com.quarazo.player.net

/**
 * Formata a versao do OS: "Android <release> (API <sdkInt>)".
 */
fun formatOsVersion(release: String, sdkInt: Int): String {
    // Release "14" with sdkInt 34 gives "Android 14 (API 34)".
    return "Android $release (API $sdkInt)"
}

/**
 * Formata uma tag de dispositivo: fabricante + modelo, sem espacos nas pontas.
 */
fun formatModel(manufacturer: String, model: String): String {
    // An empty manufacturer leaves a leading space, so trim drops it; inner spaces stay.
    return "$manufacturer $model".trim()
}
