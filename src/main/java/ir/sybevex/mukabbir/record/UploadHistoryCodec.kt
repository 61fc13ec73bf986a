/*
 * Turns upload queue entries into text and back, one line per entry, for UploadHistory's file.
 */
package ir.sybevex.mukabbir.record

import java.net.URLDecoder
import java.net.URLEncoder

/** Tab-separated codec for upload state, one entry per line. */
object UploadHistoryCodec {
    /**
     * Each entry becomes eight tab-joined columns in field order; filePath is URL-encoded so a tab
     * or newline in a path cannot split the line.
     */
    fun encode(entries: List<UploadEntry>): String = buildString {
        for (e in entries) {
            append(
                listOf(
                    e.id,
                    URLEncoder.encode(e.filePath, "UTF-8"),
                    e.status.name,
                    e.nextPart,
                    e.totalParts,
                    e.addedAt,
                    e.sentAt,
                    e.fileId,
                ).joinToString("\t")
            )
            append('\n')
        }
    }

    /**
     * The empty line after the final newline splits into one column and is dropped.
     */
    fun decode(text: String): List<UploadEntry> = text.lineSequence().mapNotNull { line ->
        val p = line.split("\t")
        // 8 columns = current; 7 = legacy (no fileId) so old entries still load.
        if (p.size != 8 && p.size != 7) return@mapNotNull null
        // A bad number or unknown status name drops only that line.
        runCatching {
            UploadEntry(
                id = p[0].toLong(),
                filePath = URLDecoder.decode(p[1], "UTF-8"),
                status = UploadStatus.valueOf(p[2]),
                nextPart = p[3].toInt(),
                totalParts = p[4].toInt(),
                addedAt = p[5].toLong(),
                sentAt = p[6].toLong(),
                fileId = if (p.size == 8) p[7] else "",
            )
        }.getOrNull()
    }.toList()
}
