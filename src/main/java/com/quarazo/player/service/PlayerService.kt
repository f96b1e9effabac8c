/*
 * Runs as a sticky foreground service that hosts two supervised coroutine loops on one shared
 * scope. The sync loop pairs the device while no token is stored, and otherwise syncs the manifest
 * repeatedly and publishes progress to the shared state flow. The notification loop keeps a
 * server-sent-events stream open and turns "sync" events into nudges that cut the sync loop's wait
 * short. The loops share the nudges channel, the stored device token and notificationSource, which
 * the sync loop cancels when auth is revoked. Each loop is re-run after an unexpected exception,
 * and both stop when onDestroy cancels the scope.
 */
package com.quarazo.player.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.quarazo.player.PlayerApp
import com.quarazo.player.net.ManifestDto
import com.quarazo.player.playback.PlaybackStatus
import com.quarazo.player.restart.AppRestart
import com.quarazo.player.restart.RestartSignal
import com.quarazo.player.sync.Backoff
import com.quarazo.player.sync.awaitNudgeOrTimeout
import com.quarazo.player.sync.nudgeChannel
import com.quarazo.player.sync.SyncOutcome

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import kotlinx.serialization.json.Json

import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener

class PlayerService : Service() {
    /**
     * SupervisorJob keeps one loop's failure from cancelling the scope and with it the other loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Wake-up signals from the notification stream listener to the sync loop's wait in runLoop.
     */
    internal val nudges = nudgeChannel()
    /**
     * Neither job is ever reset to null, so repeated start commands launch each loop at most once
     * per service instance.
     */
    private var loop: Job? = null
    private var notificationJob: Job? = null
    /**
     * Volatile because it is written by the notification coroutine and read by the sync coroutine,
     * possibly on different Default threads.
     */
    @Volatile private var notificationSource: EventSource? = null
    /**
     * Unknown keys are ignored so that a manifest with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        /**
         * Held in the companion, so observers read one process-wide state that is not tied to a
         * service instance.
         */
        val state = MutableStateFlow<PlayerState>(PlayerState.Pairing(null))
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "player"

