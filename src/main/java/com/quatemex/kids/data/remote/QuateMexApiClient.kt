/*
 * Singleton client that sends JSON requests to a backend for device registration, policy backup
 * and restore, extension requests and heartbeats, trying several servers in turn. Each public call
 * builds its request body once, then passes a per-server lambda to executeWithFallback. That
 * helper runs on the IO dispatcher, walks the list from getCandidateUrls and stops at the first
 * non-null result, recording that server in currentActiveBaseUrl. A custom URL saved by
 * setCustomBaseUrl goes ahead of the built-in servers whenever a Context is passed. Exceptions,
 * non-2xx statuses and successful replies that yield nothing all fall through to the next server.
 */
package com.quatemex.kids.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object QuateMexApiClient {
    private const val TAG = "QuateMexApiClient"

    // Pre-defined candidate servers, tried in this order
    private val defaultCandidateUrls = listOf(
        "http://10.12.29.112:3020",
        "https://server.example"
    )
    /**
     * Starts as the first built-in server. It is overwritten by setCustomBaseUrl and by each
     * successful executeWithFallback attempt, so it shows the server that last answered with a
     * usable result.
     */
    var currentActiveBaseUrl: String = defaultCandidateUrls[0]

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()

    /**
     * The short timeouts bound each attempt, so an unreachable server delays the move to the next
     * candidate by only a few seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Gets the list of candidate URLs including custom configured one
     */
    fun getCandidateUrls(context: Context? = null): List<String> {
        // The order of entries is the order in which executeWithFallback tries them.
        val list = mutableListOf<String>()
        // Check if custom URL is configured by user in SharedPreferences
        if (context != null) {
            val prefs = context.getSharedPreferences("quatemex_prefs", Context.MODE_PRIVATE)
            val customUrl = prefs.getString("server_base_url", null)
            if (!customUrl.isNullOrBlank()) {
                list.add(customUrl.trim().removeSuffix("/"))
            }
        }
        // Add default candidates
        for (url in defaultCandidateUrls) {
            val trimmed = url.trim().removeSuffix("/")
            // Skips a built-in server that matches the normalized custom URL, so no server is
            // tried twice in one pass.
            if (!list.contains(trimmed)) {
                list.add(trimmed)
            }
        }
        return list
    }

    /**
     * Manually save custom URL and set as priority
     */
    fun setCustomBaseUrl(context: Context, url: String) {
        // Uses the same normalization as getCandidateUrls, so the stored value de-duplicates
        // correctly against the defaults. A blank input is stored as an empty string, which
        // getCandidateUrls then ignores.
        val cleaned = url.trim().removeSuffix("/")
        context.getSharedPreferences("quatemex_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("server_base_url", cleaned)
            .apply()
        // Set right away, while apply() writes the preference in the background.
        currentActiveBaseUrl = cleaned
        Log.i(TAG, "Custom server URL updated to: $cleaned")
    }

    /**
     * Iterates through candidate URLs until one succeeds
     */
    private suspend fun <T> executeWithFallback(
        context: Context?,
        block: (String) -> T?
    ): T? = withContext(Dispatchers.IO) {
        // The list is rebuilt on every call, so a newly saved custom URL takes effect on the next
        // request. Passing no Context leaves out the custom URL entirely.
        val candidates = getCandidateUrls(context)
        for (url in candidates) {
            try {
                // The block makes a blocking OkHttp execute call, which is why the whole loop runs
                // on Dispatchers.IO.
                val result = block(url)
                if (result != null) {
                    currentActiveBaseUrl = url
                    return@withContext result
                }
            } catch (e: Exception) {
                // Any Exception, such as a connection failure, a timeout or a JSON parse error, is
                // logged and the loop continues. If every candidate fails or returns null, the
                // call yields null.
                Log.w(TAG, "Failed request to $url: ${e.message}")
            }
        }
        null
    }

    /**
     * Registers this device with the server
     */
    suspend fun registerDevice(
        phone: String,
        role: String,
        deviceName: String,
        familyId: String? = null,
        fcmToken: String? = null,
        context: Context? = null
    ): JsonObject? {
        val data = mutableMapOf<String, String>().apply {
            put("phone_number", phone)
            put("role", role)
            put("device_name", deviceName)
            // Blank optional values are left out of the JSON rather than sent as empty strings.
            if (!familyId.isNullOrBlank()) put("family_id", familyId)
            if (!fcmToken.isNullOrBlank()) put("fcm_token", fcmToken)
        }
        // The body is built once and the same instance is posted to each candidate in turn.
        val jsonBody = gson.toJson(data).toRequestBody(jsonMediaType)

        return executeWithFallback(context) { baseUrl ->
            val request = Request.Builder()
                .url("$baseUrl/api/devices/register")
                .post(jsonBody)
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A 2xx reply is parsed into a JsonObject. Any other status returns null, so
                    // the next server is tried.
                    response.body?.string()?.let { gson.fromJson(it, JsonObject::class.java) }
                } else null
            }
        }
    }

    /**
     * Backs up policy configurations
     */
    suspend fun backupPolicy(
        phone: String,
        policyMap: Map<String, Any>,
        context: Context? = null
    ): Boolean {
        val data = mapOf(
            "phone_number" to phone,
            "policy" to policyMap
        )
        val jsonBody = gson.toJson(data).toRequestBody(jsonMediaType)

        return executeWithFallback(context) { baseUrl ->
            val request = Request.Builder()
                .url("$baseUrl/api/devices/policy")
                .post(jsonBody)
                .build()
            client.newCall(request).execute().use { response ->
                // null on an error status, so the next server is tried
                response.isSuccessful.takeIf { it }
            }
        } ?: false
    }

    /**
     * Restores policy configurations
     */
    suspend fun restorePolicy(
        phone: String,
        context: Context? = null
    ): JsonObject? {
        return executeWithFallback(context) { baseUrl ->
            val request = Request.Builder()
                .url("$baseUrl/api/devices/$phone/policy")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.let { gson.fromJson(it, JsonObject::class.java) }
                } else null
            }
        }
    }

    /**
     * Requests extra usage
     */
    suspend fun requestExtension(
        childPhone: String,
        minutes: Int,
        reason: String = "",
        parentPhone: String? = null,
        context: Context? = null
    ): JsonObject? {
        val data = mutableMapOf<String, Any>().apply {
            put("child_phone", childPhone)
            // Sent as a JSON number. The reason is always included, even when it is the empty
            // default.
            put("requested_minutes", minutes)
            put("reason", reason)
            if (!parentPhone.isNullOrBlank()) put("parent_phone", parentPhone)
        }
        val jsonBody = gson.toJson(data).toRequestBody(jsonMediaType)

        return executeWithFallback(context) { baseUrl ->
            val request = Request.Builder()
                .url("$baseUrl/api/extension/request")
                .post(jsonBody)
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.let { gson.fromJson(it, JsonObject::class.java) }
                } else null
            }
        }
    }

    /**
     * Returns the latest approved extension request, or null if none is approved
     */
    suspend fun checkLatestApprovedExtension(
        childPhone: String,
        context: Context? = null
    ): JsonObject? {
        return executeWithFallback(context) { baseUrl ->
            val request = Request.Builder()
                .url("$baseUrl/api/extension/status/$childPhone")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A success here also requires an approved request. A 2xx reply without one
                    // returns null, and that null makes executeWithFallback query the remaining
                    // servers too.
                    response.body?.string()?.let { body ->
                        val json = gson.fromJson(body, JsonObject::class.java)
                        // A missing has_approved field counts as not approved.
                        val hasApproved = json.get("has_approved")?.asBoolean ?: false
                        if (hasApproved) {
                            // Returns only the nested "request" object, not the whole reply.
                            json.getAsJsonObject("request")
                        } else null
                    }
                } else null
            }
        }
    }

    /**
     * Marks an extension request as consumed
     */
    suspend fun markExtensionConsumed(
        requestId: String,
        context: Context? = null
    ): Boolean {
        // Sends an empty JSON object, since the request id in the path carries all the data.
        val jsonBody = "{}".toRequestBody(jsonMediaType)

        return executeWithFallback(context) { baseUrl ->
            val request = Request.Builder()
                .url("$baseUrl/api/extension/consume/$requestId")
                .post(jsonBody)
                .build()
            client.newCall(request).execute().use { response ->
                // null on an error status, so the next server is tried
                response.isSuccessful.takeIf { it }
            }
        } ?: false
    }

    /**
     * Sends heartbeat ping and returns the server timestamp
     */
    suspend fun sendHeartbeat(
        phone: String,
        context: Context? = null
    ): Long? {
        val data = mapOf("phone_number" to phone)
        val jsonBody = gson.toJson(data).toRequestBody(jsonMediaType)

        return executeWithFallback(context) { baseUrl ->
            val request = Request.Builder()
                .url("$baseUrl/api/heartbeat")
                .post(jsonBody)
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.let { body ->
                        val json = gson.fromJson(body, JsonObject::class.java)
                        // A reply without timestamp_ms yields null, which moves on to the next
                        // server. The value is read as a Long.
                        json.get("timestamp_ms")?.asLong
                    }
                } else null
            }
        }
    }
}
