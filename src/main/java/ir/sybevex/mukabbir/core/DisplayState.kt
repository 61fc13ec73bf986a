/*
 * Turns a SessionSnapshot and MachineConfig into a flat DisplayState, then into JSON.
 * displayStateOf fills the fields, and toJson writes them in a fixed key order, passing every
 * string through quote for escaping.
 */
package ir.sybevex.mukabbir.core

/** Flat projection of [SessionSnapshot] for display. */
data class DisplayState(
    val phase: String,
    val phaseLabel: String,
    val rakat: Int,
    val totalRakat: Int,
    val lastTakbirText: String,
    val tMs: Long,
    val activeIndex: Int,
    val activeElapsedMs: Long,
    val timeline: List<Pair<String, Long>>,
) {
    /**
     * Numbers are appended raw, while strings go through quote, so any label text still yields
     * valid JSON.
     */
    fun toJson(): String = buildString {
        append("{\"phase\":").append(quote(phase))
        append(",\"phaseLabel\":").append(quote(phaseLabel))
        append(",\"rakat\":").append(rakat)
        append(",\"totalRakat\":").append(totalRakat)
        append(",\"lastTakbirText\":").append(quote(lastTakbirText))
        append(",\"tMs\":").append(tMs)
        append(",\"activeIndex\":").append(activeIndex)
        append(",\"activeElapsedMs\":").append(activeElapsedMs)
        append(",\"timeline\":[")
        // A comma goes before every element but the first, so an empty timeline gives an empty
        // array.
        timeline.forEachIndexed { i, (label, ms) ->
            if (i > 0) append(',')
            append("{\"label\":").append(quote(label)).append(",\"expectedMs\":").append(ms).append('}')
        }
        append("]}")
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c.code < 32 -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}

/**
 * QIYAM and QIYAM_AFTER_RUKU share one label, as do TASHAHHUD and FINAL_TASHAHHUD, so only the
 * phase field, which holds the enum name, tells them apart.
 */
private fun Phase.phaseLabel(): String = when (this) {
    Phase.IDLE -> "منتظر شروع نماز"
    Phase.QIYAM, Phase.QIYAM_AFTER_RUKU -> "قیام"
    Phase.QUNUT -> "قنوت"
    Phase.RUKU -> "رکوع"
    Phase.SUJUD_1 -> "سجده اول"
    Phase.SUJUD_2 -> "سجده دوم"
    Phase.JALSA -> "نشستن"
    Phase.TASHAHHUD, Phase.FINAL_TASHAHHUD -> "تشهد"
    Phase.DONE -> "پایان نماز"
}

/**
 * totalRakat comes from config, and every other field comes from the snapshot.
 */
fun displayStateOf(snapshot: SessionSnapshot, config: MachineConfig): DisplayState = DisplayState(
    phase = snapshot.state.phase.name,
    phaseLabel = snapshot.state.phase.phaseLabel(),
    rakat = snapshot.state.rakat,
    totalRakat = config.totalRakat,
    lastTakbirText = snapshot.lastTakbirText,
    tMs = snapshot.tMs,
    activeIndex = snapshot.timeline.activeIndex,
    activeElapsedMs = snapshot.timeline.activeElapsedMs,
    timeline = snapshot.timeline.segments.map { it.label to it.expectedMs },
)
