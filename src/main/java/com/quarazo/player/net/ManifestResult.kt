/*
 * Closed set of outcomes: an updated manifest with an optional etag, NotModified, or Unauthorized.
 */
package com.quarazo.player.net

sealed interface ManifestResult {
    data class Updated(
        val manifest: ManifestDto,
        val etag: String?,
    ) : ManifestResult

    object NotModified : ManifestResult

    object Unauthorized : ManifestResult
}
