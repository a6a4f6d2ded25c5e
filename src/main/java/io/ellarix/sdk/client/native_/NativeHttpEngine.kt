package io.ellarix.sdk.client.native_

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** HTTP engine on the JDK's own [HttpClient]. */
public class NativeHttpEngine {
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

    /** POSTs [json] to [url] with a bearer [token]; throws [IOException] unless the answer is 2xx. */
    internal fun postJson(url: String, token: String, json: String) {
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(10))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .build()
        val status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
        if (status !in 200..299) throw IOException("HTTP $status from $url")
    }
}
