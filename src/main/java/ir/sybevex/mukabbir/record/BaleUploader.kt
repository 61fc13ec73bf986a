package ir.sybevex.mukabbir.record

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * Sends a file to a Bale chat via the Bot HTTP API (tapi.bale.ai, `sendDocument`).
 * Larger files can be cut into `*.NNN` chunks ([partsOf]/[split]).
 */
object BaleUploader {
    enum class Result { SENT, REJECTED, NETWORK }

    data class Receipt(
        val status: Result,
        val fileId: String? = null,
        val messageId: Int? = null,
    )

    private val API get() = System.getProperty("mukabbir.bale.api", "https://tapi.bale.ai")
    const val LIMIT_BYTES = 49L * 1024L * 1024L

    private val OK_REGEX = Regex("\"ok\"\\s*:\\s*true")
    /**
     * These match the first occurrence anywhere in the raw text, allowing whitespace around the
     * colon.
     */
    private val FILE_ID_REGEX = Regex("\"file_id\"\\s*:\\s*\"([^\"]+)\"")
    private val MESSAGE_ID_REGEX = Regex("\"message_id\"\\s*:\\s*(\\d+)")

    /**
     * Uploads [file] to [chatId] as a document via the Bale Bot API
     * (`.../bot<token>/sendDocument`). [onProgress] reports streamed `(sent, total)`
     * bytes. Classifies the outcome as SENT/REJECTED/NETWORK.
     */
    fun send(
        token: String,
        chatId: String,
        file: File,
        caption: String,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): Receipt {
        // Blank credentials or a missing file are rejected without opening a connection.
        if (token.isBlank() || chatId.isBlank()) return Receipt(Result.REJECTED)
        if (!file.isFile) return Receipt(Result.REJECTED)

        val boundary = "Mukabbir-${System.currentTimeMillis()}-log"
        val head = head(boundary, listOf("chat_id" to chatId, "caption" to caption), file)
        // The leading CRLF ends the file part before the closing boundary.
        val tail = "\r\n--$boundary--\r\n".toByteArray(StandardCharsets.UTF_8)
        // Kept outside so a failed send still releases its connection.
        var opened: HttpURLConnection? = null
        return runCatching {
            val conn = (URL("$API/bot$token/sendDocument").openConnection() as HttpURLConnection).also { opened = it }.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 300_000
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // The exact body length is known up front (the file is on disk), so use a
                // fixed-length stream instead of chunked encoding.
                setFixedLengthStreamingMode(head.size + file.length() + tail.size)
            }
            conn.outputStream.use { out ->
                out.write(head)
                FileInputStream(file).use { input ->
                    val buf = ByteArray(65536)
                    var sent = 0L
                    var reported = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        sent += n
                        // Throttle the callback to once per 256 KB sent.
                        if (sent - reported >= (256 * 1024)) {
                            onProgress(sent, file.length())
                            reported = sent
                        }
                    }
                    // Always reports the full length once at the end, so files under 256 KB still
                    // get a callback.
                    onProgress(file.length(), file.length())
                }
                out.write(tail)
            }
            val code = conn.responseCode
            // Error responses have no input stream; fall back to the error stream.
            val stream = runCatching { conn.inputStream }.getOrElse { conn.errorStream }
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            conn.disconnect()
            when {
                code == 200 -> parseReceipt(body)
                // Rate limiting (429) and server errors count as NETWORK, like a thrown exception.
                // Any other non-200 code is REJECTED.
                code == 429 || code in 500..599 -> Receipt(Result.NETWORK)
                else -> Receipt(Result.REJECTED)
            }
        }.getOrElse { opened?.disconnect(); Receipt(Result.NETWORK) }
    }

    /**
     * The whole multipart body: [head], the file bytes, and the closing boundary.
     */
    @Throws(IOException::class)
    internal fun multipart(boundary: String, fields: List<Pair<String, String>>, file: File): ByteArray {
        val buf = ByteArrayOutputStream()
        buf.write(head(boundary, fields, file))
        FileInputStream(file).use { it.copyTo(buf, 65536) }
        buf.write("\r\n--$boundary--\r\n".toByteArray(StandardCharsets.UTF_8))
        return buf.toByteArray()
    }

    /** The multipart preamble + `document` part headers, up to (not including) the file bytes. */
    internal fun head(boundary: String, fields: List<Pair<String, String>>, file: File): ByteArray {
        val buf = ByteArrayOutputStream()
        fun part(s: String) = buf.write(s.toByteArray(StandardCharsets.UTF_8))
        fields.forEach { (name, value) ->
            part("--$boundary\r\n")
            part("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
            part("$value\r\n")
        }
        part("--$boundary\r\n")
        part("Content-Disposition: form-data; name=\"document\"; filename=\"${file.name}\"\r\n")
        // The document part is always labelled application/zip, whatever the file holds.
        part("Content-Type: application/zip\r\n\r\n")
        return buf.toByteArray()
    }

    internal fun parseReceipt(text: String): Receipt {
        // A 200 response without "ok": true is still REJECTED. A missing file_id or message_id
        // leaves that field null but keeps SENT.
        if (!OK_REGEX.containsMatchIn(text)) return Receipt(Result.REJECTED)
        val fileId = FILE_ID_REGEX.find(text)?.groupValues?.get(1)
        val messageId = MESSAGE_ID_REGEX.find(text)?.groupValues?.get(1)?.toInt()
        return Receipt(Result.SENT, fileId, messageId)
    }

    /**
     * The `*.NNN` chunk files of [file] at [chunkBytes], ready to upload: the existing
     * ones if already cut, else a fresh [split] into [outDir]. null when [file] is empty
     * or the split fails.
     */
    internal fun partsOf(file: File, chunkBytes: Long, outDir: File): List<File>? {
        // A non-positive chunk size throws here, whereas split returns null for it.
        require(chunkBytes > 0) { "chunk size" }
        // Ceiling division; for example, 100 MiB at a 49 MiB chunk gives 3 parts. An empty file
        // gives 0, so the method returns null.
        val total = ((file.length() + chunkBytes - 1) / chunkBytes).toInt()
        if (total <= 0) return null
        // Parts are numbered from 1, and every part but the last must be exactly chunkBytes. The
        // last holds the remainder, so 100 MiB gives 49, 49 and 2 MiB.
        existing(total, outDir, file) { i ->
            if (i < total) chunkBytes else file.length() - (total - 1L) * chunkBytes
        }?.let { return it }
        return split(file, chunkBytes, outDir)
    }

    /**
     * The already-existing part for every index when they all match [expect]'s size,
     * else null.
     */
    private fun existing(total: Int, outDir: File, zip: File, expect: (Int) -> Long): List<File>? {
        // Names are "<zip name>.001", ".002" and so on. Past 999 the number grows to four digits.
        val parts = (1..total).map { File(outDir, "${zip.name}.%03d".format(it)) }
        return parts.takeIf { list ->
            list.indices.all { i -> list[i].isFile && list[i].length() == expect(i + 1) }
        }
    }

    /**
     * Cuts [file] into `<name>.NNN` parts of at most [chunkBytes] each in [outDir].
     * Deletes the parts and returns null if their sizes don't add up to [file]'s;
     * null on I/O failure too.
     */
    internal fun split(file: File, chunkBytes: Long, outDir: File): List<File>? {
        if (chunkBytes <= 0) return null
        return runCatching {
            val total = (file.length() + chunkBytes - 1) / chunkBytes
            val parts = ArrayList<File>()
            file.inputStream().buffered(8 * 1024).use { input ->
                for (i in 1..total) {
                    val part = File(outDir, "${file.name}.%03d".format(i))
                    part.outputStream().buffered(8 * 1024).use { out ->
                        var left = chunkBytes
                        val buf = ByteArray(65536)
                        while (left > 0) {
                            // Reads are capped at the bytes left, so a part never exceeds
                            // chunkBytes. A short read at EOF leaves the last part smaller.
                            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                            if (n < 0) break
                            out.write(buf, 0, n)
                            left -= n
                        }
                    }
                    parts += part
                }
            }
            // Verify that the parts add up to the source; delete an incomplete set.
            if (parts.sumOf { it.length() } != file.length() || parts.isEmpty()) {
                parts.forEach { runCatching { it.delete() } }
                null
            } else parts
        }.getOrNull()
    }
}
