/*
 * Sealed player state: either pairing, with an optional code and diagnostic, or playing an
 * optional manifest.
 */
package com.quarazo.player.service

import com.quarazo.player.net.ManifestDto

sealed interface PlayerState {
    data class Pairing(val code: String?, val diagnostic: PairingDiagnostic? = null) : PlayerState
    data class Playing(val manifest: ManifestDto?) : PlayerState
}
