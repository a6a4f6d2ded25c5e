package io.ellarix.sdk

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.fail

/** A backend on localhost, named by `ellarix.endpoint`, that answers 200 and keeps each request. */
class RecordingBackend : AutoCloseable {
    class Request(val path: String, val authorization: String?, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += Request(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body)
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

    init {
        System.setProperty("ellarix.endpoint", "http://localhost:${server.address.port}")
    }

    /** Waits up to five seconds for a request to [path] whose body holds [text]. */
    fun await(path: String, text: String): Request {
        repeat(100) {
            requests.firstOrNull { it.path == path && text in it.body }?.let { return it }
            Thread.sleep(50)
        }
        fail("no request to $path with $text; got ${requests.map { it.path + " " + it.body }}")
    }

    override fun close() = server.stop(0)
}

/** Runs [block] with `ellarix.debug` on and returns what it wrote to standard error. */
fun debugLogOf(block: () -> Unit): String {
    val saved = System.err
    val buffer = ByteArrayOutputStream()
    System.setProperty("ellarix.debug", "true")
    System.setErr(PrintStream(buffer, true))
    try {
        block()
    } finally {
        System.setErr(saved)
        System.clearProperty("ellarix.debug")
    }
    return buffer.toString()
}
