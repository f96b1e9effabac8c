package com.quarazo.player.sync

import com.quarazo.player.media.MediaCache
import com.quarazo.player.net.DeviceInfo
import com.quarazo.player.net.HeartbeatRequest
import com.quarazo.player.net.HeartbeatResult
import com.quarazo.player.net.ManifestDto
import com.quarazo.player.net.ManifestResult
import com.quarazo.player.playback.ScreenshotSignal
import com.quarazo.player.restart.RestartSignal
import com.quarazo.player.state.DeviceStore
import com.quarazo.player.state.ScreenIdentity
import java.io.IOException
import kotlinx.serialization.json.Json

/** Orchestrates one sync cycle: manifest, download plan, commit, report. */
class SyncEngine(
    private val api: SyncApi,
    private val store: DeviceStore,
    private val cache: MediaCache,
    private val appVersion: String,
    private val deviceInfo: DeviceInfo,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * One sync cycle. Network failures are reported as [SyncOutcome.Offline].
     *
     * Order is load-bearing: network and download first, then the manifest commit,
     * then the heartbeat. A cycle that fails anywhere before the commit leaves the old
     * manifest intact — the screen keeps looping what it had. The heartbeat and its
     * ScreenshotSignal mutation are last so screenshot-on-next-sync never acts on
     * un-applied media.
     */
    suspend fun syncOnce(currentMediaId: String?): SyncOutcome {
        // With no token, the cycle returns before any cache or network work.
        val token = store.deviceToken ?: return SyncOutcome.AuthRevoked
        // Runs before this cycle's tempFor calls, so temp files left by an interrupted cycle are
        // swept first.
        cache.sweepStaleTemps() // crash-safety

        val manifestResult = try {
            api.getManifest(token, store.manifestEtag)
        } catch (e: IOException) {
            return SyncOutcome.Offline
        }

        return when (manifestResult) {
            is ManifestResult.Unauthorized -> {
                // Clears both the persisted state and the published screen name, so nothing keeps
                // showing the old identity.
                store.clearAll()
                ScreenIdentity.screenName.value = null
                SyncOutcome.AuthRevoked
            }

            is ManifestResult.NotModified -> {
                // A NotModified manifest still sends a heartbeat and flushes both outboxes. Null
                // here means the heartbeat already cleared the store.
                if (sendHeartbeat(token, currentMediaId) == null) {
                    return SyncOutcome.AuthRevoked
                }
                uploadPendingPlaybackEvents(token)
                uploadPendingScreenEvents(token)
                SyncOutcome.UpToDate
            }

            is ManifestResult.Updated -> {
                val manifest = manifestResult.manifest

                // 1. download everything new before anything is played or deleted
                val plan = DownloadPlanner.plan(manifest, cache.idsOnDisk())
                for (item in plan.toDownload) {
                    val dest = cache.tempFor(item.mediaId)
                    try {
                        api.download(token, item.url, dest)
                    } catch (e: IOException) {
                        return SyncOutcome.Offline // old manifest keeps playing
                    }
                    // Files committed earlier in this loop stay on disk. The next plan sees them
                    // in idsOnDisk and downloads only what is still missing.
                    if (!cache.verifyAndCommit(item.mediaId, item.sha256)) {
                        return SyncOutcome.Offline // re-fetch next cycle
                    }
                }

                // 2. only now drop files the new manifest no longer references
                for (staleId in plan.toDelete) {
                    cache.delete(staleId)
                }

                // 3. commit manifest + ETag together
                store.manifestJson = json.encodeToString(ManifestDto.serializer(), manifest)
                // The manifest JSON is written before its ETag. If the process dies between the
                // two writes, the old ETag stays, and the next cycle fetches the manifest again.
                store.manifestEtag = manifestResult.etag

                // 4. heartbeat last
                if (sendHeartbeat(token, currentMediaId) == null) {
                    return SyncOutcome.AuthRevoked
                }
                uploadPendingPlaybackEvents(token)
                uploadPendingScreenEvents(token)
                SyncOutcome.Updated(manifest)
            }
        }
    }

    /// Sends a heartbeat and applies its side effects: the screenshot signal, the
    /// restart ack, and the server-side rename. Returns null when the token was
    /// rejected (revocation); callers treat that as AuthRevoked.
    private suspend fun sendHeartbeat(token: String, currentMediaId: String?): Unit? {
        val result = try {
            api.heartbeat(
                token,
                HeartbeatRequest(
                    appVersion = appVersion,
                    currentMediaId = currentMediaId,
                    freeStorageBytes = cache.freeBytes(),
                    deviceModel = deviceInfo.model,
                    screenWidthPx = deviceInfo.screenWidthPx,
                    screenHeightPx = deviceInfo.screenHeightPx,
                    osVersion = deviceInfo.osVersion,
                ),
            )
        } catch (e: IOException) {
            // An IOException returns Unit, not null, so an unreachable server never counts as
            // revocation.
            return Unit // soft failure — sync itself already happened
        }
        when (result) {
            HeartbeatResult.Unauthorized -> {
                store.clearAll()
                ScreenIdentity.screenName.value = null
                return null // tell the caller: treat as AuthRevoked
            }

            is HeartbeatResult.Ok -> {
                if (result.screenshotRequested) {
                    ScreenshotSignal.requested = true // mutate only after sync applied list
                }
                if (result.restartRequested) {
                    acknowledgeRestart(token)
                }
                // Applies a server-side rename and publishes the current name.
                result.screenName?.let { fresh ->
                    if (fresh != store.screenName) store.screenName = fresh
                    ScreenIdentity.screenName.value = fresh
                }
            }
        }
        return Unit
    }

    /// Acknowledges a restart request and raises the restart signal.
    /// No ack, no signal: an ack failure leaves the signal unraised.
    private suspend fun acknowledgeRestart(token: String) {
        try {
            api.acknowledgeRestart(token)
        } catch (e: IOException) {
            return // soft failure
        }
        // Reached only after the ack call returns. A failed ack leaves the signal false.
        RestartSignal.requested = true
    }

    /// Best-effort upload of the playback outbox, at most UPLOAD_BATCH_CAP events per
    /// cycle. Uploaded ids are dropped from the outbox; a soft failure leaves
    /// everything pending for the next cycle.
    private suspend fun uploadPendingPlaybackEvents(token: String) {
        val pending = store.pendingPlaybackEvents
        if (pending.isEmpty()) return
        // Example: 450 pending events upload as 200, 200 and 50 over three cycles.
        val batch = pending.take(UPLOAD_BATCH_CAP)
        try {
            api.uploadPlaybackEvents(token, batch)
        } catch (e: IOException) {
            return // soft failure — keep the outbox, retry next cycle
        }
        val uploaded = batch.map { it.id }.toSet()
        // Filters the current outbox by id instead of writing back what is left of pending. Events
        // added during the upload are kept.
        store.pendingPlaybackEvents = store.pendingPlaybackEvents.filter { it.id !in uploaded }
    }

    /// Best-effort upload of pending screen events. Same contract as playback events:
    /// uploaded ids are dropped from the outbox, a soft failure keeps everything for
    /// the next cycle.
    private suspend fun uploadPendingScreenEvents(token: String) {
        val pending = store.pendingScreenEvents
        if (pending.isEmpty()) return
        try {
            // The whole screen outbox is sent in one call, with no batch cap.
            api.reportScreenEvents(token, pending)
        } catch (e: IOException) {
            return // soft failure — keep the outbox, retry next cycle
        }
        val uploaded = pending.map { it.id }.toSet()
        store.pendingScreenEvents = store.pendingScreenEvents.filter { it.id !in uploaded }
    }

    private companion object {
        // A backlog larger than this drains over successive cycles.
        const val UPLOAD_BATCH_CAP = 200
    }
}
