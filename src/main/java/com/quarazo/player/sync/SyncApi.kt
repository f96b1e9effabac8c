/*
 * Declares the suspending network calls that sync uses, each taking the device token. They fetch
 * the manifest with an optional etag, download a URL into a file, acknowledge a restart, upload
 * queued playback and screen events, and send heartbeats.
 */
package com.quarazo.player.sync

import com.quarazo.player.net.HeartbeatRequest
import com.quarazo.player.net.HeartbeatResult
import com.quarazo.player.net.ManifestResult
import com.quarazo.player.state.PendingPlaybackEvent
import com.quarazo.player.state.PendingScreenEvent
import java.io.File

interface SyncApi {
    suspend fun getManifest(token: String, etag: String?): ManifestResult
    suspend fun download(token: String, url: String, dest: File)
    suspend fun acknowledgeRestart(token: String)
    suspend fun uploadPlaybackEvents(token: String, events: List<PendingPlaybackEvent>)
    suspend fun reportScreenEvents(token: String, events: List<PendingScreenEvent>)
    suspend fun heartbeat(token: String, body: HeartbeatRequest): HeartbeatResult
}
