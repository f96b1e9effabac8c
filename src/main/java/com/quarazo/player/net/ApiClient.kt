/*
 * Wraps the device endpoints of the player API in OkHttp calls: pairing, manifest polling with
 * ETags, heartbeat, restart acknowledgement, event and screenshot uploads, file downloads and a
 * server-sent-events notification stream. Each suspending method builds a request against baseUrl,
 * runs it blocking inside withContext(Dispatchers.IO) and closes the response through use. Request
 * and response bodies go through one shared Json instance. Apart from the pairing calls, every
 * request carries an Authorization header of the form "Device <token>". Failures surface as
 * IOException, except that getManifest and heartbeat return an Unauthorized result on 401 and
 * download throws UnauthorizedException.
 */
package com.quarazo.player.net

import com.quarazo.player.state.PendingPlaybackEvent
import com.quarazo.player.state.PendingScreenEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/** HTTP client for the player API. Suspending calls run on Dispatchers.IO. */
class ApiClient(val baseUrl: String, private val client: OkHttpClient = OkHttpClient()) {

    /**
     * ignoreUnknownKeys lets the server add fields to any response without breaking decoding of
     * the DTOs; without it, an unexpected key makes decodeFromString throw.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }
    private val jsonType = "application/json".toMediaType()

    /**
     * EventSource client with a 60-second read timeout so the SSE stream
     * stays open between events.
     */
    private val sseClient =
        client.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

    /**
     * Opens the `GET /api/device/notifications` SSE stream through
     * [EventSources]/[EventSource], authenticated with `Authorization: Device`.
     */
    fun openNotifications(token: String, listener: EventSourceListener): EventSource {
        val request =
            Request.Builder()
                .url("$baseUrl/api/device/notifications")
                .header("Authorization", "Device $token")
                .header("Accept", "text/event-stream")
                .build()
        // The returned EventSource starts connecting asynchronously, and the listener's callbacks
        // arrive on OkHttp threads rather than the caller's coroutine; calling cancel on it closes
        // the stream.
        return EventSources.createFactory(sseClient).newEventSource(request, listener)
    }

