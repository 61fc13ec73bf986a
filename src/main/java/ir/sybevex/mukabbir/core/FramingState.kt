package ir.sybevex.mukabbir.core

/** What the framing guide is reporting, with a severity [level] (1..3). */
data class FramingState(val status: FramingStatus, val level: Int = 1)
