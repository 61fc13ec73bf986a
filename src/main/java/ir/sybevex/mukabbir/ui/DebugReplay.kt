/*
 * Each sample's luma and recorded observation pass through the signal extractor, and the combined
 * signals drive the session pipeline. Events reach the result only through a collecting sink held
 * by the pipeline. Each call builds its own trackers, extractor and pipeline from the params.
 */
package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.core.DarknessTracker
import ir.sybevex.mukabbir.core.EventSink
import ir.sybevex.mukabbir.core.MachineConfig
import ir.sybevex.mukabbir.core.ManualCommand
import ir.sybevex.mukabbir.core.PostureChangeDetector
import ir.sybevex.mukabbir.core.PrayerEvent
import ir.sybevex.mukabbir.core.SessionPipeline
import ir.sybevex.mukabbir.core.SessionSnapshot
import ir.sybevex.mukabbir.signals.SignalExtractor

/**
 * Replays recorded samples through a fresh signal extractor and session
 * pipeline, returning a debug point per sample and the events emitted.
 * In manual-start mode the session is started at the first sample.
 */
fun replayDebug(samples: List<DebugSample>, totalRakat: Int, params: DebugParams): DebugResult {
    val darkness = DarknessTracker(enterRatio = params.enterRatio, exitRatio = params.exitRatio)
    val posture = PostureChangeDetector(yawDelta = params.yawDelta, swingDelta = params.swingDelta)
    val extractor = SignalExtractor(darkness, posture, null)
    val collected = ArrayList<PrayerEvent>()
    // Only appends each batch, so events keep their emission order across samples.
    val collector = object : EventSink {
        override fun onEvents(events: List<PrayerEvent>, snapshot: SessionSnapshot) {
            collected.addAll(events)
        }
    }
    val pipeline = SessionPipeline(
        MachineConfig(
            totalRakat = totalRakat,
            rukuScaleRatio = params.rukuScaleRatio,
            minDwellMs = params.minDwellMs,
            finalSitMs = params.finalSitMs,
        ),
        sinks = listOf(collector),
    )
    val points = ArrayList<DebugPoint>(samples.size)
    // With manualStart off, Start is never sent; otherwise it is sent once, stamped with the first
    // sample's time, before that sample's signals.
    var started = !params.manualStart
    for (s in samples) {
        if (!started) {
            pipeline.command(ManualCommand.Start, s.tMs)
            started = true
        }
        // The lambda supplies the recorded observation in place of a live one.
        val signals = extractor.combine(s.tMs, s.luma) { s.obs }
        pipeline.onSignals(signals)
        // Baseline is read after this sample's combine; head scale and yaw are null while
        // occluded, leaving gaps.
        points += DebugPoint(
            tMs = s.tMs,
            luma = s.luma,
            baseline = darkness.baseline,
            occluded = signals.occluded,
            headScale = if (signals.occluded) null else s.obs.headScale,
            headYaw = if (signals.occluded) null else s.obs.headYaw,
            postureChange = signals.postureChange,
        )
    }
    return DebugResult(points, collected)
}
