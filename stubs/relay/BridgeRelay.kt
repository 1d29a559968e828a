// Stand-in for the bridge relay server (relay.example:443), which this project cannot have.
// A small working replacement written from PlatformWebProxyCarrier's side of the wire: it accepts
// carriers over TLS on 127.0.0.1, answers each hello frame (channel 0: "key\nsessionTag"; any key is
// let in) and keeps every data frame a carrier sends in [packets]. Runs in the test JVM (tests, start launcher).
package im.bridge.stubs

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class BridgeRelay(tls: SSLContext) : AutoCloseable {
    /** One received data frame: its channel and bytes. */
    class Packet(val channel: Int, val data: ByteArray)

    private val server = tls.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    val packets = LinkedBlockingQueue<Packet>()

    init {
        thread(isDaemon = true, name = "bridge-relay") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true, name = "bridge-relay-session") { serve(s) }
            }
        }
    }

    private fun serve(s: Socket) = s.use {
        val input = DataInputStream(s.getInputStream())
        try {
            if (input.readUnsignedByte() != 0) return
            input.readFully(ByteArray(input.readInt()))
            s.getOutputStream().apply { write(byteArrayOf(0, 0, 0, 0, 0)); flush() }
            while (true) {
                val channel = input.readUnsignedByte()
                packets.add(Packet(channel, ByteArray(input.readInt()).also(input::readFully)))
            }
        } catch (_: IOException) {
        }
    }

    override fun close() = server.close()
}
