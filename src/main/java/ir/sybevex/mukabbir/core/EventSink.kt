package ir.sybevex.mukabbir.core

/**
 * Receives produced takbir events and, optionally after each tick, a snapshot.
 */
interface EventSink {
    fun onEvents(events: List<PrayerEvent>, snapshot: SessionSnapshot)
    /**
     * Empty by default, so sinks interested only in events need not override it.
     */
    fun onTick(snapshot: SessionSnapshot) {}
}
