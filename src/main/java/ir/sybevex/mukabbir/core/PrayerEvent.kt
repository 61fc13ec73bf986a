/*
 * Records one event: its type, its time tMs, and rakat number.
 */
package ir.sybevex.mukabbir.core

data class PrayerEvent(val type: EventType, val tMs: Long, val rakat: Int)
