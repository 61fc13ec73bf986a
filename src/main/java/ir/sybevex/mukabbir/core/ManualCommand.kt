package ir.sybevex.mukabbir.core

/**
 * Instructions the manual mode ingests: start the session, set or change the rak'a target, finish.
 */
sealed interface ManualCommand {
    /** Begin the session. */
    data object Start : ManualCommand

    /** Set or change the rak'a target. */
    data class SetRakat(val n: Int) : ManualCommand

    /** End the session. */
    data object Finish : ManualCommand
}