    /**
     * Sends no Authorization header. The DeviceInfo fields are passed to CreatePairingRequest by
     * position, so their order must match that constructor.
     */
    suspend fun createPairing(deviceInfo: DeviceInfo): PairingSessionDto = withContext(Dispatchers.IO) {
        val requestDto = CreatePairingRequest(
            deviceInfo.model,
            deviceInfo.screenWidthPx,
            deviceInfo.screenHeightPx,
            deviceInfo.osVersion,
        )
        val body = json.encodeToString(requestDto).toRequestBody(jsonType)
        val request =
            Request.Builder()
                .url("$baseUrl/api/device/pairings")
                .post(body)
                .build()
        // Any non-2xx status throws; on success the body is assumed present, so response.body!!
        // would only fail on a bodiless success.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("createPairing HTTP ${response.code}")
            json.decodeFromString<PairingSessionDto>(response.body!!.string())
        }
    }

    suspend fun getPairingStatus(pairingId: String): PairingStatusDto =
        withContext(Dispatchers.IO) {
            // pairingId is placed into the path as given, with no escaping, so it must already be
            // path-safe.
            val request = Request.Builder().url("$baseUrl/api/device/pairings/$pairingId").get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("getPairingStatus HTTP ${response.code}")
                json.decodeFromString<PairingStatusDto>(response.body!!.string())
            }
        }

    suspend fun getManifest(token: String, etag: String?): ManifestResult = withContext(Dispatchers.IO) {
        val builder =
            Request.Builder()
                .url(
                    "$baseUrl/api/device/manifest?supportsWeb=1&supportsSchedule=1&supportsOrientation=1&supportsZones=1",
                ).header("Authorization", "Device $token")
                .get()
        // With a stored ETag the server can answer 304 with no body; passing null always forces a
        // full 200 response.
        if (etag != null) builder.header("If-None-Match", etag)
        client.newCall(builder.build()).execute().use { response ->
            when (response.code) {
                // NotModified carries no data, so the caller keeps using the manifest and ETag it
                // already has.
                304 -> ManifestResult.NotModified

                200 -> {
                    val dto = json.decodeFromString<ManifestDto>(response.body!!.string())
                    // May be null when the server sends no ETag header, in which case the next
                    // call sends no If-None-Match and gets a full manifest again.
                    val newEtag = response.header("ETag")
                    ManifestResult.Updated(dto, newEtag)
                }

                // A 401 is returned as a value rather than thrown, so the caller can tell a
                // rejected token apart from a network or server error, which both throw.
                401 -> ManifestResult.Unauthorized

                else -> throw IOException("getManifest HTTP ${response.code}")
            }
        }
    }

    suspend fun heartbeat(
        token: String,
        body: HeartbeatRequest,
    ): HeartbeatResult = withContext(Dispatchers.IO) {
        val request =
            Request.Builder()
                .url("$baseUrl/api/device/heartbeat")
                .header("Authorization", "Device $token")
                .post(json.encodeToString(body).toRequestBody(jsonType))
                .build()
        client.newCall(request).execute().use { response ->
            when (response.code) {
                200 -> {
                    val dto = json.decodeFromString<HeartbeatResponseDto>(response.body!!.string())
                    // Only the three flags from the response DTO are copied into Ok; any other
                    // decoded fields are dropped here.
                    HeartbeatResult.Ok(dto.screenshotRequested, dto.screenName, dto.restartRequested)
                }

                401 -> HeartbeatResult.Unauthorized

                else -> throw IOException("heartbeat HTTP ${response.code}")
            }
        }
    }

    /**
     * Acknowledge receipt of a `restartRequested: true` heartbeat
     * response. 204 is the normal response; any other status throws.
     */
    suspend fun acknowledgeRestart(token: String) {
        withContext(Dispatchers.IO) {
            val request =
                Request.Builder()
                    .url("$baseUrl/api/device/restart-ack")
                    .header("Authorization", "Device $token")
                    .post(ByteArray(0).toRequestBody())
                    .build()
            client.newCall(request).execute().use { response ->
                // 204 is the normal success; anything else is an error.
                if (response.code != 204) {
                    throw IOException("acknowledgeRestart HTTP ${response.code}")
                }
            }
        }
    }

    suspend fun uploadPlaybackEvents(
        token: String,
        events: List<PendingPlaybackEvent>,
    ) {
        withContext(Dispatchers.IO) {
            // The whole list is encoded as one JSON array, so an empty list still sends "[]".
            val body = json.encodeToString(events).toRequestBody(jsonType)
            val request =
                Request.Builder()
                    .url("$baseUrl/api/device/playback-events")
                    .header("Authorization", "Device $token")
                    .post(body)
                    .build()
            client.newCall(request).execute().use { response ->
                if (response.code != 204) {
                    throw IOException("uploadPlaybackEvents HTTP ${response.code}")
                }
            }
        }
    }

    suspend fun reportScreenEvents(
        token: String,
        events: List<PendingScreenEvent>,
    ) {
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(events).toRequestBody(jsonType)
            val request =
                Request.Builder()
                    .url("$baseUrl/api/device/events")
                    .header("Authorization", "Device $token")
                    .post(body)
                    .build()
            client.newCall(request).execute().use { response ->
                if (response.code != 202) {
                    throw IOException("reportScreenEvents HTTP ${response.code}")
                }
            }
        }
    }

    suspend fun uploadScreenshot(token: String, jpegBytes: ByteArray) = withContext(Dispatchers.IO) {
        val fileBody = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "screenshot.jpg", fileBody).build()
        val request =
            Request.Builder()
                .url("$baseUrl/api/device/screenshot")
                .header("Authorization", "Device $token")
                .post(multipart)
                .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("uploadScreenshot HTTP ${response.code}")
        }
    }

    suspend fun download(token: String, url: String, dest: File) = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
        // Relative URLs point at the API and carry the device token; absolute ones are fetched as-is.
        if (url.startsWith("/")) {
            builder.url("$baseUrl$url").header("Authorization", "Device $token")
        } else {
            builder.url(url)
        }
        client.newCall(builder.get().build()).execute().use { response ->
            if (response.code == 401) throw UnauthorizedException()
            if (!response.isSuccessful) throw IOException("download HTTP ${response.code}")
            // dest is opened, and an existing file truncated, only after both status checks pass,
            // so an error response leaves any previous file at dest untouched.
            FileOutputStream(dest).use { output ->
                response.body!!.byteStream().copyTo(output)
            }
        }
    }
}
