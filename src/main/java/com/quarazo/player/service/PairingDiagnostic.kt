package com.quarazo.player.service

/**
 * A short, operator-facing reason pairing is failing, together with the
 * server base URL that was used.
 */
data class PairingDiagnostic(
    val baseUrl: String,
    val reason: String,
)
