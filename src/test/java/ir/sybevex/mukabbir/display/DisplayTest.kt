/*
 * Checks the display side in three parts: how a LAN address is picked from a list of interfaces,
 * that the QR bitmap scans back to its URL, and that DisplayServer serves one HTML page and pushes
 * state JSON over a WebSocket on the same port. JUnit builds a fresh server for each test with a
 * two-rak'a config, and stop runs after every test. The socket test relies on call order. States
 * published before a client connects collapse to the latest one, which is replayed on open. Later
 * publishes are pushed live.
 */
package ir.sybevex.mukabbir.display

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import ir.sybevex.mukabbir.core.MachineConfig
import ir.sybevex.mukabbir.core.MachineState
import ir.sybevex.mukabbir.core.Phase
import ir.sybevex.mukabbir.core.SessionSnapshot
import ir.sybevex.mukabbir.core.TimelineSnapshot
import ir.sybevex.mukabbir.core.displayStateOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DisplayTest {
    /**
     * The same config goes to the server and to displayStateOf, so the expected JSON in the socket
     * test comes from the values the server was given.
     */
    private val config = MachineConfig(totalRakat = 2)
    private val server = DisplayServer(RuntimeEnvironment.getApplication(), config)
    private val client = HttpClient.newHttpClient()

    /**
     * Runs after every test, including the ones that never call start.
     */
    @After fun stop() = server.stop()

    /**
     * In the first case wlan0 wins although eth0 and rmnet0 come first. Once the named Wi-Fi or
     * hotspot interfaces are absent, the first remaining candidate is taken, so tun0 is passed
     * over and eth0 beats eth1. A list made only of rmnet, ccmni, pdp, v4- and dummy names gives
     * null, as does an empty list.
     */
    @Test fun picksWifiOrHotspotElseFirstNotExcluded() {
        fun pick(vararg c: Pair<String, String>) = pickLanAddress(c.map { LanCandidate(it.first, it.second) })
        assertEquals("192.168.1.5", pick("eth0" to "10.0.0.2", "rmnet0" to "10.1.1.1", "wlan0" to "192.168.1.5"))
        assertEquals("192.168.43.1", pick("swlan0" to "192.168.43.1", "wlan0" to "192.168.1.5"))
        assertEquals("192.168.43.1", pick("AP0" to "192.168.43.1", "eth0" to "10.0.0.2"))
        assertEquals("10.0.0.2", pick("tun0" to "10.8.0.1", "eth0" to "10.0.0.2", "eth1" to "10.0.0.3"))
        assertNull(pick("rmnet_data0" to "10.1.1.1", "ccmni1" to "10.2.2.2", "pdp0" to "10.3.3.3",
            "v4-rmnet" to "192.0.0.4", "dummy0" to "10.4.4.4"))
        assertNull(pick())
    }

    @Test fun qrBitmapDecodesBackAndRejectsZeroSize() {
        // A size of zero must be refused with IllegalArgumentException rather than producing an
        // empty image.
        assertThrows(IllegalArgumentException::class.java) { qrBitmap("x", 0) }
        val url = "http://192.168.1.5:6236"
        val bmp = qrBitmap(url, 300)
        // The pixels are copied out and decoded with ZXing, so the test proves the image scans
        // back to the exact URL, not merely that a bitmap was made.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val source = RGBLuminanceSource(bmp.width, bmp.height, px)
        assertEquals(url, MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    /** A free port whose next port is free too. */
    private fun freePortPair(): Int {
        // Port 0 lets the OS choose a free port. That socket is closed at once, and p + 1 is then
        // probed by binding and closing it.
        while (true) {
            val p = ServerSocket(0).use { it.localPort }
            // Requiring p < 65535 keeps p + 1 a legal port number.
            if (p < 65535 && runCatching { ServerSocket(p + 1).close() }.isSuccess) return p
        }
    }

    /**
     * Sends a blocking GET to loopback and returns the body as a String; HttpClient returns a 404
     * as a response rather than throwing.
     */
    private fun get(port: Int, path: String) = client.send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).build(),
        HttpResponse.BodyHandlers.ofString(),
    )

    @Test fun servesPageAtRootOnlyAndFallsBackWhenPortTaken() {
        val p = freePortPair()
        // The ServerSocket holds p open for as long as start runs, so start must fall back; the
        // test expects exactly the next port, p + 1.
        val port = ServerSocket(p).use { server.start(p) }
        assertEquals(p + 1, port)
        val page = get(port, "/")
        assertEquals(200, page.statusCode())
        assertTrue(page.headers().firstValue("content-type").get().startsWith("text/html"))
        // Only checks that the page text mentions WebSocket, not the rest of the page.
        assertTrue(page.body().contains("WebSocket"))
        // Any path other than the root gets 404.
        assertEquals(404, get(port, "/state.json").statusCode())
    }

    /**
     * Only the phase, text and time vary; rakat is always 1 and the timeline empty.
     */
    private fun snapshot(phase: Phase, text: String, t: Long) =
        SessionSnapshot(MachineState(phase, 1), TimelineSnapshot(emptyList(), 0, 0L), text, t)

    @Test fun pushesStateJsonAndReplaysLastToNewSocket() {
        val port = server.start(freePortPair())
        // The text mixes Arabic script with embedded double quotes, so the JSON must survive
        // escaping and non-ASCII text over the socket byte for byte.
        val first = snapshot(Phase.QIYAM, "الله \"اکبر\"", 100L)
        val second = snapshot(Phase.RUKU, "", 900L)
        // This IDLE state is overwritten by first before any client connects, so it must never be
        // sent.
        server.publish(snapshot(Phase.IDLE, "", 0L))
        server.publish(first)
        val got = LinkedBlockingQueue<String>()
        val ws = client.newWebSocketBuilder().buildAsync(URI("ws://127.0.0.1:$port/"), object : WebSocket.Listener {
            override fun onText(w: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                // The JDK WebSocket delivers one message per request; without request(1) here only
                // the first message would ever arrive.
                got += data.toString(); w.request(1); return null
            }
        }).get(10, TimeUnit.SECONDS)
        // Only the last state is replayed on open.
        assertEquals(displayStateOf(first, config).toJson(), got.poll(10, TimeUnit.SECONDS))
        server.publish(second)
        assertEquals(displayStateOf(second, config).toJson(), got.poll(10, TimeUnit.SECONDS))
        // An empty 200 ms poll shows that nothing more arrives, such as the IDLE state or a
        // duplicate.
        assertNull(got.poll(200, TimeUnit.MILLISECONDS))
        // Closes the socket at once without a close handshake.
        ws.abort()
    }
}
