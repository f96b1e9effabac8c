package com.quarazo.player.net

/**
 * Esito di un heartbeat.
 *
 *  - [Ok] → heartbeat riuscito, con le eventuali richieste ricevute
 *  - [Unauthorized] → device non autorizzato
 */
sealed interface HeartbeatResult {
    data class Ok(
        val screenshotRequested: Boolean,
        val screenName: String? = null,
        val restartRequested: Boolean = false,
    ) : HeartbeatResult
    /**
     * A singleton without fields: an unauthorized heartbeat carries none of Ok's requests.
     */
    object Unauthorized : HeartbeatResult
}
