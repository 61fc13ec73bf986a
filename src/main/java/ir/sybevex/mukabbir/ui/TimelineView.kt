/*
 * Renders a prayer's segments as rows of posture chips, one row per rakat, with the active segment
 * highlighted and earlier ones marked done. TimelineView takes the rakat count from the snapshot
 * and renders a RakatRow for each rakat. RakatRow picks the segment kinds that belong in its row,
 * finds each one by kind and rakat, and passes active and done flags plus phase-based split state
 * to PostureChip. PostureChip paints its background cells on a Canvas first, then draws the
 * posture vectors on top through drawArt. The theme helpers derive every colour from
 * LocalDisplayTheme, so chips, rows and banner follow the same theme.
 */
package ir.sybevex.mukabbir.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.sybevex.mukabbir.R
import ir.sybevex.mukabbir.core.Phase
import ir.sybevex.mukabbir.core.SegmentKind
import ir.sybevex.mukabbir.core.TimelineSnapshot

/** Alpha for the active posture in the rakat timeline. */
internal const val ART_ALPHA_LIT = 1f
/** Alpha for completed postures. */
internal const val ART_ALPHA_DONE = 0.62f
/** Alpha for postures not reached yet. */
internal const val ART_ALPHA_IDLE = 0.45f

/**
 * Loads the five posture vectors and returns them as painters every chip can reuse.
 */
@Composable
fun rememberPostureArt(): PostureArt = PostureArt(
    qiyam = painterOf(PostureArtRes.QIYAM),
    ruku = painterOf(PostureArtRes.RUKU),
    sujud = painterOf(PostureArtRes.SUJUD),
    tashahhud = painterOf(PostureArtRes.SIT),
    qunut = painterOf(PostureArtRes.QUNUT),
)

/**
 * Must run inside composition because rememberVectorPainter is composable, and each call in
 * rememberPostureArt keeps its own remembered slot in a fixed order.
 */
@Composable
private fun painterOf(res: PostureArtRes): VectorPainter =
    rememberVectorPainter(ImageVector.vectorResource(res.id))

/**
 * A posture's colour on the active theme: the accent blended toward white (dark themes)
 * or black by a per-posture amount. Graphite uses the plain accent for every posture.
 */
internal fun DisplayTheme.postureColor(kind: SegmentKind): Color {
    // Returning before the blend gives every kind the same accent under Graphite.
    if (style == DisplayStyle.GRAPHITE) return accent
    val blendTarget = if (dark) Color.White else Color.Black
    // t is the fraction of the way from the accent to the blend target. For example, RUKU on a
    // dark theme lands 44% of the way to white. Any kind not listed, including both tashahhud
    // kinds, takes 0.60.
    val t = when (kind) {
        SegmentKind.QIYAM -> 0.12f
        SegmentKind.RUKU -> 0.44f
        SegmentKind.SUJUD -> 0.26f
        else -> 0.60f
    }
    // At t = 0 this would return the plain accent, and at t = 1 the pure target colour.
    return lerp(accent, blendTarget, t)
}

/**
 * Background of the status banner: Contrast fills it with the text colour, Jewel uses
 * the container, every other style the plain surface.
 */
internal val DisplayTheme.statusSurface: Color get() = when (style) {
    // Contrast swaps text and surface here, and statusText swaps them back, so the banner text
    // always stays readable on its fill.
    DisplayStyle.CONTRAST -> text
    DisplayStyle.JEWEL -> container
    else -> surface
}

/**
 * Pairs with statusSurface: under Contrast the text takes the surface colour so it sits on a
 * text-coloured fill; every other style uses the accent.
 */
internal val DisplayTheme.statusText: Color
    get() = if (style == DisplayStyle.CONTRAST) surface else accent

/**
 * Rakat timeline: one row per rakat with Qiyam, Ruku and Sujud boxes, plus the middle
 * tashahhud after the second rakat and the final tashahhud in the last one. The Qiyam
 * box of the second rakat is split in two, its second half lighting up during Qunut.
 */
