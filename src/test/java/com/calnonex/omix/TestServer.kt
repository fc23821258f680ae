package com.calnonex.omix

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * An HTTP server on this machine for the tests: serves the files put in [files], records POSTs and
 * answers them with [status]. Once [routeHttps] is called, the app's https requests come here.
 */
class TestServer : AutoCloseable {
    data class Post(val path: String, val cookie: String?, val body: String)

    val posts = LinkedBlockingQueue<Post>()
    val files = ConcurrentHashMap<String, ByteArray>()

    @Volatile
    var status = 200

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = exchange.requestURI.path
            val file = files[path]
            if (exchange.requestMethod == "POST") {
                // Read before the post is seen, so a test that changes it after a post sees the change
                // on the next one only.
                val answer = status
                posts.add(Post(path, exchange.requestHeaders.getFirst("Cookie"), body))
                exchange.sendResponseHeaders(answer, -1)
            } else if (file == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, file.size.toLong())
                exchange.responseBody.write(file)
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun routeHttps() {
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        runCatching {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), u.file).openConnection()
                }
            }
        }
    }

    override fun close() = server.stop(0)

    private companion object {
        const val PORT_PROPERTY = "omix.test.port"
    }
}
