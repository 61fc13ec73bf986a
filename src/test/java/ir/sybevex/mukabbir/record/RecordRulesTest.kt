/*
 * Covers several record helpers: the text codec behind the upload history and its file-backed
 * UploadHistory, zipInto's handling of entry names that clash, and the DeviceSpecs text report.
 * The history round trip goes through the app's filesDir provided by Robolectric, with one fresh
 * UploadHistory per call.
 */
package ir.sybevex.mukabbir.record

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The first path holds a space, plus, tab, newline and percent sign, so encoding must escape
     * them to keep one row per line. The second path is non-ASCII and omits the last argument.
     */
    private val entries = listOf(
        UploadEntry(1L, "/sdcard/a b+\tc\nd%.zip", UploadStatus.RUNNING, 2, 5, 100L, 0L, "F-1"),
        UploadEntry(2L, "/x/ثبت.zip", UploadStatus.SENT, 1, 1, 200L, 300L),
    )

    @Test fun codecRoundTripsAndKeepsLegacyRowsButDropsBadOnes() {
        val text = UploadHistoryCodec.encode(entries)
        // Exactly two non-empty lines shows that the tab and newline inside the path were escaped.
        assertEquals(2, text.lines().count { it.isNotEmpty() })
        assertEquals(entries, UploadHistoryCodec.decode(text))
        // The rows show the format: tab-separated id, percent-encoded path, status name, two ints,
        // two longs, then an optional eighth text column.
        val rows = listOf(
            "3\t%2Fold.zip\tFAILED\t0\t2\t50\t0",           // legacy, 7 columns
            "4\t%2Fbad.zip\tLOST\t0\t1\t0\t0\tx",            // unknown status
            "x5\t%2Fbad.zip\tSENT\t0\t1\t0\t0\tx",           // bad number
            "6\t%2Fshort.zip\tSENT\t0\t1\t0",                // too few columns
            "7\t%2Flong.zip\tSENT\t0\t1\t0\t0\tx\ty",        // too many columns
            "",
        ).joinToString("\n")
        // Only the seven-column row survives, with its missing eighth field read as empty. The
        // unknown status, the bad number and the wrong column counts are dropped silently, and the
        // trailing blank line is ignored.
        assertEquals(
            listOf(UploadEntry(3L, "/old.zip", UploadStatus.FAILED, 0, 2, 50L, 0L, "")),
            UploadHistoryCodec.decode(rows),
        )
    }

    @Test fun historyLoadsEmptyWithoutFileAndReadsBackWhatWasSaved() {
        val app = RuntimeEnvironment.getApplication()
        // The file is deleted so the first load starts with none on disk.
        File(app.filesDir, UploadHistory.FILE_NAME).delete()
        assertEquals(emptyList<UploadEntry>(), UploadHistory(app).load())
        UploadHistory(app).save(entries)
        assertEquals(entries, UploadHistory(app).load())
        // Saving a shorter list replaces the file rather than adding to it.
        UploadHistory(app).save(entries.take(1))
        assertEquals(entries.take(1), UploadHistory(app).load())
    }

    @Test fun zipWithDuplicateNamesFailsAndLeavesNoPartialZip() {
        val a = tmp.newFile("a.csv").apply { writeText("a") }
        val b = tmp.newFile("b.csv").apply { writeText("b") }
        val dest = File(tmp.root, "out.zip")
        // Two sources under one entry name make zipInto return null and remove the half-written
        // destination.
        assertNull(zipInto(dest, listOf(a to "log.csv", b to "log.csv")))
        assertFalse(dest.exists())
    }

    @Test fun deviceReportRendersTitleThenBlankLineAndHeadingPerSection() {
        val report = DeviceSpecs.render(listOf("device" to listOf("model" to "Pixel", "brand" to "G"), "camera" to emptyList()))
        // The expected text is a title line and a blank line, then one [name] heading per section
        // with key = value lines, and a blank line between sections. An empty section still gets
        // its heading.
        assertEquals("=== Mukabbir device report ===\n\n[device]\nmodel = Pixel\nbrand = G\n\n[camera]\n", report)
    }
}
