/*
 * Carries optional status and device diagnostic values for a heartbeat; every field defaults to
 * null, so callers fill only what they know.
 */
package com.quarazo.player.net

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats each field as optional, so input without it decodes to null.
 */
@Serializable
data class HeartbeatRequest(
    val appVersion: String? = null,
    val currentMediaId: String? = null,
    val freeStorageBytes: Long? = null,
    // Diagnostic snapshot
    val deviceModel: String? = null,
    val screenWidthPx: Int? = null,
    val screenHeightPx: Int? = null,
    val osVersion: String? = null,
)
