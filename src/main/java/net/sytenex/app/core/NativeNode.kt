package net.sytenex.app.core

import java.io.BufferedWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The P2P link of the app: one TCP connection to the relay that the sign-in service names,
 * carrying newline-delimited JSON. Messages to peers are written off the main thread; what the
 * relay sends ("peers", "msg", and "disconnected" when the link drops) goes to [listener].
 */
object NativeNode {
    var listener: ((JSONObject) -> Unit)? = null

    private val sender = Executors.newSingleThreadExecutor()
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: BufferedWriter? = null
    @Volatile private var hello: JSONObject? = null

    fun start(host: String, port: Int, token: String, deviceId: String, deviceName: String, files: Boolean, network: Boolean) {
        stop()
        val greeting = JSONObject().put("type", "hello").put("token", token).put("device_id", deviceId)
            .put("device", deviceName).put("files", files).put("network", network)
        hello = greeting
        Thread({ run(host, port, greeting) }, "relay-link").apply { isDaemon = true }.start()
    }

    /** Keeps the link up while started: connect, greet, read; after a drop, connect again. */
    private fun run(host: String, port: Int, greeting: JSONObject) {
        while (hello === greeting) {
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), 5000)
                    socket = s
                    val w = s.getOutputStream().bufferedWriter()
                    writer = w
                    send(greeting.toString())
                    s.getInputStream().bufferedReader().forEachLine { line -> listener?.invoke(JSONObject(line)) }
                }
            } catch (e: Exception) {
                // the link dropped or could not be made: tried again below while started
            }
            if (hello !== greeting) break
            writer = null
            listener?.invoke(JSONObject().put("type", "disconnected"))
            Thread.sleep(1000)
        }
    }

    fun stop() {
        hello = null
        writer = null
        runCatching { socket?.close() }
        socket = null
    }

    /** Announces which of this device's services are shared; kept for the next greeting too. */
    fun announce(files: Boolean, network: Boolean) {
        hello?.put("files", files)?.put("network", network)
        send(JSONObject().put("type", "services").put("files", files).put("network", network).toString())
    }

    fun sendP2pMessage(peerId: String, json: String) {
        send("{\"type\":\"send\",\"to\":${JSONObject.quote(peerId)},\"msg\":$json}")
    }

    private fun send(line: String) {
        sender.execute {
            val w = writer ?: return@execute
            runCatching {
                w.write(line)
                w.newLine()
                w.flush()
            }
        }
    }
}