@Composable
fun TimelineView(
    snapshot: TimelineSnapshot,
    currentRakat: Int? = null,
    phase: Phase? = null,
    modifier: Modifier = Modifier
) {
    // Returns the position of the first segment matching both kind and rakat, so a duplicate is
    // never seen, and returns null when none matches. The tashahhud and salam lookups pass rakat
    // 0.
    fun segIndex(kind: SegmentKind, rakat: Int): Int? =
        snapshot.segments.indexOfFirst { it.kind == kind && it.rakat == rakat }.takeIf { it >= 0 }

    // totalRakat is the largest rakat number in the list. An empty list returns here and draws
    // nothing. If every segment has rakat 0, the loop below draws an empty card.
    val totalRakat = snapshot.segments.maxOfOrNull { it.rakat } ?: return
    val theme = LocalDisplayTheme.current
    val art = rememberPostureArt()
    // An activeIndex at or past the list size means the whole prayer is over. Every chip that was
    // found then counts as done, and no row counts as current.
    val finished = snapshot.activeIndex >= snapshot.segments.size
    val activeSegment = snapshot.segments.getOrNull(snapshot.activeIndex)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(theme.surface)
            .border(1.dp, theme.outline, MaterialTheme.shapes.large)
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keep the posture order left to right even in RTL layouts.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Rows are numbered from 1, matching the rakat values that RakatRow looks up.
                for (rakat in 1..totalRakat) {
                    // The local segIndex is passed as a function reference, so each row searches
                    // the same snapshot without receiving the lookup logic separately.
                    RakatRow(
                        snapshot = snapshot,
                        rakat = rakat,
                        total = totalRakat,
                        finished = finished,
                        segIndex = ::segIndex,
                        phase = phase,
                        art = art,
                    )
                }
            }
        }
    }
}

@Composable
private fun RakatRow(
    snapshot: TimelineSnapshot,
    rakat: Int,
    total: Int,
    finished: Boolean,
    segIndex: (SegmentKind, Int) -> Int?,
    phase: Phase? = null,
    art: PostureArt,
) {
    // A row never holds more than four boxes. The middle tashahhud needs rakat 2 with total above
    // 2, so that rakat is never the last one. For example, in a 4-rakat prayer rows 2 and 4 each
    // get a fourth box, while in a 2-rakat prayer only row 2 gets one, the final tashahhud.
    val boxes = buildList {
        add(SegmentKind.QIYAM to rakat)
        add(SegmentKind.RUKU to rakat)
        add(SegmentKind.SUJUD to rakat)
        if (rakat == 2 && total > 2) add(SegmentKind.TASHAHHUD to 0)
        if (rakat == total) add(SegmentKind.FINAL_TASHAHHUD to 0)
    }
    // Kinds missing from the snapshot drop out here, so they cannot make a row current.
    val rakatSegIndices = boxes.mapNotNull { segIndex(it.first, it.second) }
    // SALAM has no box of its own, but its index still marks the last row as current while salam
    // is active.
    val salamSeg = if (rakat == total) segIndex(SegmentKind.SALAM, 0) else null
    val rowIndices = rakatSegIndices + listOfNotNull(salamSeg)
    // Only this flag changes the row background, to the theme container.
    val isCurrentRakat = !finished && snapshot.activeIndex in rowIndices
    val shape = RoundedCornerShape(12.dp)
    val theme = LocalDisplayTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (isCurrentRakat) theme.container else theme.surface
            )
            .padding(horizontal = 3.dp, vertical = 1.dp)
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Four boxes with three 4dp gaps leave 12dp for spacing. For example, a 300dp row
            // gives boxes 72dp wide.
            val boxWidth = (maxWidth - 12.dp) / 4
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                boxes.forEach { (kind, r) ->
                    val idx = segIndex(kind, r)
                    // Only the second rakat's qiyam box is split, whatever the total number of
                    // rakats.
                    val isQiyam2 = kind == SegmentKind.QIYAM && r == 2
                    // Qunut lights the right half only while this exact segment is active and the
                    // phase is QUNUT.
                    val qunutOpen = isQiyam2 && idx != null && !finished && snapshot.activeIndex == idx && phase == Phase.QUNUT
                    // While the sujud segment is active its box is split in two: the left
                    // half lights up for the first sujud, the right half for the second.
                    val sujudCount = if (kind == SegmentKind.SUJUD && idx != null && !finished && snapshot.activeIndex == idx) {
                        // SUJUD_2 lights the right half, and any other non-null phase lights the
                        // left. A null phase leaves the box unsplit.
                        when (phase) { Phase.SUJUD_2 -> 2; null -> null; else -> 1 }
                    } else null
                    // This check needs no guard on finished, because a finished snapshot's
                    // activeIndex matches no segment index.
                    val isActive = idx != null && snapshot.activeIndex == idx
                    // A box whose segment is missing is neither active nor done, so it draws in
                    // the upcoming style.
                    val isDone = idx != null && (idx < snapshot.activeIndex || finished)
                    // A missing segment gives an empty label, which becomes an empty content
                    // description.
                    val postureName = idx?.let { snapshot.segments[it].label }.orEmpty()
                    PostureChip(
                        kind = kind,
                        isActive = isActive,
                        isDone = isDone,
                        label = postureName,
                        modifier = Modifier.width(boxWidth),
                        divider = isQiyam2,
                        qunutOpen = qunutOpen,
                        sujudCount = sujudCount,
                        art = art,
                    )
                }
            }
        }
    }
}

