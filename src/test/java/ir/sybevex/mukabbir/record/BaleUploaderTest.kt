/*
 * Exercises BaleUploader against the local BaleBotStandIn server, which stores each received
 * document in a temporary folder under the part's name. Before each test the server starts and the
 * system property mukabbir.bale.api is pointed at its base URL; after each test both are undone.
 * One test repoints the property mid-test, so the tests rely on send reading it at call time.
 * Other tests cover cutting a file into numbered parts, reusing parts already on disk, and reading
 * a receipt out of the reply JSON.
 */
package ir.sybevex.mukabbir.record

import ir.sybevex.mukabbir.record.BaleUploader.Result
import ir.sybevex.mukabbir.stubs.BaleBotStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.random.Random

class BaleUploaderTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var bale: BaleBotStandIn
    private lateinit var store: File

    @Before fun setUp() {
        store = tmp.newFolder("bale")
        bale = BaleBotStandIn(store)
        bale.start()
        System.setProperty("mukabbir.bale.api", bale.baseUrl)
    }

    @After fun tearDown() {
        bale.stop()
        System.clearProperty("mukabbir.bale.api")
    }

    @Test fun sendsEveryPartOfZipToBale() {
        // The seed 7 makes the bytes the same on every run. 250,000 bytes at 100,000 per part
        // gives three parts of 100,000, 100,000 and 50,000.
        val zip = File(tmp.root, "log.zip").apply { writeBytes(Random(7).nextBytes(250_000)) }
        val parts = BaleUploader.partsOf(zip, 100_000, tmp.newFolder("parts"))!!
        assertEquals(3, parts.size)

        // Each part goes in its own request with the caption "log".
        val receipts = parts.map { BaleUploader.send("T0K", "42", it, "log") }

        // The server numbers messages from 1 in the order it receives them.
        assertEquals(listOf(1, 2, 3), receipts.map { it.messageId })
        parts.zip(receipts).forEach { (part, r) ->
            assertEquals(Result.SENT, r.status)
            // The expected file id is the first 32 hex characters of the SHA-256 of the stored
            // bytes, which ties each receipt to exactly the part it sent.
            assertEquals(sha256(File(store, part.name).readBytes()).take(32), r.fileId)
        }
        // Joining the stored parts in order must rebuild the original zip byte for byte.
        val joined = parts.map { File(store, it.name).readBytes() }.reduce(ByteArray::plus)
        assertArrayEquals(zip.readBytes(), joined)
    }

    @Test fun refusedRequestIsRejected() {
        val file = File(tmp.root, "a.zip").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // An unknown path under the base URL makes the request fail; send must report REJECTED
        // rather than throw.
        System.setProperty("mukabbir.bale.api", "${bale.baseUrl}/nowhere")
        assertEquals(Result.REJECTED, BaleUploader.send("T0K", "42", file, "log").status)

        // A body without a document: the server answers 400 with "ok": false.
        val conn = URL("${bale.baseUrl}/botT0K/sendDocument").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b")
        conn.outputStream.use {
            it.write("--b\r\nContent-Disposition: form-data; name=\"chat_id\"\r\n\r\n42\r\n--b--\r\n".toByteArray())
        }
        assertEquals(400, conn.responseCode)
        // HttpURLConnection puts the body of a 4xx reply on errorStream; reading inputStream would
        // throw.
        val body = conn.errorStream.bufferedReader().use { it.readText() }
        assertEquals(Result.REJECTED, BaleUploader.parseReceipt(body).status)
        // Neither failed request left a file on the server.
        assertTrue(store.list()!!.isEmpty())
    }

    @Test fun parseReceiptNeedsOkButNotIds() {
        // "ok": false wins even when ids are present.
        assertEquals(Result.REJECTED, BaleUploader.parseReceipt("""{"ok":false,"file_id":"x","message_id":5}""").status)
        // Spaces around the colon are accepted; missing ids leave the Receipt defaults.
        assertEquals(BaleUploader.Receipt(Result.SENT), BaleUploader.parseReceipt("""{"ok" : true}"""))
        assertEquals(
            BaleUploader.Receipt(Result.SENT, "f1", 9),
            BaleUploader.parseReceipt("""{"ok": true, "result": {"message_id": 9, "document": {"file_id": "f1"}}}"""),
        )
    }

    @Test fun partsOfReusesExistingPartsAndSkipsEmptyFile() {
        val out = tmp.newFolder("out")
        // An empty file gives null, not an empty list.
        assertNull(BaleUploader.partsOf(tmp.newFile("empty.zip"), 4, out))

        val zip = File(tmp.root, "z.zip").apply { writeBytes(ByteArray(10) { it.toByte() }) }
        val first = BaleUploader.partsOf(zip, 4, out)!!
        // Ten bytes at 4 per part give sizes 4, 4 and 2. Overwriting part one with four other
        // bytes keeps its size.
        first[0].writeBytes(byteArrayOf(9, 9, 9, 9))
        // The second call returns the same files and leaves the 9s in place, so reuse is judged by
        // size, not content.
        assertEquals(first, BaleUploader.partsOf(zip, 4, out))
        assertArrayEquals(byteArrayOf(9, 9, 9, 9), first[0].readBytes())

        // A part of the wrong size makes it cut again.
        first[2].writeBytes(byteArrayOf(0))
        BaleUploader.partsOf(zip, 4, out)
        assertArrayEquals(zip.readBytes(), first.map { it.readBytes() }.reduce(ByteArray::plus))
    }

    @Test fun splitCutsChunksWithRemainderLast() {
        val zip = File(tmp.root, "s.zip").apply { writeBytes(ByteArray(10)) }
        val parts = BaleUploader.split(zip, 4, tmp.newFolder("split"))!!
        // Each part name is the zip name plus a three-digit index starting at 001.
        assertEquals(listOf("s.zip.001", "s.zip.002", "s.zip.003"), parts.map { it.name })
        assertEquals(listOf(4L, 4L, 2L), parts.map { it.length() })
        // A part size of 0 gives null instead of looping or dividing by zero.
        assertNull(BaleUploader.split(zip, 0, tmp.root))
    }

    /**
     * Lowercase hex, two digits per byte.
     */
    private fun sha256(b: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
