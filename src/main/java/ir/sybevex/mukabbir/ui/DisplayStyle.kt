/*
 * Lists display styles, each carrying an integer radius and a serif flag that defaults to false.
 */
package ir.sybevex.mukabbir.ui

enum class DisplayStyle(val radius: Int, val serif: Boolean = false) {
    MINIMAL(17),
    PAPER(5, serif = true),
    MATERIAL(23),
    HERITAGE(12, serif = true),
    CONTRAST(2),
    STUDIO(8),
    CINEMA(21),
    NEON(6),
    GRAPHITE(12),
    JEWEL(18, serif = true)
}