@Composable
private fun PostureChip(kind: SegmentKind, isActive: Boolean, isDone: Boolean, label: String, modifier: Modifier = Modifier, divider: Boolean = false, qunutOpen: Boolean = false, sujudCount: Int? = null, art: PostureArt) {
    val theme = LocalDisplayTheme.current
    val postureColor = theme.postureColor(kind)
    // Accent wash tinted over the posture artwork.
    val wash = theme.accent.copy(alpha = if (isActive) 0.10f else if (isDone) 0.22f else 0.30f)
    // The radius is capped at 12 so chip corners never round more than the 12dp row shape that
    // holds them.
    val shape = RoundedCornerShape(theme.style.radius.coerceAtMost(12).dp)
    // These two composited colours match doneBackground and upcomingBackground in the Canvas, so
    // unlit split halves blend into the chip.
    val chipBackground = if (isActive) theme.accent
        else if (isDone) postureColor.copy(alpha = 0.20f).compositeOver(theme.surface)
        else postureColor.copy(alpha = 0.07f).compositeOver(theme.surface)
    val outline = if (isActive) theme.accent else postureColor.copy(alpha = 0.36f).compositeOver(theme.surface)
    // An active chip wraps its label in the current-step string, so screen readers can name the
    // active posture.
    val description = if (isActive) stringResource(R.string.prayer_current_step, label) else label
    Box(
        modifier = modifier
            .height(45.dp)
            .clip(shape)
            .background(chipBackground)
            .border(if (isActive) 2.dp else 1.dp, outline, shape)
            .semantics {
                contentDescription = description
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The 3dp padding leaves a rim of chip background and outline around the drawn cells and
        // art.
        Canvas(Modifier.fillMaxSize().padding(3.dp)) {
            val w = size.width
            val doneBackground = postureColor.copy(alpha = 0.20f).compositeOver(theme.surface)
            val upcomingBackground = postureColor.copy(alpha = 0.07f).compositeOver(theme.surface)
            // The background cells are drawn before the art so the art sits on top. The divider
            // case is checked first, so a split qiyam box never reaches the sujud branch.
            when {
                divider -> {
                    // The left half shows the accent only while qiyam is active and qunut has not
                    // started.
                    drawRect(
                        color = if (isActive && !qunutOpen) theme.accent
                            else if (isDone) doneBackground else upcomingBackground,
                        size = Size(w / 2, size.height),
                    )
                    // The right half takes the accent only during qunut. Otherwise it matches the
                    // done or upcoming fill.
                    drawRect(
                        color = if (isActive && qunutOpen) theme.accent
                            else if (isDone) doneBackground else upcomingBackground,
                        topLeft = Offset(w / 2, 0f),
                        size = Size(w / 2, size.height),
                    )
                    // On an active chip the line uses a translucent onAccent so it shows against
                    // the accent fill.
                    val dividerColor = if (isActive) theme.onAccent.copy(alpha = 0.55f) else outline
                    drawLine(
                        dividerColor,
                        Offset(w / 2, 0f),
                        Offset(w / 2, size.height),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
                // The sujud halves are painted only while sujudCount is set, but the centre line
                // is drawn in every state.
                kind == SegmentKind.SUJUD -> {
                    if (sujudCount != null) {
                        // Left cell belongs to the first sujud, right cell to the second.
                        val firstBackground = if (sujudCount == 2) doneBackground
                            else upcomingBackground
                        // With sujudCount 2, the left cell turns to the done fill and the right
                        // cell takes the accent. With sujudCount 1, the left cell is the accent
                        // and the right is still to come.
                        drawRect(
                            color = if (sujudCount == 1) theme.accent else firstBackground,
                            size = Size(w / 2, size.height),
                        )
                        drawRect(
                            color = if (sujudCount == 2) theme.accent else upcomingBackground,
                            topLeft = Offset(w / 2, 0f),
                            size = Size(w / 2, size.height),
                        )
                    }
                    val dividerColor = if (isActive) theme.onAccent.copy(alpha = 0.55f) else outline
                    drawLine(
                        dividerColor,
                        Offset(w / 2, 0f),
                        Offset(w / 2, size.height),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
            }

            // All art is drawn at 45% saturation, so the lit and unlit states differ only by alpha
            // and wash.
            val artSaturation = 0.45f
            when {
                divider -> {
                    // While qunut is under way, the qiyam half falls back to the idle alpha, not
                    // the done alpha.
                    val leftAlpha = if (isActive && !qunutOpen) ART_ALPHA_LIT else if (isActive || !isDone) ART_ALPHA_IDLE else ART_ALPHA_DONE
                    val rightAlpha = if (isActive && qunutOpen) ART_ALPHA_LIT else if (isDone) ART_ALPHA_DONE else ART_ALPHA_IDLE
                    // The inset clips the drawing to the left half, and drawArt centres a square
                    // inside that half.
                    inset(0f, 0f, w / 2, 0f) { drawArt(art.of(kind), leftAlpha, artSaturation, wash) }
                    inset(w / 2, 0f, 0f, 0f) { drawArt(art.qunut, rightAlpha, artSaturation, wash) }
                }
                // Both halves show the sujud posture: the left is lit during the first
                // sujud, the right during the second.
                kind == SegmentKind.SUJUD -> {
                    // The left half is lit while sujud is active with phase 1 or no phase. It
                    // turns done during the second sujud or after the segment, and stays idle
                    // before the segment.
                    val leftAlpha = if (isActive && sujudCount != 2) ART_ALPHA_LIT
                        else if (sujudCount != 2 && !isDone) ART_ALPHA_IDLE else ART_ALPHA_DONE
                    // The right half is lit only during the second sujud and shows done only once
                    // the segment is finished. In every other case, including an active first
                    // sujud, it stays idle.
                    val rightAlpha = if (sujudCount == 2) ART_ALPHA_LIT
                        else if (sujudCount == null && isDone) ART_ALPHA_DONE else ART_ALPHA_IDLE
                    inset(0f, 0f, w / 2, 0f) { drawArt(art.of(kind), leftAlpha, artSaturation, wash) }
                    inset(w / 2, 0f, 0f, 0f) { drawArt(art.of(kind), rightAlpha, artSaturation, wash) }
                }
                else -> drawArt(art.of(kind), if (isActive) ART_ALPHA_LIT else if (isDone) ART_ALPHA_DONE else ART_ALPHA_IDLE, artSaturation, wash)
            }
        }
    }
}

/**
 * Draws vector art into the largest centered, aspect-preserving square, optionally
 * desaturated and tinted with a wash.
 */
fun DrawScope.drawArt(painter: VectorPainter, alpha: Float, saturation: Float? = null, wash: Color? = null) {
    // For example, a 60×39 area gives a 39 side, shifted 10.5 to the right so the art is centred.
    val side = minOf(size.width, size.height)
    translate(left = (size.width - side) / 2f, top = (size.height - side) / 2f) {
        // A null saturation leaves the painter unfiltered.
        val filter = saturation?.let { value ->
            val saturationMatrix = ColorMatrix()
            saturationMatrix.setToSaturation(value)
            ColorFilter.colorMatrix(saturationMatrix)
        }
        if (wash == null) {
            with(painter) { draw(Size(side, side), alpha, filter) }
        } else {
            val bounds = Size(side, side)
            // The separate layer makes the SrcAtop wash tint only the pixels the painter drew,
            // leaving the transparent area around the art untinted. The layer must be restored
            // afterwards to composite it back.
            drawContext.canvas.saveLayer(Rect(Offset.Zero, bounds), Paint())
            with(painter) { draw(bounds, alpha, filter) }
            drawRect(color = wash, size = bounds, blendMode = BlendMode.SrcAtop)
            drawContext.canvas.restore()
        }
    }
}
