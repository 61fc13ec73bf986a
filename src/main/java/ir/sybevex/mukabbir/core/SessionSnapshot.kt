/*
 * Bundles the machine state, timeline progress, last takbir text and a millisecond timestamp into
 * one immutable value.
 */
package ir.sybevex.mukabbir.core

data class SessionSnapshot(
    val state: MachineState,
    val timeline: TimelineSnapshot,
    val lastTakbirText: String,
    val tMs: Long,
)
