// Stand-in for the health-data API, whose hosts cannot be reached here. Served by okhttp's
// MockWebServer on a port of this machine: it takes the POST to submit-health-data, reads the JSON
// body under the names that the request classes write, keeps what each member submitted, and
// answers 200 with the member and how many readings it took, or an error status with an
// ErrorResponse body (message, reasonCode, reason) when the bearer token, the membership number or
// the readings list is missing. The host part starts it and points ApiClient.customBaseUrl at url.
package com.example.mylibrary.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

class HealthDataApiStandIn private constructor() : Dispatcher() {

    /** One request as it was received: its Authorization header and its JSON body. */
    class Submission(val authorization: String, val body: JsonObject) {
        val readings: List<JsonObject> get() = body.getAsJsonArray("readings").map { it.asJsonObject }
    }

    private val server = MockWebServer().also { it.dispatcher = this }
    private val submissions = ConcurrentHashMap<String, MutableList<Submission>>()

    val url: String get() = server.url("/").toString()

    fun submissionsOf(member: String): List<Submission> = submissions[member].orEmpty()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.requestUrl?.encodedPath != PATH) {
            return error(404, "NOT_FOUND", "No such endpoint: ${request.method} ${request.path}")
        }
        val authorization = request.getHeader("Authorization").orEmpty()
        if (!authorization.startsWith("Bearer ") || authorization.removePrefix("Bearer ").isBlank()) {
            return error(401, "UNAUTHORIZED", "A bearer token is required")
        }
        val member = request.requestUrl?.queryParameter("membership-no")
        if (member.isNullOrBlank()) {
            return error(400, "MISSING_MEMBERSHIP_NO", "The membership-no parameter is required")
        }
        val body = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrNull()
        if (body?.get("readings")?.isJsonArray != true) {
            return error(400, "MISSING_READINGS", "The body has no readings list")
        }
        val submission = Submission(authorization, body)
        submissions.getOrPut(member) { mutableListOf() }.add(submission)
        val answer = JsonObject().apply {
            addProperty("membershipNo", member)
            addProperty("readingsReceived", submission.readings.size)
        }
        return MockResponse().setResponseCode(200).setBody(answer.toString())
    }

    private fun error(status: Int, reasonCode: String, reason: String): MockResponse {
        val body = JsonObject().apply {
            addProperty("message", "Request refused ($status)")
            addProperty("reasonCode", reasonCode)
            addProperty("reason", reason)
        }
        return MockResponse().setResponseCode(status).setBody(body.toString())
    }

    companion object {
        private const val PATH = "/vitality/core/v2/devices/submit-health-data"
        private var running: HealthDataApiStandIn? = null

        /**
         * Starts the stand-in on a free local port once for this process (ApiClient builds its
         * Retrofit once) and returns it.
         */
        @JvmStatic
        @Synchronized
        fun start(): HealthDataApiStandIn = running ?: HealthDataApiStandIn().also {
            it.server.start(InetAddress.getLoopbackAddress(), 0)
            running = it
        }
    }
}
