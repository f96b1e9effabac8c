/*
 * Serializable pairing session holding its id, code and expiry, with expiry kept as a plain
 * string.
 */
package com.quarazo.player.net

import kotlinx.serialization.Serializable

@Serializable
data class PairingSessionDto(
    val pairingId: String,
    val code: String,
    val expiresAt: String,
)
