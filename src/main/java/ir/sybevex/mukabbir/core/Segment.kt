/*
 * One segment: its kind, rakat, label and expected duration in milliseconds.
 */
package ir.sybevex.mukabbir.core

data class Segment(val kind: SegmentKind, val rakat: Int, val label: String, val expectedMs: Long)
