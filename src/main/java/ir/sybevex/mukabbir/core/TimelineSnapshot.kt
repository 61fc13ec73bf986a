package ir.sybevex.mukabbir.core

import kotlin.math.min

data class TimelineSnapshot(
    val segments: List<Segment>,
    val activeIndex: Int,        // index of segment the phase is in (or segments.size == DONE)
    val activeElapsedMs: Long,   // time spent so far in the active segment
) {
    /** 0f..1f fill for segment index [i]. Active segment capped just below full
     *  so it never looks complete before the phase actually advances. */
    fun fillOf(i: Int): Float {
        if (i < 0 || i >= segments.size) return 0f
        return when {
            i < activeIndex -> 1f
            i == activeIndex -> {
                val exp = segments[i].expectedMs
                // 15000 of 30000 ms gives 0.5; 40000 ms stays at 0.95.
                min(0.95f, activeElapsedMs.toFloat() / exp)
            }
            else -> 0f
        }
    }
}
