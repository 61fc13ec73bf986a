package ir.sybevex.mukabbir.record

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import ir.sybevex.mukabbir.core.PrayerEvent
import ir.sybevex.mukabbir.core.SessionSnapshot
import ir.sybevex.mukabbir.core.Signals
import ir.sybevex.mukabbir.source.Frame
import java.io.BufferedOutputStream
import java.io.File
import java.util.Calendar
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

/**
 * One recording of a session under the app's "recordings" folder: a CSV with a row per analysed
 * frame and per event, and the frames encoded to H.264 MP4, one file per run between host pauses.
 * Thread-safe: frames arrive on a worker thread, stop may come from another.
 */
class SessionRecorder private constructor(dir: File, stamp: String) {

    private val csv = File(dir, "session-$stamp.csv")
    private val out = csv.bufferedWriter().apply { appendLine(HEADER) }
    private var csvOk = true

    /** Video files begun so far; the first is the main one, the rest are the extra parts. */
    private val videos = mutableListOf<File>()
    private var part: VideoPart? = null

    /** Cleared when a part fails; no more video is tried after that. */
    private var videoOk = true
    private var stopped = false

    /** One CSV row and one video frame; the bitmap is only read, never kept or recycled. */
    @Synchronized
    fun onFrame(frame: Frame, signals: Signals, snapshot: SessionSnapshot) {
        if (stopped) return
        with(signals) {
            row(tMs, luma, occluded, personFound, headY, headScale, wristsAboveShoulders, postureChange,
                confidence, lightChanged, snapshot.state.phase, snapshot.state.rakat, null)
        }
        if (!videoOk) return
        videoOk = runCatching {
            // The encoder starts lazily with the first frame's size.
            val p = part ?: VideoPart.start(videoFile(videos.size), frame.bitmap.width, frame.bitmap.height)
                .also { videos += it.file; part = it }
            p.encode(frame.bitmap, frame.tMs)
        }.isSuccess
        if (!videoOk) part = part?.let { it.release(); null }
    }

    /** One row per event, in the event column, with its time and rak'a. */
    @Synchronized
    fun onEvents(events: List<PrayerEvent>) {
        if (stopped) return
        events.forEach { row(it.tMs, null, null, null, null, null, null, null, null, null, null, it.rakat, it.type) }
    }

    /** Finishes the current video file; the next frame starts the next part. */
    @Synchronized
    fun newVideoPart() = endPart()

    /** Closes the CSV and the video; null when already stopped. */
    @Synchronized
    fun stop(): SessionRecording? {
        if (stopped) return null
        stopped = true
        endPart()
        csvOk = runCatching { out.close() }.isSuccess && csvOk
        return SessionRecording(
            video = videos.firstOrNull() ?: videoFile(0),
            csv = csv,
            extraVideos = videos.drop(1),
            videoOk = videoOk && videos.isNotEmpty(),
            csvOk = csvOk,
        )
    }

    private fun endPart() {
        part?.let { if (!it.finish()) videoOk = false }
        part = null
    }

    /** Nulls are written as empty cells; a failed write stops the CSV and marks it not ok. */
    private fun row(vararg cells: Any?) {
        if (csvOk) csvOk = runCatching { out.appendLine(cells.joinToString(",") { it?.toString() ?: "" }) }.isSuccess
    }

    /** "session-<stamp>.mp4" for the main video, "session-<stamp>-part2.mp4" and so on after it. */
    private fun videoFile(index: Int): File =
        File(csv.parentFile, csv.nameWithoutExtension + (if (index == 0) "" else "-part${index + 1}") + ".mp4")

