/*
 * Holds the manifest items to fetch and the on-disk media ids to remove.
 */
package com.quarazo.player.sync

import com.quarazo.player.net.ManifestItemDto

data class DownloadPlan(
    val toDownload: List<ManifestItemDto>,
    val toDelete: List<String>,
)
