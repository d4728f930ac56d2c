/*
 * Sends JSON requests under one fixed API base on the IO dispatcher and returns either a parsed
 * JSONObject or a NativeFailure. The shared client turns off redirects, cookies, caching and
 * retries. Status codes, size limits and exceptions each map to a Failure kind.
 */
package com.meltarex.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class NativeHttp {
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .cookieJar(CookieJar.NO_COOKIES).cache(null).retryOnConnectionFailure(false)
        .callTimeout(15, TimeUnit.SECONDS).connectTimeout(8, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
        .build()

    suspend fun request(path: String, token: String? = null, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val target = "https://portal.example/api/native/v1/$path".toHttpUrlOrNull()
                ?: throw NativeFailure(Failure.UNSAFE_LINK)
            // The path is checked after parsing because HttpUrl resolves dot segments, so a path
            // such as "../v2/x" becomes /api/native/v2/x and fails the prefix test.
            if (target.host != "portal.example" || !target.encodedPath.startsWith("/api/native/v1/") ||
                target.fragment != null || target.username.isNotEmpty() || target.password.isNotEmpty()
            ) throw NativeFailure(Failure.UNSAFE_LINK)
            val request = Request.Builder().url(target).header("Accept", "application/json")
                .header("Cache-Control", "no-store")
            token?.let {
                // A token must be exactly 43 characters from the letters, digits, "_" and "-"; any
                // other token fails as AUTH before a network call is made.
                if (!Regex("^[A-Za-z0-9_-]{43}$").matches(it)) throw NativeFailure(Failure.AUTH)
                request.header("Authorization", "Bearer $it")
            }
            // Supplying a body switches the request from GET to POST.
            body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
            // NativeFailure is rethrown unchanged first. IOException, which includes timeouts and
            // calls cancelled by cancelAll, becomes OFFLINE, and anything else, such as invalid
            // JSON, becomes UNCONFIRMED.
            try {
                client.newCall(request.build()).execute().use { response ->
                    when (response.code) {
                        401 -> throw NativeFailure(Failure.AUTH)
                        402 -> throw NativeFailure(Failure.CREDIT)
                        429 -> throw NativeFailure(Failure.RATE_LIMIT)
                    }
                    if (!response.isSuccessful) throw NativeFailure(Failure.UNCONFIRMED)
                    val source = response.body?.source() ?: throw NativeFailure(Failure.UNCONFIRMED)
                    val output = ByteArrayOutputStream()
                    val input = source.inputStream()
                    val buffer = ByteArray(8192)
                    // Reject response bodies larger than 1 MiB
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        // The check runs before writing. With 1,044,480 bytes held, a further
                        // 4,096 bytes reach exactly 1,048,576 and are allowed, while 4,097 bytes
                        // throw.
                        if (output.size() + read > 1_048_576) throw NativeFailure(Failure.UNCONFIRMED)
                        output.write(buffer, 0, read)
                    }
                    // A body that is not a JSON object throws JSONException here, which the catch
                    // below reports as UNCONFIRMED.
                    JSONObject(output.toString(Charsets.UTF_8.name()))
                }
            } catch (failure: NativeFailure) { throw failure }
            catch (e: IOException) { throw NativeFailure(Failure.OFFLINE) }
            catch (e: Exception) { throw NativeFailure(Failure.UNCONFIRMED) }
        }

    /**
     * Cancels queued and running calls on the shared client; the interrupted request calls surface
     * as OFFLINE.
     */
    fun cancelAll() = client.dispatcher.cancelAll()
}
