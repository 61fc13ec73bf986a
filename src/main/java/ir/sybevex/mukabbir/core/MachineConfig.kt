package ir.sybevex.mukabbir.core

/**
 * On-device tuning of the prayer state machine. Thresholds are heuristics, sensitive to camera
 * geometry and subject height. Timing/threshold knobs only.
 */
data class MachineConfig(
    /** Rak'a target of the prayer. */
    val totalRakat: Int,

    /** Ruku entry: scale ratio at or above which the trunk counts as bowed. */
    val rukuScaleRatio: Float = 1.3f,

    /** Ruku exit: scale ratio back below this = trunk upright again. */
    val rukuExitRatio: Float = 1.15f,

    /** Takbir dwell (ms): the Takbir pose must be held this long before it is accepted. */
    val takbirDwellMs: Long = 300,

    /** Minimum dwell (ms) in a posture before it counts. */
    val minDwellMs: Long = 1_000,

    /** Minimum time on the ground (ms) before a sujud is trusted. */
    val minSujudMs: Long = PrayerBehavior.MIN_SUJUD_MS,

    /** How long (ms) seated evidence must hold before a rak'a commits to Jalsa. */
    val jalsaEvidenceMs: Long = 500,

    /** Watchdog (ms): longest ruku before the machine stops waiting. */
    val maxRukuMs: Long = PrayerBehavior.MAX_RUKU_MS,

    /** Watchdog (ms): longest sujud before the machine stops waiting. */
    val maxSujudMs: Long = PrayerBehavior.MAX_SUJUD_MS,

    /** Minimum time in Jalsa (ms). */
    val minJalsaMs: Long = PrayerBehavior.MIN_JALSA_MS,

    /** Jalsa resync window (ms). */
    val jalsaResyncMs: Long = 12_000,

    /** Minimum time in Tashahhud (ms). */
    val minTashahhudMs: Long = PrayerBehavior.MIN_TASHAHHUD_MS,

    /** Qunut dwell (ms): the Qunut pose held this long arms Qunut. */
    val qunutDwellMs: Long = PrayerBehavior.MIN_QUNUT_MS,

    /** Qunut cover-exit window (ms). */
    val qunutCoverExitMs: Long = 6_000,

    /** Sitting dwell (ms) that marks the Tashahhud sit. */
    val tashahhudSitDwellMs: Long = 500,

    /** Final-sit window (ms). */
    val finalSitMs: Long = 30_000,

    /** Pose landmark confidence floor. */
    val minConfidence: Float = 0.5f,

    /** Grace period (ms) for brief posture/landmark drops. */
    val postureGraceMs: Long = 2_000,

    /** Salam dwell (ms). */
    val salamDwellMs: Long = 200,

    /** Salam wrist blip gap (ms). */
    val salamWristBlipGapMs: Long = 300,

    /** Salam wrist-event window (ms). */
    val salamWristWindowMs: Long = 8_000,

    /** Salam wrist run gap (ms). */
    val salamWristRunGapMs: Long = 350,

    /** Hold gap (ms): largest allowed gap between frames of one hold. */
    val holdGapMs: Long = 2_000,

    /** Cover → sujud window (ms). */
    val coverToSujudMs: Long = 2_000,

    /** Tashahhud cover → sujud window (ms). */
    val tashahhudCoverSujudMs: Long = 10_000,

    /** Ruku dwell (ms): a brief dip and back isn't a bow. */
    val rukuDwellMs: Long = 1_600,

    /** Ruku head-vs-hip height delta. */
    val rukuHyDelta: Float = 0.015f,

    /** How recently (ms) the hip must have been seen for it to count. */
    val hsRecentMs: Long = 2_000,

    /** Head-vs-hip height ceiling. */
    val rideHyMax: Float = 0.25f,

    /** Time (ms) after which tracking counts as lost. */
    val desyncLossMs: Long = 30_000,

    /** Reacquire window (ms) while tracking is lost. */
    val reacquireMs: Long = 15_000
)
