// Stands in for a network printer (a device): an IPP printer on this machine's loopback.
package com.galvovio.navmobile.start

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Listens on loopback [port] (0: any free one) and keeps each IPP request it gets. Every request succeeds; a
 * Print-Job (operation 2) is answered with job-id 1 in job-state 9 (completed).
 */
class IppPrinter(port: Int) {
    val requests = mutableListOf<ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port get() = server.address.port

    init {
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().also { synchronized(requests) { requests += it } }
            val job = if (body[3].toInt() != 2) byteArrayOf() else byteArrayOf(2, 0x21, 0, 6) + "job-id".toByteArray() +
                byteArrayOf(0, 4, 0, 0, 0, 1, 0x23, 0, 9) + "job-state".toByteArray() + byteArrayOf(0, 4, 0, 0, 0, 9)
            val reply = byteArrayOf(1, 1, 0, 0) + body.copyOfRange(4, 8) + byteArrayOf(1) + job + byteArrayOf(3)
            ex.sendResponseHeaders(200, reply.size.toLong()); ex.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
