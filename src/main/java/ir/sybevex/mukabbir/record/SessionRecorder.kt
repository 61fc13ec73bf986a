package ir.sybevex.mukabbir.record

import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun buildLogZip(
    rec: SessionRecording,
    meta: String? = null,
    specs: String? = null,
): File? {
    val entries = mutableListOf<Pair<File, String>>()
    // The CSV is packed only when it is flagged ok and exists on disk.
    if (rec.csvOk && rec.csv.isFile) entries += rec.csv to rec.csv.name
    if (rec.videoOk) {
        if (rec.video.isFile) entries += rec.video to rec.video.name
        // Extra videos are packed only together with the main video, under the same videoOk flag.
        rec.extraVideos.forEach { if (it.isFile) entries += it to it.name }
    }
    if (entries.isEmpty()) return null
    // No zip is built when no stamp comes from the CSV name, even if files exist.
    val stamp = SessionRecorder.jalaliStamp(rec.csv.name) ?: return null

    // Temporary text files that only live until they are packed into the zip.
    val temps = mutableListOf<File>()
    return runCatching {
        if (!meta.isNullOrBlank()) {
            val metaFile = File(rec.csv.parent, "meta-$stamp.txt")
            metaFile.writeText(meta)
            temps += metaFile
            entries += metaFile to metaFile.name
        }
        if (!specs.isNullOrBlank()) {
            val specsFile = File(rec.csv.parent, "device-specs-$stamp.txt")
            specsFile.writeText(specs)
            temps += specsFile
            entries += specsFile to specsFile.name
        }
        zipInto(File(rec.csv.parent, "Mukabbir-logs-$stamp.zip"), entries)
    }.getOrNull().also {
        // Temporary files are removed whether zipping succeeded or failed, and delete errors are
        // ignored.
        temps.forEach { f -> runCatching { f.delete() } }
    }
}

/**
 * On any failure the partial zip is deleted and null is returned.
 */
fun zipInto(dest: File, entries: List<Pair<File, String>>): File? = runCatching {
    ZipOutputStream(BufferedOutputStream(dest.outputStream())).use { zip ->
        zip.setLevel(Deflater.BEST_SPEED)
        // Two entries with the same name make putNextEntry throw, which fails the whole zip.
        entries.forEach { (src, name) ->
            zip.putNextEntry(ZipEntry(name))
            src.inputStream().use { it.copyTo(zip, 64 * 1024) }
            zip.closeEntry()
        }
    }
    dest
}.getOrElse { runCatching { dest.delete() }; null }
