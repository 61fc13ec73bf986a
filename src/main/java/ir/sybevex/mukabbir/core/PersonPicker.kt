package ir.sybevex.mukabbir.core

import kotlin.math.abs

/**
 * Pick the main person from detected candidates: prefer larger shoulder width, penalize distance from
 * the frame center, and favor a candidate near the previously tracked center.
 * score = shoulderWidth − 0.3·|centerX − 0.5| + bonus, bonus = 0.1 if |centerX − previous| < 0.1.
 */
fun pickMainPerson(c: List<PersonCandidate>, previousCenterX: Float? = null): PersonCandidate? {
    fun score(p: PersonCandidate): Float {
        // Example: width 0.4 at x=0.5 scores 0.4, but width 0.45 at x=0.9 scores 0.45−0.12=0.33.
        val bonus = previousCenterX?.let { if (abs(p.centerX - it) < 0.1f) 0.1f else 0f } ?: 0f
        return p.shoulderWidth - abs(p.centerX - 0.5f) * 0.3f + bonus
    }
    // An empty list gives null. On ties the first maximal candidate wins.
    return c.maxByOrNull(::score)
}
