/*
 * Replay output: one point per input sample, plus every collected event.
 */
package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.core.PrayerEvent

class DebugResult(
    val points: List<DebugPoint>,
    val events: List<PrayerEvent>,
)
