/*
 * Persists device state in a private SharedPreferences file: the token, the cached manifest and
 * its etag, the screen name, a drop counter, and queues of pending playback and screen events
 * stored as JSON arrays. Each setter writes through at once with an apply-style edit, and each
 * getter rereads storage, so nothing is held in memory here. clearAll removes every key together.
 */
package com.quarazo.player.state

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PrefsDeviceStore(context: Context) : DeviceStore {
    private val prefs = context.getSharedPreferences("quarazo", Context.MODE_PRIVATE)

    private companion object {
        const val KEY_TOKEN = "deviceToken"
        const val KEY_ETAG = "manifestEtag"
        const val KEY_MANIFEST = "manifestJson"
        const val KEY_PENDING_EVENTS = "pendingPlaybackEvents"
        const val KEY_DROPPED_COUNT = "droppedPlaybackEventCount"
        const val KEY_PENDING_SCREEN_EVENTS = "pendingScreenEvents"
        const val KEY_SCREEN_NAME = "screenName"
    }

    /**
     * Setting null stores null, which the preferences editor treats as removing the key, so the
     * getter then returns null again.
     */
    override var deviceToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit { putString(KEY_TOKEN, value) }

    override var manifestEtag: String?
        get() = prefs.getString(KEY_ETAG, null)
        set(value) = prefs.edit { putString(KEY_ETAG, value) }

    override var manifestJson: String?
        get() = prefs.getString(KEY_MANIFEST, null)
        set(value) = prefs.edit { putString(KEY_MANIFEST, value) }

    /**
     * Every set re-encodes the whole list as one JSON string, so callers change the queue by
     * reading it, modifying it and writing it back.
     */
    override var pendingPlaybackEvents: List<PendingPlaybackEvent>
        get() {
            // Missing data returns early, and undecodable JSON is caught below, so both cases read
            // as an empty list rather than throwing.
            val raw = prefs.getString(KEY_PENDING_EVENTS, null) ?: return emptyList()
            return runCatching {
                Json.decodeFromString(ListSerializer(PendingPlaybackEvent.serializer()), raw)
            }.getOrDefault(emptyList())
        }
        set(value) =
            prefs.edit {
                putString(KEY_PENDING_EVENTS, Json.encodeToString(ListSerializer(PendingPlaybackEvent.serializer()), value))
            }

    /**
     * Reads 0 until a value has been written.
     */
    override var droppedPlaybackEventCount: Int
        get() =
            prefs.getInt(KEY_DROPPED_COUNT, 0)
        set(value) =
            prefs.edit { putInt(KEY_DROPPED_COUNT, value) }

    override var pendingScreenEvents: List<PendingScreenEvent>
        get() {
            // Uses the same fallback as pendingPlaybackEvents: absent or corrupt data reads as
            // empty.
            val raw = prefs.getString(KEY_PENDING_SCREEN_EVENTS, null) ?: return emptyList()
            return runCatching {
                Json.decodeFromString(ListSerializer(PendingScreenEvent.serializer()), raw)
            }.getOrDefault(emptyList())
        }
        set(value) =
            prefs.edit {
                putString(KEY_PENDING_SCREEN_EVENTS, Json.encodeToString(ListSerializer(PendingScreenEvent.serializer()), value))
            }

    override var screenName: String?
        get() = prefs.getString(KEY_SCREEN_NAME, null)
        set(value) = prefs.edit { putString(KEY_SCREEN_NAME, value) }

    override fun clearAll() = prefs.edit { clear() }
}
