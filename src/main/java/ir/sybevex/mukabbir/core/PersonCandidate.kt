package ir.sybevex.mukabbir.core

/** A detected person; [centerX] is normalized to 0..1. */
data class PersonCandidate(val index: Int, val shoulderWidth: Float, val centerX: Float)
