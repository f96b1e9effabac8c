/*
 * Offers a conflated wake-up channel, so repeated nudges collapse into one, and a wait that
 * returns true only if a nudge arrives before the timeout.
 */
package com.quarazo.player.sync

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withTimeoutOrNull

fun nudgeChannel(): Channel<Unit> = Channel(Channel.CONFLATED)

suspend fun awaitNudgeOrTimeout(nudges: ReceiveChannel<Unit>, timeoutMs: Long): Boolean =
    withTimeoutOrNull(timeoutMs) { nudges.receive() } != null
