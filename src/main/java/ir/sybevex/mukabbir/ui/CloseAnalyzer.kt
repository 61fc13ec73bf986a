/*
 * Releases the pose analyzer by calling its close method directly.
 */
package ir.sybevex.mukabbir.ui

import ir.sybevex.mukabbir.signals.PoseAnalyzer

internal fun closeAnalyzer(analyzer: PoseAnalyzer) {
    analyzer.close()
}
