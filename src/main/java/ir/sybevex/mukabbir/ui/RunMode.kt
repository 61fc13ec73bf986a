package ir.sybevex.mukabbir.ui

/** What the app is running: nothing, a session being set up, a session, or the debug replay. */
enum class RunMode { IDLE, STARTING, SESSION, DEBUG }