    /** One MP4 file fed by a MediaCodec H.264 encoder through a MediaMuxer. */
    private class VideoPart(val file: File, private val codec: MediaCodec, private val muxer: MediaMuxer,
                            private val w: Int, private val h: Int) {
        private val info = MediaCodec.BufferInfo()
        private val argb = IntArray(w * h)
        private var track = -1
        private var firstMs = -1L
        private var lastUs = -1L

        fun encode(bitmap: Bitmap, tMs: Long) {
            val i = codec.dequeueInputBuffer(TIMEOUT_US)
            // An encoder with no free input drops this frame.
            if (i < 0) return drain(false)
            // A frame of another size (after a rotation) is scaled to the part's size.
            val src = if (bitmap.width / 2 * 2 == w && bitmap.height / 2 * 2 == h) bitmap
            else Bitmap.createScaledBitmap(bitmap, w, h, true)
            src.getPixels(argb, 0, w, 0, 0, w, h)
            if (src !== bitmap) src.recycle()
            toYuv(codec.getInputImage(i)!!.planes)
            if (firstMs < 0) firstMs = tMs
            // Presentation times run from the part's first frame and must rise strictly.
            lastUs = maxOf((tMs - firstMs) * 1000, lastUs + 1)
            codec.queueInputBuffer(i, 0, w * h * 3 / 2, lastUs, 0)
            drain(false)
        }

        /** ARGB to YUV 4:2:0 (BT.601, limited range) into the encoder's planes, whatever their strides. */
        private fun toYuv(planes: Array<android.media.Image.Plane>) {
            val (yp, up, vp) = planes
            val yb = yp.buffer
            val ub = up.buffer
            val vb = vp.buffer
            for (row in 0 until h) for (col in 0 until w) {
                val c = argb[row * w + col]
                val r = c shr 16 and 0xff
                val g = c shr 8 and 0xff
                val b = c and 0xff
                yb.put(row * yp.rowStride + col * yp.pixelStride, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
                if (row % 2 == 0 && col % 2 == 0) {
                    ub.put(row / 2 * up.rowStride + col / 2 * up.pixelStride,
                        (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
                    vb.put(row / 2 * vp.rowStride + col / 2 * vp.pixelStride,
                        (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
                }
            }
        }

        /** Moves encoded output into the muxer; at the end of stream, waits for the last of it. */
        private fun drain(endOfStream: Boolean) {
            var idle = 0
            while (true) {
                val o = codec.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_US else 0L)
                if (o == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream || ++idle > 100) return
                } else if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (o >= 0) {
                    // Codec config reaches the muxer through the output format, not as a sample.
                    if (info.size > 0 && track >= 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(o)!!, info)
                    }
                    codec.releaseOutputBuffer(o, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                }
            }
        }

        /** Ends the stream and closes the file; false when the file could not be completed. */
        fun finish(): Boolean = runCatching {
            val i = codec.dequeueInputBuffer(TIMEOUT_US)
            if (i >= 0) codec.queueInputBuffer(i, 0, 0, lastUs + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            codec.stop()
            // Throws when no sample was muxed, which marks the part not ok.
            muxer.stop()
        }.isSuccess.also { release() }

        fun release() {
            runCatching { codec.release() }
            runCatching { muxer.release() }
        }

        companion object {
            fun start(file: File, width: Int, height: Int): VideoPart {
                // H.264 wants even sizes: an odd last row or column is left out.
                val w = width / 2 * 2
                val h = height / 2 * 2
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    setInteger(MediaFormat.KEY_BIT_RATE, w * h * 2)
                    setInteger(MediaFormat.KEY_FRAME_RATE, 15)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                }
                val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                try {
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    codec.start()
                    return VideoPart(file, codec, MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), w, h)
                } catch (e: Exception) {
                    codec.release()
                    throw e
                }
            }
        }
    }

    companion object {
        private const val HEADER = "t_ms,luma,occluded,person_found,head_y,head_scale,wrists_above," +
            "posture_change,confidence,light_changed,phase,rakat,event"
        private const val TIMEOUT_US = 10_000L
        private val CSV_NAME = Regex("""session-(\d{8}-\d{4}(?:-\d+)?)\.csv""")

        /** Starts a recording now, named with the Jalali stamp of this minute. */
        fun create(context: Context): SessionRecorder {
            val dir = (context.getExternalFilesDir("recordings") ?: File(context.filesDir, "recordings"))
                .apply { mkdirs() }
            val c = Calendar.getInstance()
            val base = JalaliDate.stamp(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
            // A second recording within the same minute gets "-2", "-3", ... instead of overwriting.
            val stamp = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }
                .first { !File(dir, "session-$it.csv").exists() }
            return SessionRecorder(dir, stamp)
        }

        /** The stamp in a recorder's CSV name, or null for a name without one. */
        fun jalaliStamp(csvName: String): String? = CSV_NAME.matchEntire(csvName)?.groupValues?.get(1)
    }
}
