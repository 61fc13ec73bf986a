package ir.sybevex.mukabbir.core

import kotlin.math.abs

/**
 * Picks the main person from the detector's candidates and keeps following
 * them: a new person is locked only after staying in place for [commitMs],
 * and a held lock is kept by position and size continuity instead of being
 * re-picked every frame.
 *
 * When no candidate matches the lock for [lostMs], the lock is dropped and a
 * fresh pick starts.
 */
class SubjectTracker(
    private val commitMs: Long = 2_000L,
    private val lostMs: Long = 5_000L,
    /** Max |Δ centerX| (normalized) to stay on the same person. */
    private val positionTol: Float = 0.15f,
    /** Shoulder-width ratio band: same track keeps a consistent apparent size. */
    private val sizeBand: Float = 12f,
    /**
     * Largest gap between calls that still counts as continuous. A longer gap
     * (camera stall) neither advances the lost timer nor counts toward
     * committing a pending pick.
     */
    private val gapMs: Long = 1_000L,
) {
    private var locked: PersonCandidate? = null
    private var pending: PersonCandidate? = null
    private var unmatchedMs = 0L
    /**
     * -1 means unset: no pending start, or no earlier call yet.
     */
    private var pendingSinceMs = -1L
    private var lastCallMs = -1L

    /** Feed one frame's candidates; returns the selected person or null. */
    fun pick(cands: List<PersonCandidate>, tMs: Long): PersonCandidate? {
        // Time since the previous call; the very first call has no dt, and a
        // gap above [gapMs] breaks continuity.
        val firstFrame = lastCallMs < 0
        // A clock that goes backwards gives dt 0 rather than shrinking the lost timer.
        val dt = if (firstFrame) 0L else (tMs - lastCallMs).coerceAtLeast(0L)
        val contiguous = !firstFrame && dt <= gapMs
        lastCallMs = tMs

        locked?.let { anchor ->
            val nearby = cands.filter { abs(it.centerX - anchor.centerX) <= positionTol }
            // Prefer a candidate near the anchor; if several, take the one
            // closest in X so a stranger entering the frame can't break the lock.
            val match = nearby
                .filter {
                    // With sizeBand 12 and an anchor width of 0.24, widths from 0.02 to 2.88 still
                    // match.
                    it.shoulderWidth >= anchor.shoulderWidth / sizeBand &&
                        it.shoulderWidth <= anchor.shoulderWidth * sizeBand
                }
                .minByOrNull { abs(it.centerX - anchor.centerX) }
            if (match != null) {
                unmatchedMs = 0L
                // The anchor moves to the match each frame, so slow drift is followed and
                // tolerance is measured from the latest position.
                locked = match
                return match
            }
            // No candidate near the lock this frame. Only accumulate the lost
            // timer across continuous frames.
            if (contiguous) unmatchedMs += dt
            // Within lostMs the lock is held and no fresh pick is tried, even if others are
            // visible.
            if (unmatchedMs < lostMs) return null
            locked = null; pending = null; pendingSinceMs = -1L; unmatchedMs = 0L
            // fall through to a fresh pick
        }

        // No lock held (or just lost) -> fresh pick.
        val candidate = pickMainPerson(cands) ?: run {
            // A frame with no person restarts the commit wait from scratch.
            pending = null; pendingSinceMs = -1L; return null
        }
        // Only commit after the pending candidate persists for commitMs,
        // and only across continuous frames.
        val p = pending
        // pending is not replaced while it holds, so tolerance is measured from where the pending
        // person first appeared.
        if (p == null || !contiguous || abs(candidate.centerX - p.centerX) > positionTol) {
            pending = candidate; pendingSinceMs = tMs
            return null
        }
        // With commitMs 2000 and pending set at t=500, the first continuous frame at t>=2500
        // locks.
        if (tMs - pendingSinceMs >= commitMs) {
            locked = candidate; pending = null; pendingSinceMs = -1L; unmatchedMs = 0L
            return candidate
        }
        return null
    }
}
