package ir.sybevex.mukabbir.source

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Phone camera frames via CameraX, streamed into the detection pipeline ([FrameGate] caps
 * analysis to ~15 FPS). [FrameSource.start] must be called on the main thread; emitted frames
 * are upright ARGB_8888.
 *
 * Frame handoff is bounded by CameraX itself, not an app-managed queue: the analyzer runs on
 * the single [executor] thread, and [ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST] means a slow
 * [onFrame] body just lets a newer frame replace a not-yet-started one.
 */
class CameraFrameSource(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val useFront: Boolean = true,
) : FrameSource {

    /**
     * These fields are written only on the main thread, by start or by the stop teardown.
     */
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    private var executor: ExecutorService? = null
    private val started = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)

    /**
     * Binds ImageAnalysis to [lifecycleOwner] and starts emitting [Frame]s to [onFrame]. Must be
     * called on the main thread. Throws [IllegalStateException] if called off the main thread,
     * if already started, or if CameraX binding fails. [onEnd] is never called: a camera stream
     * has no natural end.
     */
    override fun start(onFrame: (Frame) -> Unit, onEnd: () -> Unit) {
        // CameraX binding and unbinding must happen on the main thread, and start binds directly.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "CameraFrameSource.start must run on the main thread"
        }
        // A second start always throws, even after stop, because started is never reset.
        check(started.compareAndSet(false, true)) { "CameraFrameSource already started" }
        // Daemon thread, so a leftover analyzer thread never keeps the process alive.
        val worker = Executors.newSingleThreadExecutor { r ->
            Thread(r, "mukabbir-camera").apply { isDaemon = true }
        }
        // One gate per start, touched only by the single worker thread, so it needs no locking.
        val frameGate = FrameGate()
        // Prefer 1280x720, falling back to the closest supported size.
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(1280, 720),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                        ),
                    ).build(),
            )
            // Keep only the latest frame so at most one frame is in flight.
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build()
        // The analyzer is attached before binding so frames produced right after bind are not
        // missed.
        analysis.setAnalyzer(worker) { image -> analyze(image, frameGate, onFrame) }
        try {
            // get() blocks the main thread until the camera provider is available.
            val cameraProvider = ProcessCameraProvider.getInstance(context).get()
            val selector = if (useFront) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }
            cameraProvider.bindToLifecycle(lifecycleOwner, selector, analysis)
            provider = cameraProvider
        } catch (e: Exception) {
            // On bind failure the analyzer and worker are released here, because the fields stay
            // null and stop() could not reach them.
            analysis.clearAnalyzer()
            worker.shutdown()
            // Mark this instance consumed so a later stop() is a no-op.
            stopped.set(true)
            throw IllegalStateException("Could not bind camera", e)
        }
        // Only publish these fields after a successful bind.
        this.analysis = analysis
        this.executor = worker
    }

    /**
     * Per-frame analysis, called by CameraX on [executor]'s single thread. The [ImageProxy] is
     * always closed in the `finally` below, including on early returns (stopped or gated out).
     * The bitmap passed to [onFrame] is an upright copy that the consumer owns; if the source was
     * stopped meanwhile, it is recycled instead.
     */
    private fun analyze(image: ImageProxy, frameGate: FrameGate, onFrame: (Frame) -> Unit) {
        try {
            // Early check skips bitmap conversion for frames that arrive after stop.
            if (stopped.get()) return
            // elapsedRealtime is monotonic, so wall-clock changes cannot stall or flood the gate.
            val nowMs = SystemClock.elapsedRealtime()
            if (!frameGate.accept(nowMs)) return
            val rotationDegrees = image.imageInfo.rotationDegrees
            val raw = image.toBitmap()
            val upright = uprightArgb(raw, rotationDegrees)
            // Re-checked under the lock stop() uses, so once stop() leaves its synchronized block
            // no onFrame can start.
            synchronized(lock) {
                if (stopped.get()) {
                    upright.recycle()
                    return
                }
                onFrame(Frame(upright, nowMs))
            }
        } finally {
            // Until the ImageProxy is closed, CameraX holds back the next frame.
            image.close()
        }
    }

    /**
     * Stops delivering frames, unbinds the analysis use case and shuts the single-thread
     * [executor] down. The teardown runs on the main thread: immediately when called there,
     * otherwise posted to the main [Looper]. Unbind failures are ignored so teardown still
     * completes.
     */
    override fun stop() {
        // Stop before start just marks the instance stopped; there is nothing bound to release.
        if (!started.get()) { stopped.set(true); return }
        // Only the first stop passes; taking the lock also waits out an onFrame already in
        // progress.
        synchronized(lock) { if (!stopped.compareAndSet(false, true)) return }
        val teardown = Runnable {
            val analysis = this.analysis
            if (analysis != null) {
                analysis.clearAnalyzer()
                try {
                    provider?.unbind(analysis)
                } catch (_: Exception) {
                    // Ignored: the rest of the teardown still runs.
                }
            }
            // shutdown does not interrupt; a frame still queued runs, but analyze returns early
            // because stopped is set.
            executor?.shutdown()
            this.analysis = null
            this.provider = null
            this.executor = null
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            teardown.run()
        } else {
            // Posted, so when called off the main thread stop returns before the unbind has
            // happened.
            Handler(Looper.getMainLooper()).post(teardown)
        }
    }

    // Only guards against a concurrent stop(); a frame callback is already serialized on `executor`.
    private val lock = Any()
}
