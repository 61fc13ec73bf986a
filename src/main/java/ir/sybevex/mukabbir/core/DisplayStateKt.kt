@file:JvmName("DisplayStateKt")

package ir.sybevex.mukabbir.core

/**
 * Exhaustive when, so a new Phase will not compile until it gets a label here.
 */
private fun Phase.phaseLabel(): String = when (this) {
    Phase.IDLE -> "منتظر شروع نماز"
    // Both standing phases share one label, and both tashahhud phases below share one too.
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
 * totalRakat comes from config, not the snapshot. The timeline is flattened to label and
 * expectedMs pairs.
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
