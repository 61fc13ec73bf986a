package ir.sybevex.mukabbir.signals

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker

import ir.sybevex.mukabbir.core.PersonCandidate
import ir.sybevex.mukabbir.core.SubjectTracker
import ir.sybevex.mukabbir.source.Frame

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import kotlin.math.roundToInt

/**
 * Wraps the MediaPipe PoseLandmarker: owns the model, the GPU->CPU delegate
 * fallback, and the multi-person subject tracker.
 */
class PoseAnalyzer(private val context: Context, private val live: Boolean) {

    private var landmarker: PoseLandmarker? = null
    private var usingGpu = true
    private var failed = false

    /**
     * Flips to false once the pose model can't be loaded on any delegate.
     */
    private val _poseAvailable = MutableStateFlow(true)
    val poseAvailable: StateFlow<Boolean> = _poseAvailable

    private val subject = SubjectTracker()
    /**
     * Starting at Long.MIN_VALUE means the first frame's time is always accepted as is.
     */
    private var lastTimestampMs = Long.MIN_VALUE

    private fun create(delegate: Delegate): PoseLandmarker? = try {
        val base = BaseOptions.builder().setModelAssetPath(MODEL_ASSET).setDelegate(delegate).build()
        val options = PoseLandmarker.PoseLandmarkerOptions.builder()
            .setBaseOptions(base)
            .setRunningMode(if (live) RunningMode.VIDEO else RunningMode.IMAGE)
            .setNumPoses(NUM_POSES)
            .build()
        PoseLandmarker.createFromOptions(context, options)
    } catch (e: Throwable) {
        // OutOfMemoryError propagates rather than being mistaken for a delegate failure.
        if (e is OutOfMemoryError) throw e
        Log.w(TAG, "PoseLandmarker creation failed with $delegate", e)
        null
    }

    private fun ensureLandmarker(): PoseLandmarker? {
        landmarker?.let { return it }
        // After fail(), no reload is attempted and poseAvailable stays false.
        if (failed) return null
        var created = create(Delegate.GPU)
        // This records the delegate in use, which decides whether a detect failure triggers a CPU
        // rebuild.
        usingGpu = created != null
        if (created == null) {
            Log.w(TAG, "Falling back to CPU delegate")
            created = create(Delegate.CPU)
        }
        if (created == null) {
            Log.e(TAG, "Pose model could not be loaded; running without pose")
            fail()
            return null
        }
        landmarker = created
        return created
    }

    /** Pose model is unusable: stop trying for the rest of this analyzer's life. */
    private fun fail() {
        failed = true
        _poseAvailable.value = false
    }

    /**
     * Analyze one frame. Returns null when the pose model is unavailable or
     * detection fails; OutOfMemoryError is rethrown.
     */
    fun analyze(frame: Frame): PoseObservation? {
        val lm = ensureLandmarker() ?: return null

        // This happens outside the try so the finally block can recycle the copy. The same input
        // is reused for the CPU retry.
        val input = enlargeIfSmall(frame.bitmap)
        try {
            return detect(lm, input, frame.tMs)
        } catch (e: Throwable) {
            if (e is OutOfMemoryError) throw e
            Log.w(TAG, "detect failed (gpu=$usingGpu)", e)
            // GPU->CPU fallback mid-stream; rebuild once and retry this frame.
            if (!usingGpu) return null
            runCatching { lm.close() }
            landmarker = null
            val cpu = create(Delegate.CPU) ?: run {
                Log.e(TAG, "CPU fallback failed; running without pose")
                fail()
                return null
            }
            landmarker = cpu
            usingGpu = false
            return try {
                detect(cpu, input, frame.tMs)
            } catch (e2: Throwable) {
                if (e2 is OutOfMemoryError) throw e2
                Log.e(TAG, "detect failed on CPU", e2)
                null
            }
        } finally {
            // The enlarged copy is analyzer-internal; the source frame belongs to
            // the caller.
            if (input !== frame.bitmap) input.recycle()
        }
    }

    private fun detect(
        lm: PoseLandmarker,
        bitmap: Bitmap,
        tMs: Long,
    ): PoseObservation {
        val mpImage = BitmapImageBuilder(bitmap).build()
        val result = if (live) {
            // VIDEO mode needs strictly increasing timestamps.
            val ts = if (tMs > lastTimestampMs) tMs else lastTimestampMs + 1
            lastTimestampMs = ts
            lm.detectForVideo(mpImage, ts)
        } else {
            lm.detect(mpImage)
        }

        // A missing visibility becomes 0, which poseGeometry treats as unseen.
        val poses: List<List<Lm>> = result.landmarks().map { person ->
            person.map { Lm(it.x(), it.y(), it.visibility().orElse(0f)) }
        }

        // Every person with both shoulders (landmarks 11 and 12) becomes a
        // candidate by shoulder width and shoulder mid-x; the tracker picks one.
        val candidates = poses.mapIndexedNotNull { i, p ->
            val ls = p.getOrNull(LEFT_SHOULDER)
            val rs = p.getOrNull(RIGHT_SHOULDER)
            if (ls == null || rs == null) null
            else PersonCandidate(i, kotlin.math.abs(ls.x - rs.x), (ls.x + rs.x) / 2f)
        }
        // The tracker gets the frame's own time, not the adjusted timestamp.
        val chosen = subject.pick(candidates, tMs)
            ?: return PoseObservation(
                false, null, null, null, null, null, 0f,
            )

        // chosen.index is the position in poses, because candidates keep the original index from
        // mapIndexedNotNull.
        val pose = poses[chosen.index]
        val geo = poseGeometry(pose)
        return PoseObservation(
            true,
            geo.headScale,
            geo.headY,
            geo.headYaw,
            geo.headX,
            geo.wristsAboveShoulders,
            geo.confidence,
        )
    }

    /**
     * Upscale frames whose short side is below [MIN_SHORT_SIDE] so that it
     * reaches it.
     */
    private fun enlargeIfSmall(src: Bitmap): Bitmap {
        val short = minOf(src.width, src.height)
        if (short >= MIN_SHORT_SIDE) return src
        // For example, a 320x240 frame gives scale 1.5 and becomes 480x360.
        val scale = MIN_SHORT_SIDE.toFloat() / short
        return Bitmap.createScaledBitmap(
            src,
            (src.width * scale).roundToInt(),
            (src.height * scale).roundToInt(),
            true,
        )
    }

    /**
     * failed is left unset, so a later analyze() recreates the model.
     */
    fun close() {
        runCatching { landmarker?.close() }
        landmarker = null
    }

    companion object {
        private const val TAG = "PoseAnalyzer"
        private const val MODEL_ASSET = "pose_landmarker_lite.task"
        private const val MIN_SHORT_SIDE = 360
        private const val NUM_POSES = 3
    }
}
