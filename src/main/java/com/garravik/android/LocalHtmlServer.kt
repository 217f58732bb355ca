/*
 * Serves imported HTML from files in a directory through a minimal HTTP server on a socket. import
 * starts the server if needed, writes the bytes under a random UUID name and returns a URL for
 * them. A listener thread accepts connections and hands each one to a two-thread pool, which
 * answers one request and then closes it. The bound port is saved in the directory so that a later
 * start prefers it.
 */
package com.garravik.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors

internal class LocalHtmlServer(private val directory: File) : AutoCloseable {
    private var server: ServerSocket? = null
    private val workers = Executors.newFixedThreadPool(2) { task ->
        Thread(task, "local-html-request").apply { isDaemon = true }
    }

    /**
     * Synchronized so that concurrent imports share one socket, and later calls return the bound
     * port.
     */
    @Synchronized fun start(): Int {
        server?.let { return it.localPort }
        check(directory.exists() || directory.mkdirs()) { "Cannot create local HTML storage." }
        val portFile = File(directory, "port")
        // A missing, blank or non-numeric file gives 0, which lets the system pick a free port.
        val preferredPort = if (portFile.exists()) portFile.readText().trim().toIntOrNull() ?: 0 else 0
        val socket = ServerSocket()
        try {
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(InetAddress.getByName(""), preferredPort))
            portFile.writeText(socket.localPort.toString())
        } catch (exception: Exception) {
            socket.close()
            // A saved port that is taken or out of range is dropped once, and a free port is used.
            if (preferredPort != 0 && portFile.delete()) return start()
            throw IllegalStateException("Local HTML service could not start. Restart the app and try again.", exception)
        }
        server = socket
        Thread({
            // Accept errors are ignored while the socket is open; close makes accept throw, which
            // ends the loop.
            while (!socket.isClosed) {
                try {
                    val client = socket.accept()
                    workers.execute { client.use { serve(it, socket.localPort) } }
                } catch (_: Exception) {
                    if (socket.isClosed) break
                }
            }
        }, "local-html-listener").apply { isDaemon = true }.start()
        return socket.localPort
    }

    fun import(bytes: ByteArray): String {
        val port = start()
        val id = UUID.randomUUID().toString()
        File(directory, "$id.html").writeBytes(bytes)
        return "http://127.0.0.1:$port/local-html/$id.html"
    }

    private fun serve(client: Socket, port: Int) {
        try {
            client.soTimeout = 3_000
            val input = client.getInputStream()
            val request = input.line().split(' ')
            var size = 0
            var host = ""
            while (true) {
                val line = input.line()
                if (line.isEmpty()) break
                size += line.length
                // Header characters are totalled, and going over 16384 throws, so the connection
                // is dropped with no response.
                check(size <= 16_384)
                if (line.startsWith("Host:", ignoreCase = true)) host = line.substringAfter(':').trim()
            }
            val path = request.getOrNull(1)?.substringBefore('?').orEmpty()
            // The pattern takes only 36 hex digits or dashes, which matches the UUID names from
            // import.
            val id = Regex("^/local-html/([a-f0-9-]{36})\\.html$").matchEntire(path)?.groupValues?.get(1)
            val method = request.firstOrNull()
            val file = id?.let { File(directory, "$it.html") }
            val found = host == "127.0.0.1:$port" && method in listOf("GET", "HEAD") && file?.isFile == true
            val body = if (found) file!!.readBytes() else "Local HTML file unavailable. Open it again using Open HTML File.".toByteArray()
            val headers = "HTTP/1.1 ${if (found) "200 OK" else "404 Not Found"}\r\n" +
                "Content-Type: ${if (found) "text/html" else "text/plain; charset=utf-8"}\r\n" +
                "Content-Length: ${body.size}\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n" +
                "Referrer-Policy: no-referrer\r\nConnection: close\r\n\r\n"
            val output = client.getOutputStream()
            output.write(headers.toByteArray(Charsets.US_ASCII))
            // A HEAD request gets the same headers, including the length, but no body.
            if (method != "HEAD") output.write(body)
            output.flush()
        } catch (_: Exception) {
        }
    }

    /**
     * Reads up to a newline and drops a trailing carriage return; 8192 bytes with no newline
     * throws.
     */
    private fun InputStream.line(): String {
        val output = ByteArrayOutputStream()
        while (output.size() < 8_192) {
            val value = read()
            if (value < 0 || value == '\n'.code) return output.toString("US-ASCII").trimEnd('\r')
            output.write(value)
        }
        error("Header too long")
    }

    @Synchronized override fun close() {
        server?.close()
        server = null
        workers.shutdownNow()
    }
}
