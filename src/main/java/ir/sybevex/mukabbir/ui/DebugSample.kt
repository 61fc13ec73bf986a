package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.signals.PoseObservation

/** A timestamped sample of frame luma and the pose observation taken from it. */
class DebugSample(val tMs: Long, val luma: Float, val obs: PoseObservation)
