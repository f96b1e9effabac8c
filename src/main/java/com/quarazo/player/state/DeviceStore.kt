package com.quarazo.player.state

/**
 * Abstraction over device-pairing state, so higher layers can work with
 * any backing store.
 */
interface DeviceStore {
    /**
     * Everything here except the event lists and the dropped-event count is nullable, so callers
     * must handle each value being absent.
     */
    var screenName: String?
    var deviceToken: String?
    var manifestEtag: String?

    /** Latest stored manifest body. */
    var manifestJson: String?

    /** Buffered screen events awaiting upload. */
    var pendingScreenEvents: List<PendingScreenEvent>

    /** Buffered playback events awaiting upload. */
    var pendingPlaybackEvents: List<PendingPlaybackEvent>

    /** Count of playback events that were dropped from the buffer. */
    var droppedPlaybackEventCount: Int

    fun clearAll()
}
