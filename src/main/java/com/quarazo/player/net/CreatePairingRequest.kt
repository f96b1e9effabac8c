package com.quarazo.player.net

import kotlinx.serialization.Serializable

/**
 * Body do pedido de pairing. Todos os campos opcionais (default null).
 */
@Serializable
data class CreatePairingRequest(
    val deviceModel: String? = null,
    val screenWidthPx: Int? = null,
    val screenHeightPx: Int? = null,
    val osVersion: String? = null,
)
