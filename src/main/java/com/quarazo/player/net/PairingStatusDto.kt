/*
 * Serializable pairing status whose device token decodes to null when absent.
 */
package com.quarazo.player.net

import kotlinx.serialization.Serializable

@Serializable
data class PairingStatusDto(
    val status: String,
    val deviceToken: String? = null,
)
