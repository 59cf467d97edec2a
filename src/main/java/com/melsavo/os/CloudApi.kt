/*
 * Sends JSON requests to a cloud HTTP API and turns every outcome into either a parsed JSONObject
 * or a CloudException. Each public endpoint method builds a path and an optional body, then hands
 * them to call. Call either runs callOnce directly or submits it to CloudDeadline.pool and waits
 * up to a deadline. callOnce opens one HttpURLConnection, writes the body, reads at most 1,000,000
 * bytes through readCapped and maps non-2xx statuses to the server's "error" field. Call and
 * callOnce share a cancelled flag and a connection reference so a timed-out caller can stop the
 * read and close the socket, while CloudDeadline.active counts requests in flight.
 */
package com.melsavo.os

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/** Client for the cloud JSON API. */
class CloudApi(private val base: String = "https://cloud.example") {
    /**
     * Plain http is accepted only with the two loopback prefixes; any other base fails
     * construction with IllegalArgumentException.
     */
    init { require(base.startsWith("https://") || base.startsWith("http://127.0.0.1") || base.startsWith("http://localhost")) }

    /** deadlineMs <= 0 runs the request on the caller's thread; > 0 runs it on [CloudDeadline.pool]
     *  and gives up after deadlineMs, stopping the read and disconnecting the connection.
     *  Every failure surfaces as a [CloudException]. */
    private fun call(method: String, path: String, body: JSONObject?, bearer: String?, connectMs: Int = 10_000, readMs: Int = 15_000, deadlineMs: Int = 0): JSONObject {
        // The flag and reference made here are never set by anyone else, so this path cannot be
        // cancelled and is bounded only by the connect and read timeouts.
        if (deadlineMs <= 0) return callOnce(method, path, body, bearer, connectMs, readMs, AtomicBoolean(false), AtomicReference())
        val cancelled = AtomicBoolean(false)
        val connRef = AtomicReference<HttpURLConnection>()
        // With four workers busy and four calls queued, a ninth submission is rejected by
        // AbortPolicy and reported as "busy" with http 0.
        val fut = try { CloudDeadline.pool.submit(Callable { callOnce(method, path, body, bearer, connectMs, readMs, cancelled, connRef) }) }
                  catch (e: RejectedExecutionException) { throw CloudException("busy", 0) }
        try {
            return fut.get(deadlineMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // The flag is set before disconnecting so that the worker's failing read is reported
            // as timeout rather than network; connRef is still null if the worker has not opened
            // its connection yet.
            cancelled.set(true)
            try { connRef.get()?.disconnect() } catch (_: Exception) {}
            fut.cancel(true)
            throw CloudException("timeout")
        } catch (e: ExecutionException) {
            // The underlying failure is unwrapped so callers see the same codes as on the direct
            // path.
            throw (e.cause as? CloudException) ?: CloudException("network")
        } catch (e: InterruptedException) {
            cancelled.set(true)
            try { connRef.get()?.disconnect() } catch (_: Exception) {}
            fut.cancel(true)
            // Restores the interrupt status so code further up the caller's stack still sees it.
            Thread.currentThread().interrupt()
            throw CloudException("network")
        }
    }

    /** One HTTP request. The connection is published through [connRef] so a caller can disconnect it;
     *  [cancelled] stops the body read. The connection is always disconnected and the active count
     *  released when this returns or throws. */
    private fun callOnce(method: String, path: String, body: JSONObject?, bearer: String?, connectMs: Int, readMs: Int, cancelled: AtomicBoolean, connRef: AtomicReference<HttpURLConnection>): JSONObject {
        // This decrement is done by the catch below because the finally block only guards code
        // after the connection exists.
        CloudDeadline.active.incrementAndGet()
        val c = try { (URL(base + path).openConnection() as HttpURLConnection) }
                catch (e: Exception) { CloudDeadline.active.decrementAndGet(); throw CloudException("network") }
        // Published before any I/O so call can disconnect during connect, write or read.
        connRef.set(c)
        try {
            c.requestMethod = method
            c.connectTimeout = connectMs
            c.readTimeout = readMs
            // A 3xx response is returned as is and, being outside 200..299, raises a
            // CloudException.
            c.instanceFollowRedirects = false
            c.setRequestProperty("Accept", "application/json")
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer $bearer")
            if (body != null) {
                val b = body.toString().toByteArray(); c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("Connection", "close")
                // The body is sent with an exact Content-Length taken from its UTF-8 bytes.
                c.setFixedLengthStreamingMode(b.size)
                c.outputStream.use { it.write(b) }
            }
            // Bodies that are not JSON parse as an empty object.
            val code = c.responseCode
            // errorStream may be null, giving empty text and an empty object.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.use { readCapped(it, 1_000_000) { cancelled.get() } } ?: ""
            // A body read after cancellation may be truncated; report it as a timeout.
            if (cancelled.get()) throw CloudException("timeout")
            val j = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            // For example, a 503 whose body lacks an "error" field yields code "http_503" with
            // http 503.
            if (code !in 200..299) throw CloudException(j.optString("error", "http_$code"), code)
            return j
        } catch (e: CloudException) { throw e
        } catch (e: Exception) {
            // Failures after cancellation count as a timeout.
            throw CloudException(if (cancelled.get()) "timeout" else "network")
        } finally {
            // Runs after success and after every failure.
            c.disconnect()
            CloudDeadline.active.decrementAndGet()
        }
    }

    /**
     * The device name is cut to its first 40 characters.
     */
    fun start(deviceId: String, name: String) =
        call("POST", "/api/device/start", JSONObject().put("deviceId", deviceId).put("deviceName", name.take(40)), null)

    fun poll(deviceCode: String) =
        call("POST", "/api/device/poll", JSONObject().put("deviceCode", deviceCode), null)

    fun refresh(refreshToken: String, deviceId: String) =
        call("POST", "/api/token/refresh", JSONObject().put("refreshToken", refreshToken).put("deviceId", deviceId), null)

    fun entitlement(access: String) = call("GET", "/api/entitlement", null, access)
    /**
     * The 10 s deadline bounds the whole call, which the 8 s connect and 8 s read timeouts
     * together could exceed.
     */
    fun messages(access: String) = call("GET", "/api/messages", null, access, 8_000, 8_000, 10_000)
    fun myTheme(access: String) = call("GET", "/api/me/theme", null, access)
    fun settings(access: String) = call("GET", "/api/settings", null, access)
    fun postSettings(access: String, body: JSONObject) = call("POST", "/api/settings", body, access)
    fun relayPost(path: String, body: JSONObject, access: String?) = call("POST", path, body, access)
    fun matchesCompetitions(access: String, connectMs: Int = 10_000, readMs: Int = 15_000, deadlineMs: Int = 0) =
        call("GET", "/api/matches/competitions", null, access, connectMs, readMs, deadlineMs)
    /** Empty [comps] or [teams] leave that filter out of the query. */
    fun matches(access: String, comps: List<String>, teams: List<String>, days: Int, past: Int, connectMs: Int = 10_000, readMs: Int = 15_000, deadlineMs: Int = 0): JSONObject {
        // Example: comps ["a","b"], no teams, days 45 and past -1 give
        // "comp=a%2Cb&days=30&past=0", because the joined list is encoded as one value.
        val q = (if (comps.isNotEmpty()) "comp=" + URLEncoder.encode(comps.joinToString(","), "UTF-8") + "&" else "") +
                (if (teams.isNotEmpty()) "team=" + URLEncoder.encode(teams.joinToString(","), "UTF-8") + "&" else "") +
                "days=${days.coerceIn(1, 30)}&past=${past.coerceIn(0, 14)}"
        return call("GET", "/api/matches?$q", null, access, connectMs, readMs, deadlineMs)
    }
    /**
     * The competition is encoded as one query value.
     */
    fun matchesTeams(access: String, comp: String) =
        call("GET", "/api/matches/teams?comp=" + URLEncoder.encode(comp, "UTF-8"), null, access)
}