        private const val PAIRING_POLL_INTERVAL_MS = 5_000L
        private const val PAIRING_RETRY_DELAY_MS = 10_000L
        private const val NOTIFICATION_IDLE_DELAY_MS = 5_000L
        /** Delay before retrying a supervised loop after an unexpected (non-CancellationException) death. */
        private const val LOOP_RESTART_DELAY_MS = 5_000L
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command, so the foreground notification is re-posted before the
        // loop checks.
        startInForeground()
        if (loop == null) loop = scope.launch { superviseLoop() }
        if (notificationJob == null) notificationJob = scope.launch { superviseNotificationLoop() }
        return START_STICKY
    }

    /**
     * Supervises [runLoop]: re-runs it if it throws unexpectedly, instead of letting the sync loop die
     * silently. A [CancellationException] is NOT restarted — it is rethrown so structured cancellation
     * (e.g. [onDestroy]'s scope cancel) still propagates.
     */
    private suspend fun superviseLoop() {
        // A normal return from runLoop only happens once the scope is inactive, so the supervisor
        // returns too and does not loop again.
        while (scope.isActive) {
            try {
                runLoop()
                return
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // If the scope is cancelled during this wait, delay throws CancellationException
                // and the supervisor ends.
                delay(LOOP_RESTART_DELAY_MS)
            }
        }
    }

    /** Supervises [notificationLoop]; same restart/cancellation contract as [superviseLoop]. */
    private suspend fun superviseNotificationLoop() {
        while (scope.isActive) {
            try {
                notificationLoop()
                return
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                delay(LOOP_RESTART_DELAY_MS)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun runLoop() {
        val deps = (application as PlayerApp).deps
        val backoff = Backoff()
        var failures = 0
        var priorPairingFailures = 0
        // Each pass either runs one pairing attempt or runs one sync followed by a wait. failures
        // counts consecutive offline syncs and sets the backoff.
        while (scope.isActive) {
            if (deps.store.deviceToken == null) {
                priorPairingFailures = pairOnce(deps, priorPairingFailures)
                // The returned count is fed back in, so a train of failing pairing attempts keeps
                // its count across passes.
                continue
            }
            val manifest = deps.store.manifestJson?.let {
                // A cached manifest that cannot be decoded yields null here instead of stopping
                // the loop.
                runCatching { json.decodeFromString(ManifestDto.serializer(), it) }.getOrNull()
            }
            // The state is only set on the change into Playing, so a Playing state already holding
            // a newer manifest is not replaced by the cached one on each pass.
            if (state.value !is PlayerState.Playing) {
                state.value = PlayerState.Playing(manifest)
            }

            // Any sync failure other than cancellation is treated as being offline.
            val outcome: SyncOutcome = runCatching {
                deps.syncEngine.syncOnce(PlaybackStatus.currentMediaId)
            }.getOrElse { if (it is CancellationException) throw it else SyncOutcome.Offline }

            // Checked after every sync attempt, whatever its outcome.
            if (RestartSignal.requested) {
                RestartSignal.requested = false
                AppRestart.restartNow()
            }
            when (outcome) {
                is SyncOutcome.Updated -> { state.value = PlayerState.Playing(outcome.manifest); failures = 0 }
                SyncOutcome.UpToDate -> failures = 0
                SyncOutcome.Offline -> failures++
                SyncOutcome.AuthRevoked -> { state.value = PlayerState.Pairing(null); notificationSource?.cancel(); failures = 0; continue }
            }
            // The wait grows with consecutive offline syncs, and a nudge from the notification
            // stream ends it early.
            awaitNudgeOrTimeout(nudges, backoff.delayMs(failures))
        }
    }

    /** Runs one pairing attempt; returns the updated consecutive-failure count (reset to 0 on success/clean end). */
    private suspend fun pairOnce(deps: PlayerApp.Deps, priorFailures: Int): Int {
        // Only reset to the clean "Pairing" state on a fresh attempt. During a failing retry train
        // (priorFailures > 0) keep the current state so the failure stays visible.
        if (priorFailures == 0) {
            state.value = PlayerState.Pairing(null)
        }

        // On failure the count grows and the wait is 10 s. For example, priorFailures 2 gives
        // failures 3; a diagnostic is shown only if PairingDiagnostics.visible(3) holds, and 3 is
        // returned for the next call.
        val pairing = try {
            deps.api.createPairing(deps.deviceInfo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val failures = priorFailures + 1
            if (PairingDiagnostics.visible(failures)) {
                state.value = PlayerState.Pairing(
                    null,
                    PairingDiagnostic(
                        deps.api.baseUrl,
                        PairingDiagnostics.describe(e),
                    ),
                )
            }
            delay(PAIRING_RETRY_DELAY_MS)
            return failures
        }

        state.value = PlayerState.Pairing(pairing.code)

        // Show the code, then poll status until "claimed".
        if (!scope.isActive) return 0
        // The first status poll comes 5 s after the code is shown, and later polls follow at the
        // same interval.
        delay(PAIRING_POLL_INTERVAL_MS)
        while (scope.isActive) {
            val st = try {
                deps.api.getPairingStatus(pairing.pairingId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed status poll ends this attempt; the caller starts a fresh pairing.
                return 0
            }
            val token = st.deviceToken
            // Both conditions are required. A "claimed" status without a token keeps polling.
            if (st.status == "claimed" && token != null) {
                // Once the token is stored, runLoop leaves the pairing branch on its next pass.
                deps.store.deviceToken = token
                return 0 // clean success
            }
            if (!scope.isActive) return 0
            delay(PAIRING_POLL_INTERVAL_MS)
        }
        return 0
    }

    private suspend fun notificationLoop() {
        val deps = (application as PlayerApp).deps
        val backoff = Backoff()
        var failures = 0
        // With no token the loop idles in 5 s steps. Otherwise it opens one stream and waits for
        // that stream to end before reconnecting.
        while (scope.isActive) {
            val token = deps.store.deviceToken
            if (token == null) {
                delay(NOTIFICATION_IDLE_DELAY_MS)
                continue
            }

            // Reconnect only after this SSE stream ends.
            val openedCleanly = AtomicBoolean(false)
            // Completed by either onClosed or onFailure. A second complete call has no effect, so
            // both callbacks firing is harmless.
            val terminal = CompletableDeferred<Unit>()
            val source = deps.api.openNotifications(token, object : EventSourceListener() {
                override fun onOpen(eventSource: EventSource, response: Response) {
                    openedCleanly.set(true)
                }

                override fun onEvent(
                    eventSource: EventSource,
                    id: String?,
                    type: String?,
                    data: String,
                ) {
                    // trySend does not suspend the listener callback, and its result is ignored.
                    if (type == "sync") nudges.trySend(Unit)
                }

                override fun onClosed(eventSource: EventSource) {
                    terminal.complete(Unit)
                }

                override fun onFailure(
                    eventSource: EventSource,
                    t: Throwable?,
                    response: Response?,
                ) {
                    terminal.complete(Unit)
                }
            })
            // Published so runLoop can cancel the live stream when auth is revoked.
            notificationSource = source
            try {
                terminal.await()
            } catch (e: Throwable) {
                notificationSource = null
                source.cancel()
                throw e
            }
            notificationSource = null
            source.cancel()

            failures = if (openedCleanly.get()) 0 else failures + 1
            delay(backoff.delayMs(failures))
        }
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26, and earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("QuaraZo player running")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the foreground service is started with the media playback type.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Returning null makes the service start-only: it cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
