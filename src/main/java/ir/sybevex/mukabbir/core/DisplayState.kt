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
     * Hand-built JSON. Field names and order form the contract with the display side.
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
        // Each entry becomes {"label":...,"expectedMs":...}, in segment order.
        timeline.forEachIndexed { i, (label, ms) ->
            if (i > 0) append(',')
            append("{\"label\":").append(quote(label)).append(",\"expectedMs\":").append(ms).append('}')
        }
        append("]}")
    }

    private fun quote(s: String): String = buildString {
        append('"')
        // Escapes what JSON strings require. Other characters, including Persian text, pass
        // through unescaped.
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
