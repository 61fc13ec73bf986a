package ir.sybevex.mukabbir.source

/** Caps how often a continuous source's frames are analyzed. */
class FrameGate(private val minIntervalMs: Long = 66L) {
    /**
     * Long.MIN_VALUE marks "nothing accepted yet", so the first frame always passes.
     */
    private var lastMs = Long.MIN_VALUE

    /** True if enough time has passed since the last accepted frame (updates state when true). */
    fun accept(nowMs: Long): Boolean {
        // With 66 ms, frames at 0, 33 and 66 ms accept 0 and 66, about 15 per second.
        if (lastMs != Long.MIN_VALUE && nowMs - lastMs < minIntervalMs) return false
        lastMs = nowMs
        return true
    }
}
