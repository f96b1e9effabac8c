package com.quarazo.player.sync

import com.quarazo.player.net.ManifestDto

/** Résultat d'un cycle de synchronisation. */
sealed interface SyncOutcome {
    /** Nouveau manifest reçu. */
    data class Updated(val manifest: ManifestDto) : SyncOutcome

    /** Aucun changement. */
    object UpToDate : SyncOutcome

    /** Hors ligne. */
    object Offline : SyncOutcome

    /** Autorisation révoquée. */
    object AuthRevoked : SyncOutcome
}
