package com.quarazo.player.sync

import com.quarazo.player.net.ManifestDto

/** Outcome of one sync cycle. */
sealed interface SyncOutcome {
    /** New manifest received. */
    data class Updated(val manifest: ManifestDto) : SyncOutcome

    /** No change. */
    object UpToDate : SyncOutcome

    /** Offline. */
    object Offline : SyncOutcome

    /** Authorization revoked. */
    object AuthRevoked : SyncOutcome
}
