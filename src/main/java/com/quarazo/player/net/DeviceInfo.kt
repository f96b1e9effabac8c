package com.quarazo.player.net

/**
 * Info do device-local. Todos os campos sao opcionais.
 */
data class DeviceInfo(
    val model: String?,
    val screenWidthPx: Int?,
    val screenHeightPx: Int?,
    val osVersion: String?,
)
