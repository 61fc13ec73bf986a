package ir.sybevex.mukabbir.display

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import ir.sybevex.mukabbir.core.EventSink
import ir.sybevex.mukabbir.core.MachineConfig
import ir.sybevex.mukabbir.core.PrayerEvent
import ir.sybevex.mukabbir.core.SessionSnapshot
import ir.sybevex.mukabbir.core.displayStateOf
import ir.sybevex.mukabbir.settings.SettingsDefaults
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Serves `assets/display.html` over plain HTTP on the LAN and pushes the display state to every
 * connected socket whenever the session publishes. The browser opens the root page; the WebSocket
 * upgrade happens on the same port, so one port number is all the screen needs.
 *
 * Sockets opened mid-prayer get the last published payload immediately (or nothing, before the
 * first publish).
 *
 * Nothing here throws on publish, because a dead socket or a rendering hiccup must never disturb
 * the session it mirrors.
 */
class DisplayServer(
    private val context: Context,
    private val config: MachineConfig,
) : EventSink {
    /** Last published payload, replayed to sockets that open later. */
    @Volatile
    private var latestJson: String? = null

    /**
     * Publish iterates over a snapshot while server threads add and remove sockets concurrently.
     */
    private val sockets = CopyOnWriteArraySet<DisplaySocket>()

    // Null while not running.
    @Volatile
    private var http: Server? = null
    @Volatile
    private var senders: ExecutorService? = null

    /**
     * The page is read on first request. If the read throws, it is retried on the next request and
     * surfaces as an IOException below.
     */
    private val pageBytes: ByteArray by lazy {
        context.applicationContext.assets.open("display.html").use { it.readBytes() }
    }

    /** True while the server is started. */
    val isRunning: Boolean get() = http != null

    /**
     * Binds the first free port from [port] upward and starts serving. Starting an already
     * running server returns its port unchanged.
     *
     * @return the port now listening.
     * @throws IllegalStateException if [MAX_ATTEMPTS] consecutive ports are all taken.
     */
    @Synchronized
    fun start(port: Int = SettingsDefaults.DISPLAY_PORT): Int {
        http?.let { return it.listeningPort }
        // Senders exist before any port is bound, so a socket that opens right after binding finds
        // a pool.
        val pool = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "display-ws-sender").apply { isDaemon = true }
        }
        senders = pool
        var lastFailure: IOException? = null
        for (offset in 0 until MAX_ATTEMPTS) {
            val candidatePort = port + offset
            // 65535 is the highest TCP port.
            if (candidatePort > 65535) break
            val candidate = Server(candidatePort)
            try {
                // Daemon: a leaked server thread can never keep the process alive.
                candidate.start(0, true)
                http = candidate
                return candidate.listeningPort
            } catch (e: IOException) {
                try {
                    // Releases anything the failed bind left open.
                    candidate.stop()
                } catch (_: Exception) {
                }
                lastFailure = e
            }
        }
        // Unwind so a failed start leaves the instance reusable.
        senders = null
        pool.shutdownNow()
        throw IllegalStateException(
            "Could not start display server: ports $port..${port + MAX_ATTEMPTS - 1} are unavailable",
            lastFailure,
        )
    }

    /** Forgets every socket, stops the senders and the listener. Idempotent. */
    @Synchronized
    fun stop() {
        // With no sockets left, later publishes have nothing to offer to.
        sockets.clear()
        senders?.shutdownNow()
        senders = null
        val server = http
        // Cleared before stopping, so isRunning reads false at once.
        http = null
        if (server != null) {
            try {
                server.stop()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Renders the state and fans it out to every open socket. Each socket's offer is a lock-free
     * latest-wins swap, so a slow subscriber never blocks the caller, and failures never bubble up.
     */
    fun publish(snapshot: SessionSnapshot) {
        try {
            val json = displayStateOf(snapshot, config).toJson()
            // The replay value is stored before the fan-out. A socket that opens meanwhile gets
            // this frame from the replay, the loop, or both.
            latestJson = json
            for (socket in sockets) socket.offer(json)
        } catch (_: Exception) {
            // A frame that cannot be rendered is skipped.
        }
    }

    override fun onEvents(
        events: List<PrayerEvent>,
        snapshot: SessionSnapshot,
    ) = publish(snapshot)

    override fun onTick(snapshot: SessionSnapshot) = publish(snapshot)

    private inner class Server(port: Int) : NanoWSD(port) {
        override fun openWebSocket(handshake: NanoHTTPD.IHTTPSession): WebSocket =
            DisplaySocket(handshake)

        override fun serveHttp(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
            // Only the root page is served; every other path gets a 404.
            if (session.uri != "/" && session.uri != "/index.html") {
                return newFixedLengthResponse(
                    NanoHTTPD.Response.Status.NOT_FOUND, "text/plain; charset=utf-8", "Not found",
                )
            }
            return try {
                val bytes = pageBytes
                newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK,
                    "text/html; charset=utf-8",
                    ByteArrayInputStream(bytes),
                    bytes.size.toLong(),
                ).also { it.addHeader("Cache-Control", "no-store") }
            } catch (e: IOException) {
                newFixedLengthResponse(
                    NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    "text/plain; charset=utf-8",
                    "Display page unavailable",
                )
            }
        }
    }

    private inner class DisplaySocket(handshake: NanoHTTPD.IHTTPSession) : NanoWSD.WebSocket(handshake) {
        // Per-socket latest-wins mailbox + single-flight drainer.
        private val pending = AtomicReference<String?>(null)
        private val scheduled = AtomicBoolean(false)

        fun offer(json: String) {
            pending.set(json) // a stale frame not yet sent is replaced, never written
            schedule()
        }

        private fun schedule() {
            // At most one drain task per socket at a time.
            if (!scheduled.compareAndSet(false, true)) return
            try {
                val pool = senders
                // Stopped: release the flag and leave the frame pending.
                if (pool == null) { scheduled.set(false); return }
                pool.execute { drain() }
            } catch (_: RejectedExecutionException) { // the pool was shut down meanwhile
                scheduled.set(false)
            }
        }

        private fun drain() {
            while (true) {
                val json = pending.getAndSet(null)
                if (json == null) {
                    scheduled.set(false)
                    // A frame may arrive after the swap but before the reset. If it did, and no
                    // other offer has claimed the flag, this drainer takes the flag back and sends
                    // it. Otherwise the drainer that claimed the flag owns the frame.
                    if (pending.get() == null || !scheduled.compareAndSet(false, true)) return
                    continue // a frame arrived between the swap and the flag reset
                }
                try {
                    // Sending runs on a sender thread, never on the publishing caller.
                    send(json)
                } catch (_: Exception) {
                    // The flag stays set after a drop, so this socket never schedules another
                    // drain.
                    drop()
                    return
                }
            }
        }

        private fun drop() {
            sockets.remove(this)
            try {
                close(NanoWSD.WebSocketFrame.CloseCode.InternalServerError, "send failed", false)
            } catch (_: Exception) {
            }
        }

        override fun onOpen() {
            sockets.add(this)
            // Catch up a socket that opened mid-prayer with the last published frame.
            latestJson?.let { offer(it) }
        }

        override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) {
            sockets.remove(this)
        }

        override fun onException(exception: IOException?) {
            sockets.remove(this)
        }

        /**
         * The display is push-only, so incoming frames are ignored.
         */
        override fun onMessage(message: NanoWSD.WebSocketFrame?) = Unit

        override fun onPong(pong: NanoWSD.WebSocketFrame?) = Unit
    }

    private companion object {
        /**
         * For example, from 6236 the ports tried are 6236 through 6245.
         */
        const val MAX_ATTEMPTS = 10
    }
}
