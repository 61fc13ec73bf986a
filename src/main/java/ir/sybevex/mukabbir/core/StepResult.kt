/*
 * Pairs a machine state with the list of prayer events returned alongside it.
 */
package ir.sybevex.mukabbir.core

data class StepResult(val state: MachineState, val events: List<PrayerEvent>)
