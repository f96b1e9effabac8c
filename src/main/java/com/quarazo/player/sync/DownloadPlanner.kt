/*
 * Compares the media a manifest references with the media ids already on disk. The manifest
 * overload collects top-level, schedule and zone items and passes them to the list overload. The
 * list overload keeps image and video items, dedupes them by mediaId, and diffs the resulting ids
 * against the disk set.
 */
package com.quarazo.player.sync

import com.quarazo.player.net.ManifestDto
import com.quarazo.player.net.ManifestItemDto
import com.quarazo.player.playback.Playability

object DownloadPlanner {
    fun plan(manifestItems: List<ManifestItemDto>, mediaIdsOnDisk: Set<String>): DownloadPlan {
        // Type filtering happens before dedup, and distinctBy keeps the first item for each
        // mediaId.
        val distinct = manifestItems
            .filter { it.type == Playability.TYPE_IMAGE || it.type == Playability.TYPE_VIDEO }
            .distinctBy { it.mediaId }
        val wanted = distinct.map { it.mediaId }.toSet()
        val toDownload = distinct.filterNot { it.mediaId in mediaIdsOnDisk }
        // For example, disk {a, b} and wanted {b, c} give download c and delete a.
        val toDelete = (mediaIdsOnDisk - wanted).toList()
        return DownloadPlan(toDownload, toDelete)
    }

    /** Plan over every file the (zone-aware) manifest references — all items plus schedule-default, schedule-entry, and zone-schedule items — deduped by mediaId. */
    fun plan(manifest: ManifestDto, mediaIdsOnDisk: Set<String>): DownloadPlan {
        val all = buildList {
            addAll(manifest.items)
            manifest.schedule?.let { s ->
                addAll(s.defaultItems)
                s.entries.forEach { addAll(it.items) }
            }
            manifest.zones?.forEach { z ->
                addAll(z.items)
                z.schedule?.let { s ->
                    addAll(s.defaultItems)
                    s.entries.forEach { addAll(it.items) }
                }
            }
        }.distinctBy { it.mediaId }
        return plan(all, mediaIdsOnDisk)
    }
}
