package ir.sybevex.mukabbir.source

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Feeds a video file through MediaMetadataRetriever on a background thread, emitting one
 * upright frame every [stepMs] of video time, so a clip runs through the same detector pipeline.
 */
class VideoFileFrameSource(
    private val context: Context,
    private val uri: Uri,
    private val stepMs: Long = 100L,
) : FrameSource {

    private val started = AtomicBoolean(false)
    private val lock = Any()

    @Volatile private var stopped = false
    private var thread: Thread? = null

    override fun start(onFrame: (Frame) -> Unit, onEnd: () -> Unit) {
        check(started.compareAndSet(false, true)) { "VideoFileFrameSource already started" }
        // Checked after started is set, so a bad stepMs still consumes this instance.
        require(stepMs > 0) { "stepMs must be positive" }
        val retriever = MediaMetadataRetriever()
        val durationMs: Long
        val rotationDegrees: Int
        val metaW: Int
        val metaH: Int
        try {
            retriever.setDataSource(context, uri)
            // A missing or non-numeric duration becomes 0 and fails the check below.
            durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            check(durationMs > 0) { "Video has no duration" }
            rotationDegrees = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            // Missing width or height becomes 0, which decideApplyRotation treats as unknown.
            metaW = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            metaH = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            try { retriever.release() } catch (_: Exception) {}
            // The "no duration" IllegalStateException is rethrown unwrapped, so its message
            // survives.
            throw if (e is IllegalStateException) e else IllegalStateException("Could not open video", e)
        }

        // From here the worker thread owns the retriever and releases it in finally on every exit
        // path.
        val worker = Thread({
            try {
                var tMs = 0L
                // A video has a single (rotation, encoded-dims) pair, so decide once from the
                // first decoded frame, then reuse it for every frame.
                var applyRotation: Boolean? = null
                while (tMs < durationMs && !stopped) {
                    // getFrameAtTime can be slow, return null, or throw; a failed seek just skips this step.
                    val raw = try {
                        // getFrameAtTime takes microseconds, e.g. tMs 100 becomes 100000.
                        retriever.getFrameAtTime(tMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                    } catch (_: RuntimeException) { null }
                    if (raw != null) {
                        // The decision is made on the first decoded frame; the shared learnedApply
                        // changes only when a new value is returned.
                        val rotate = applyRotation ?: (decideApplyRotation(
                            rotationDegrees, raw.width, raw.height, metaW, metaH, learnedApply,
                        ).also {
                            applyRotation = it.first
                            it.second?.let { remembered -> learnedApply = remembered }
                        }.first)
                        val bmp = uprightArgb(raw, if (rotate) rotationDegrees else 0)
                        synchronized(lock) {
                            // return@Thread skips onEnd, but the finally below still releases the
                            // retriever.
                            if (stopped) { bmp.recycle(); return@Thread }
                            onFrame(Frame(bmp, tMs))
                        }
                    }
                    // Timestamps are video time, e.g. stepMs 100 on a 1050 ms clip yields 0 to
                    // 1000, 11 frames.
                    tMs += stepMs
                }
                // Setting stopped under the lock makes onEnd and stop mutually exclusive, so onEnd
                // never fires after stop.
                synchronized(lock) { if (!stopped) { stopped = true; onEnd() } }
            } catch (_: InterruptedException) {
                // stop() interrupted us — exit quietly
            } finally {
                try { retriever.release() } catch (_: Exception) {}
            }
        }, "mukabbir-video")
        worker.isDaemon = true
        worker.start()
        thread = worker
    }

    override fun stop() {
        // A second stop after a completed stop returns here without touching the lock.
        if (stopped && thread == null) return
        stopped = true
        // Interruption covers sleep/wait and some blocking I/O; getFrameAtTime is not
        // guaranteed to fail quickly on interrupt, so stop() cannot promise synchronous return.
        thread?.interrupt()
        // Waits for an in-flight onFrame callback (a worker mid-onFrame holds this lock).
        synchronized(lock) { }
        thread = null
    }
}

// Rotation decision learned from an earlier clip, reused when a clip's dimensions are ambiguous.
@Volatile internal var learnedApply: Boolean? = null

/**
 * Decide whether to rotate a decoded frame, given the clip's [rotationDegrees] tag and the actual
 * decoded bitmap size vs the encoded size in [metaW]×[metaH]. Returns a pair where
 * `first` is the rotate decision and `second` is the new [learned] state (null = unchanged).
 * Resolves 90°/270° ambiguity by comparing actual decoded bitmap size to the encoded size;
 * otherwise falls back to [learned], or no rotation if nothing was learned. Pure.
 */
fun decideApplyRotation(
    rotationDegrees: Int, bmpW: Int, bmpH: Int, metaW: Int, metaH: Int, learned: Boolean?,
): Pair<Boolean, Boolean?> {
    // Any multiple of 360 becomes 0, and -270 becomes 90.
    val rotation = normalizeRotation(rotationDegrees)
    if (rotation == 0) return false to null
    if (rotation == 90 || rotation == 270) {
        // Only use dimension semantics when the tag encodes a real orientation change:
        // 90/270 with square metadata cannot distinguish "rotate" from "already upright".
        if (metaW > 0 && metaH > 0 && metaW != metaH) {
            // Both dimensions differ, so the decoded bitmap either matches metaW×metaH
            // (still needs rotating) or metaH×metaW (already rotated).
            if (bmpW == metaH && bmpH == metaW) return false to false
            // A decoded size equal to the metadata size means the pixels are still unrotated, so
            // learn "rotate".
            if (bmpW == metaW && bmpH == metaH) return true to true
        }
        // For square metadata or unknown sizes, use prior knowledge.
        return (learned ?: false) to null
    }
    // Every other angle, including 180, is rotated only when an earlier clip learned true.
    return (learned ?: false) to null
}
