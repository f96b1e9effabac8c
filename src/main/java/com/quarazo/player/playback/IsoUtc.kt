package com.quarazo.player.playback

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Formats [millis] as an ISO-8601 UTC timestamp, e.g. "2026-12-17T16:01:11.000Z". */
fun isoUtc(millis: Long): String {
    // A new formatter per call, as SimpleDateFormat is not thread-safe.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date(millis))
}
