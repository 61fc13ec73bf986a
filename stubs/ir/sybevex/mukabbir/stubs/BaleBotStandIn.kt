// Stand-in for the Bale Bot API server (tapi.bale.ai), which cannot be reached from here.
// It serves `POST /bot<token>/sendDocument` on 127.0.0.1 as BaleUploader uses it: it parses the
// multipart body and keeps each received document under a folder it is given.
package ir.sybevex.mukabbir.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger

/**
 * A local Bale Bot API that answers `sendDocument`: each document lands in
 * [storeDir] under its own file name and gets a new message id and a file id
 * taken from its bytes' SHA-256.
 */
class BaleBotStandIn(private val storeDir: File) {
    private var server: HttpServer? = null
    /** The last message id given, which is the number of documents received. */
    val messageIds = AtomicInteger(0)

    /** `http://127.0.0.1:<port>`, the value for BaleUploader's `mukabbir.bale.api`; set by [start]. */
    var baseUrl: String = ""
        private set

    /** A pause after each read (up to 64 KB) of a request body, to slow uploads down; 0 reads at full speed. */
    @Volatile var readDelayMs = 0L

    /** A pause between keeping a document and answering for it; 0 answers at once. */
    @Volatile var answerDelayMs = 0L

    /** Listens on 127.0.0.1 at [port] (0 = any free one) and returns the port taken. */
    fun start(port: Int = 0): Int {
        storeDir.mkdirs()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val body = ByteArrayOutputStream().also { out ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ex.requestBody.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                if (readDelayMs > 0) Thread.sleep(readDelayMs)
            }
        }.toByteArray()
        if (ex.requestMethod != "POST" || !PATH.matches(ex.requestURI.path)) {
            return reply(ex, 404, error(404, "Not Found"))
        }
        val boundary = ex.requestHeaders.getFirst("Content-Type")
            ?.let { BOUNDARY.find(it)?.groupValues?.get(1)?.trim('"') }
            ?: return reply(ex, 400, error(400, "Bad Request: multipart/form-data expected"))
        val parts = parts(body, boundary)
        val chatId = parts.firstOrNull { it.name == "chat_id" }?.let { String(it.data, StandardCharsets.UTF_8) }
        val document = parts.firstOrNull { it.name == "document" && it.fileName != null }
        if (chatId.isNullOrBlank()) return reply(ex, 400, error(400, "Bad Request: chat_id is empty"))
        if (document == null) return reply(ex, 400, error(400, "Bad Request: there is no document in the request"))

        // Only the last path segment is kept, so a name cannot leave storeDir.
        val name = File(document.fileName!!).name
        File(storeDir, name).writeBytes(document.data)
        val fileId = MessageDigest.getInstance("SHA-256").digest(document.data)
            .joinToString("") { "%02x".format(it) }.take(32)
        if (answerDelayMs > 0) Thread.sleep(answerDelayMs)
        reply(
            ex, 200,
            "{\"ok\":true,\"result\":{\"message_id\":${messageIds.incrementAndGet()}," +
                "\"document\":{\"file_id\":\"$fileId\",\"file_name\":\"${json(name)}\"}}}",
        )
    }

    private class Part(val name: String?, val fileName: String?, val data: ByteArray)

    /**
     * The parts of a multipart [body]: each lies between `--boundary` lines, headers
     * then a blank line then its bytes, which end at the CRLF before the next delimiter.
     */
    private fun parts(body: ByteArray, boundary: String): List<Part> {
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets.
        val text = String(body, StandardCharsets.ISO_8859_1)
        val delimiter = "--$boundary"
        val out = ArrayList<Part>()
        var at = text.indexOf(delimiter)
        while (at >= 0) {
            val start = at + delimiter.length
            if (text.startsWith("--", start)) break
            val next = text.indexOf("\r\n$delimiter", start)
            val headEnd = text.indexOf("\r\n\r\n", start)
            if (next < 0 || headEnd < 0 || headEnd > next) break
            val headers = String(body.copyOfRange(start, headEnd), StandardCharsets.UTF_8)
            val disposition = headers.lineSequence().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            out += Part(
                NAME.find(disposition)?.groupValues?.get(1),
                FILE_NAME.find(disposition)?.groupValues?.get(1),
                body.copyOfRange(headEnd + 4, next),
            )
            at = next + 2
        }
        return out
    }

    private fun reply(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(StandardCharsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(code: Int, description: String) =
        "{\"ok\":false,\"error_code\":$code,\"description\":\"${json(description)}\"}"

    private fun json(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    private companion object {
        val PATH = Regex("/bot[^/]+/sendDocument")
        val BOUNDARY = Regex("boundary=([^;]+)")
        val NAME = Regex("[; ]name=\"([^\"]*)\"")
        val FILE_NAME = Regex("filename=\"([^\"]*)\"")
    }
}
