package ir.sybevex.mukabbir.core

/** Builds the prayer path from totalRakat and maps machine phases onto it. */
object TimelineLayout {

    /**
     * Shifts every char of n.toString(), so a negative n would shift its '-' too.
     */
    private fun persian(n: Int) = n.toString().map { it + 1728 }.joinToString("")

    /**
     * Gives 1 + 3*totalRakat + 2 segments, plus one mid tashahhud when totalRakat > 2; 4 rakat
     * gives 16.
     */
    fun segments(totalRakat: Int): List<Segment> {
        val out = mutableListOf<Segment>()
        out += Segment(SegmentKind.TAKBIR, 0, "تکبیرة الاحرام", 3_000L)
        for (r in 1..totalRakat) {
            out += Segment(SegmentKind.QIYAM, r, "قیام ${persian(r)}", 30_000L)
            out += Segment(SegmentKind.RUKU, r, "رکوع ${persian(r)}", 12_000L)
            out += Segment(SegmentKind.SUJUD, r, "سجده ${persian(r)}", 22_000L)
            // Mid tashahhud has rakat 0, which find() relies on through its default r.
            if (r == 2 && totalRakat > 2) {
                out += Segment(SegmentKind.TASHAHHUD, 0, "تشهد", 20_000L)
            }
        }
        out += Segment(SegmentKind.FINAL_TASHAHHUD, 0, "تشهد پایانی", 20_000L)
        out += Segment(SegmentKind.SALAM, 0, "سلام", 5_000L)
        return out
    }

    /**
     * Index of the segment the machine is currently in, or null if not in a
     * scoreable phase (IDLE) or no matching segment exists. DONE maps past
     * the last segment.
     */
    fun indexOf(phase: Phase, rakat: Int, totalRakat: Int): Int? {
        // The list is rebuilt on every call.
        val segs = segments(totalRakat)
        fun find(kind: SegmentKind, r: Int = 0) = segs.indexOfFirst { it.kind == kind && it.rakat == r }
        return when (phase) {
            Phase.IDLE -> null
            Phase.DONE -> segs.size
            Phase.QIYAM, Phase.QUNUT -> find(SegmentKind.QIYAM, rakat)
            Phase.RUKU, Phase.QIYAM_AFTER_RUKU -> find(SegmentKind.RUKU, rakat)
            Phase.SUJUD_1, Phase.JALSA, Phase.SUJUD_2 -> find(SegmentKind.SUJUD, rakat)
            Phase.TASHAHHUD -> find(SegmentKind.TASHAHHUD)
            // Relies on FINAL_TASHAHHUD sitting just before SALAM; no phase maps to SALAM.
            Phase.FINAL_TASHAHHUD -> segs.size - 2 // FINAL_TASHAHHUD
        }?.takeIf { it >= 0 }
    }
}
