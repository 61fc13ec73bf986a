package ir.sybevex.mukabbir.ui

import androidx.compose.ui.graphics.vector.VectorPainter
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.core.SegmentKind

/** The five posture painters, loaded once by rememberPostureArt and shared by every chip. */
class PostureArt(
    val qiyam: VectorPainter,
    val ruku: VectorPainter,
    val sujud: VectorPainter,
    val tashahhud: VectorPainter,
    val qunut: VectorPainter,
) {
    /** Standing kinds show qiyam, the sitting ones (and salam) tashahhud. */
    fun of(kind: SegmentKind): VectorPainter = when (kind) {
        SegmentKind.TAKBIR, SegmentKind.QIYAM -> qiyam
        SegmentKind.RUKU -> ruku
        SegmentKind.SUJUD -> sujud
        SegmentKind.TASHAHHUD, SegmentKind.FINAL_TASHAHHUD, SegmentKind.SALAM -> tashahhud
    }
}

/** Vector drawable of each posture; both tashahhud kinds share SIT. */
enum class PostureArtRes(val id: Int) {
    QIYAM(R.drawable.posture_qiyam),
    RUKU(R.drawable.posture_ruku),
    SUJUD(R.drawable.posture_sujud),
    SIT(R.drawable.posture_tashahhud),
    QUNUT(R.drawable.posture_qunut),
}
