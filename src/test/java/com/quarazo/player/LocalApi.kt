package com.quarazo.player

import android.os.Looper
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * A player API on this machine for tests: each path (query left off) answers from [routes]; every
 * request is kept in [requests]. [start] also points the app's ApiClient at it (quarazo.api.url),
 * so call it before the application is built (@BeforeClass).
 */
class LocalApi {
    val server = MockWebServer()
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): LocalApi {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val route = routes[request.requestUrl!!.encodedPath] ?: return MockResponse().setResponseCode(404)
                return route(request)
            }
        }
        server.start()
        System.setProperty("quarazo.api.url", url)
        return this
    }

    fun stop() {
        server.shutdown()
        System.clearProperty("quarazo.api.url")
    }

    fun reset() {
        routes.clear()
        requests.clear()
    }

    fun requestsTo(path: String) = requests.filter { it.requestUrl!!.encodedPath == path }
}

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Runs the main looper in small steps, in real time, until [done] or [timeoutMs]. */
fun awaitOnMain(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(20)
    }
    fail("condition not met within $timeoutMs ms")
}
