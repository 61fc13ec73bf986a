/*
 * Seven segment kinds, whose ordinals follow declaration order from TAKBIR to SALAM.
 */
package ir.sybevex.mukabbir.core

enum class SegmentKind { TAKBIR, QIYAM, RUKU, SUJUD, TASHAHHUD, FINAL_TASHAHHUD, SALAM }
