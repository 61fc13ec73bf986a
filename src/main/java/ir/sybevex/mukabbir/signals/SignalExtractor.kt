package ir.sybevex.mukabbir.signals

import android.graphics.Bitmap
import ir.sybevex.mukabbir.core.DarknessTracker
import ir.sybevex.mukabbir.core.PostureChangeDetector
import ir.sybevex.mukabbir.core.Signals
import ir.sybevex.mukabbir.source.Frame

/** Bundles the on-device detectors (darkness / posture / pose) into one per-frame Signals. */
class SignalExtractor(
    private val tracker: DarknessTracker,
    private val posture: PostureChangeDetector,
    private val pose: PoseAnalyzer?,
) {

    /**
     * One buffer of LUMA_W × LUMA_H (24 × 42 = 1008) ints is shared by every lumaOf call, so
     * lumaOf calls on one instance must not overlap.
     */
    private val pixels = IntArray(LUMA_W * LUMA_H)

    /** Analyze a captured frame: its mean luma plus, when available, the pose analyzer's observation. */
    fun extract(frame: Frame): Signals = combine(frame.tMs, lumaOf(frame.bitmap)) { pose?.analyze(frame) }

    /**
     * Builds the Signals for one [luma] sample. [observe] is called lazily and skipped entirely
     * while the darkness tracker reports a dip, in which case every pose-derived signal falls back
     * to its "no pose data" default. The posture detector treats the pose as reliable only when a
     * person was found with a confidence of at least [RELIABLE_CONFIDENCE].
     */
    fun combine(tMs: Long, luma: Float, observe: () -> PoseObservation?): Signals {
        // The tracker is updated first because its dip result for this very sample decides whether
        // observe runs at all.
        val darknessDip = tracker.update(tMs, luma)
        val pose = if (darknessDip) null else observe()
        val personFound = pose?.personFound == true
        // A found person below the threshold is unreliable, e.g. confidence 0.49 gives false and
        // 0.5 gives true.
        val reliablePose = personFound && (pose?.confidence ?: 0f) >= RELIABLE_CONFIDENCE

        // Runs on every sample, including dips, where every pose argument is null and reliablePose
        // is false.
        val postureChanged = posture.update(
            tMs, pose?.headYaw, pose?.headX, pose?.headScale, pose?.wristsAboveShoulders, reliablePose,
        )
        return Signals(
            tMs = tMs,
            luma = luma,
            occluded = darknessDip,
            personFound = personFound,
            headY = pose?.headY,
            headScale = pose?.headScale,
            wristsAboveShoulders = pose?.wristsAboveShoulders,
            postureChange = postureChanged,
            confidence = pose?.confidence ?: 0f,
            lightChanged = tracker.lightChanged,
        )
    }

    /** Mean luminance of a downscaled copy, read through the reusable [pixels] buffer. */
    fun lumaOf(bitmap: Bitmap): Float {
        val small = Bitmap.createScaledBitmap(bitmap, LUMA_W, LUMA_H, true)
        small.getPixels(pixels, 0, LUMA_W, 0, 0, LUMA_W, LUMA_H)
        // createScaledBitmap can hand back the input itself when it already has the target size;
        // recycling that would destroy the caller's frame.
        if (small != bitmap) small.recycle()
        return meanLuma(pixels)
    }

    private companion object {
        /** Detector input bitmap size — tiny, because it's only analyzed for mean luminance. */
        const val LUMA_W = 24
        const val LUMA_H = 42

        /** Minimum pose confidence for the posture detector to treat a found person as reliable. */
        const val RELIABLE_CONFIDENCE = 0.5f
    }
}
