package com.quarazo.player.service

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.serialization.SerializationException

/**
 * Classifies why a pairing poll failed into operator-facing words and
 * decides when the diagnostic becomes visible.
 */
object PairingDiagnostics {
    /** Consecutive failures needed before a diagnostic is shown. */
    const val FAILURES_BEFORE_VISIBLE = 3

    /**
     * When the exception carries no message, the fallback uses its simple class name instead.
     */
    fun describe(error: Throwable): String = when (error) {
        is UnknownHostException -> "Server name not found: ${error.message ?: "unknown host"}"
        is SocketTimeoutException -> "Connection timed out"
        is ConnectException -> "Cannot connect to the server"
        is SerializationException -> "Unexpected response from the server"
        else -> error.message ?: error.javaClass.simpleName
    }

    /**
     * With a threshold of 3, the first two consecutive failures stay hidden and the third shows.
     */
    fun visible(consecutiveFailures: Int): Boolean = consecutiveFailures >= FAILURES_BEFORE_VISIBLE
}
