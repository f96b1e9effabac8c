package com.quarazo.player.state

import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide observable screen name; null until known. */
object ScreenIdentity {
    /**
     * StateFlow gives new collectors the current value at once and skips repeats of an equal
     * value.
     */
    val screenName = MutableStateFlow<String?>(null)
}
